/*
 * Exception carrying the integer maxVal limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class IntGreaterThanMaxException(val maxVal: Int) : Exception()

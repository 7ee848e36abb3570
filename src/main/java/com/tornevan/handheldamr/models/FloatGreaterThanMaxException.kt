/*
 * Exception carrying the float maxVal limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class FloatGreaterThanMaxException(val maxVal: Float) : Exception()

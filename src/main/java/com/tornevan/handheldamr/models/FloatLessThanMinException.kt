/*
 * Exception carrying the float minVal limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class FloatLessThanMinException(val minVal: Float) : Exception()

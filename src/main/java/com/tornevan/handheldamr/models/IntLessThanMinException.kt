/*
 * Exception carrying the integer minVal limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class IntLessThanMinException(val minVal: Int) : Exception()

/*
 * Exception carrying the integer minLength limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class CharLengthLessThanMinException(val minLength: Int) : Exception()

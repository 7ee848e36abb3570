/*
 * Exception carrying the integer maxLength limit for whoever catches it to report.
 */
package com.tornevan.handheldamr.models

class CharLengthGreaterThanMaxException(val maxLength: Int) : Exception()

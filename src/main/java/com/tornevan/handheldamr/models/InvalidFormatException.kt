/*
 * Exception with an optional sampleFormat string, which is null unless the thrower supplies one.
 */
package com.tornevan.handheldamr.models

class InvalidFormatException(val sampleFormat: String? = null) : Exception()

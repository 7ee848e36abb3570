/*
 * Exception with no fields and no message, told apart only by its type.
 */
package com.tornevan.handheldamr.models

class InputEmptyException : Exception()

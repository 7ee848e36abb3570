/*
 * parseScript wraps any script failure in this, keeping the original exception as the cause.
 */
package com.tornevan.handheldamr.models

class ScriptError : Exception()

/*
 * Exception whose only content is the message string it passes to Exception.
 */
package com.tornevan.handheldamr.models

class InvalidSettingsException(message: String): Exception(message)

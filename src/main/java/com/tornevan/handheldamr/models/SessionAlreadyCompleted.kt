/*
 * Session's prompt search throws this when no prompt is still NEW.
 */
package com.tornevan.handheldamr.models

class SessionAlreadyCompleted: Exception()

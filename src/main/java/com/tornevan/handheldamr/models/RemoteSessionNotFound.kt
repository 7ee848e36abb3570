/*
 * Session.init raises this on a 401 or subErrorCode 5006, after deleting local files.
 */
package com.tornevan.handheldamr.models

class RemoteSessionNotFound : Exception()

package com.tornevan.handheldamr.uploader

/**
 * Exception wrapper thrown while uploading prompt.
 */
class UploadException(msg: String?) : Exception(msg)

package com.tornevan.handheldamr.ui.promptviews

/**
 * Distinct codes so capture and gallery results can be told apart.
 */
internal const val REQUEST_IMAGE_CAPTURE = 1
internal const val REQUEST_IMAGE_GALLERY_ACCESS = 2

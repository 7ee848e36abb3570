package com.tornevan.handheldamr.ui.promptviews

/**
 * The toolbar's zoom buttons call the prompt view shown; each returns the new zoom level in percent.
 */
interface ZoomControlListener {
    fun zoomIn(): Int
    fun zoomOut(): Int
}

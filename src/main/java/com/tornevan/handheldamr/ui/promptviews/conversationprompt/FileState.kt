/*
 * Names two playback states for a file: playing or stopped.
 */
package com.tornevan.handheldamr.ui.promptviews.conversationprompt

enum class FileState {
    PLAYING, STOPPED
}

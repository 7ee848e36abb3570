package com.tornevan.handheldamr.ui.promptviews.conversationprompt

// total number of tabs
private const val TOTAL_TABS = 2

package com.tornevan.handheldamr.uploader

const val NOTIFICATION_CHANNEL_ID = "AMR Upload Notification Channel ID"

const val NOTIFICATION_CHANNEL_NAME = "AMR Upload Notification Channel Name"

/**
 * Distinct IDs keep the two notifications from replacing each other.
 */
const val PRIMARY_NOTIFICATION_ID = 1

const val SECONDARY_NOTIFICATION_ID = 2

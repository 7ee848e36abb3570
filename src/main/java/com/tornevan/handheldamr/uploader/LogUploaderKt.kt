@file:JvmName("LogUploaderKt")

package com.tornevan.handheldamr.uploader

import android.text.format.DateUtils

/**
 * Number of queued entries that triggers a send before the next timer tick.
 */
const val LOG_MAX = 50
/**
 * Period between timed sends: 120,000 ms.
 */
const val LOG_INTERVAL = 2 * DateUtils.MINUTE_IN_MILLIS

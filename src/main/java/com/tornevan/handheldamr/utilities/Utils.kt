/*
 * Formats a millisecond count as a stopwatch string, and shows hours only when they are nonzero.
 */
package com.tornevan.handheldamr.utilities

fun convertTimeToString(millis: Long) : String
{
    val hours:Int = (( millis / (60*60*1000)) % 24).toInt()
    val minutes:Int = ((millis / (60 * 1000)) % 60).toInt()
    val seconds:Int = ((millis / (1000)) % 60).toInt()
    val hundredths:Int = (((millis / (10)) % (60*100)) % 100).toInt()
    // For example, 3723456 ms gives 01:02:03.45 and 65430 ms gives 01:05.43, and hours wrap at 24.
    val time = if(hours > 0) {
            String.format("%02d:%02d:%02d.%02d", hours, minutes, seconds, hundredths)
        }
        else
        {
            String.format("%02d:%02d.%02d", minutes, seconds, hundredths)
        }

    return time
}

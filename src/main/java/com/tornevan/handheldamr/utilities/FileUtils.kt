/*
 * File helpers that share no state: deleting files and folder trees with logging, computing an MD5
 * hex digest, reading and rewriting whole text files, and reading an audio file's duration through
 * the platform media retriever.
 */
package com.tornevan.handheldamr.utilities

import android.media.MediaMetadataRetriever
import android.net.Uri
import com.tornevan.handheldamr.Logger
import com.tornevan.handheldamr.MainApplication
import java.io.File
import java.io.FileInputStream
import java.io.PrintWriter
import java.math.BigInteger
import java.security.MessageDigest

fun deleteRecursive(f: File) {
    // Children are removed first, depth first, so each folder is already emptied by the time
    // deleteFile reaches it.
    if (f.isDirectory) f.listFiles().forEach { deleteRecursive(it) }
    deleteFile(f)
}

fun deleteFile(path: String): Unit = deleteFile(File(path))

fun deleteFile(file: File)
{
    try
    {
        if (file.exists())
        {
            file.delete()
            Logger.i("Deleted: ${file.absolutePath}")
        }
    } catch (e: Exception) { Logger.e(e); return }
}

fun generateMD5(filepath: String): String
{
    FileInputStream(filepath).use {
        val digest = MessageDigest.getInstance("MD5")
        val buffer = ByteArray(8 * 1024)
        var count: Int = it.read(buffer)
        while (count != -1)
        {
            digest.update(buffer, 0, count)
            count = it.read(buffer)
        }
        val md5 = digest.digest()
        // BigInteger drops leading zero digits, so the hex string is left padded with spaces to 32
        // characters and the spaces are turned into zeros. A digest whose first byte is 0x0a gives
        // only 31 digits, and padding restores the leading zero.
        return String.format("%32s", BigInteger(1, md5).toString(16)).replace(" ", "0")
    }
}

fun readContent(filePath: String?): String
{
    val file = File(filePath)
    if(!file.exists())
        return ""

    return file.readText()
}

fun writeToFile(content: String?, filepath: String)
{
    if(content == null)
        return

    val file = File(filepath)
    if(file.exists())
        file.delete()

    // Any earlier file was deleted above, and println appends a line separator after the content.
    val writer = PrintWriter(file, "UTF-8")
    writer.println(content)
    writer.close()

}

fun computeDuration(audioPath: String) : Long
{
    val uri = Uri.parse(audioPath)
    val mediaMetadataRetriever = MediaMetadataRetriever()
    try {
        mediaMetadataRetriever.setDataSource(MainApplication.instance.applicationContext, uri)
        val durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        // The duration metadata is in milliseconds, and the finally block releases the retriever
        // even when reading it fails.
        return durationStr.toLong()
    } finally {
        mediaMetadataRetriever.release()
    }
}

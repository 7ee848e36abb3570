package com.tornevan.handheldamr.httprequests

import android.webkit.MimeTypeMap
import java.io.File

/**
 * Check whether a list contains file for multi part encoding
 */
fun hasFile(lst: List<Pair<String, Any>>?): Boolean
{
    // A null list counts as having no file, so form encoding is chosen.
    if(lst == null) return false
    var containFile = false
    for((_, value) in lst)
    {
        if(value is File)
        {
            containFile = true
            break
        }
    }
    return containFile
}

/**
 * Get generic mimeType from [path].
 *
 * If [path] is a file with .chunk extension or <number>.chunk,
 * the function first remove chunk for retrieving extension.
 */
fun getMimeType(path: String): String?
{
    //check whether the file is a chunk file
    val extension: String? = if(path.endsWith(".chunk"))
    {
        //.1.chunk, .2.chunk, etc.
        val regex = Regex("""\.[0-9]+\.chunk$""")
        // For example, "/d/log.json.3.chunk" becomes "/d/log.json", giving extension "json". A
        // plain "x.chunk" does not match and keeps "chunk".
        val newPath = regex.replace(path, "")
        MimeTypeMap.getFileExtensionFromUrl(newPath)
    }
    else
    {
        MimeTypeMap.getFileExtensionFromUrl(path)
    }

    //the "json" extension is mapped manually
    return if(extension == "json")
    {
        "application/json"
    }
    else
    {
        // Returns null when no type is known for the extension.
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
    }
}

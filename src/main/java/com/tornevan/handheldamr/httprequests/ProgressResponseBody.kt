/*
 * Counts the bytes read from a response body and passes the running total and the body's length to
 * onProgress on each read, with no throttling. source() builds the counting buffered source lazily
 * and then keeps returning that same instance.
 */
package com.tornevan.handheldamr.httprequests

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * A wrapper for the Response with [responseBody]
 * and function to get the progress depending on [onProgress]
 */
class ProgressResponseBody(
        val responseBody: ResponseBody,
        val onProgress: (Long, Long) -> Unit)
    : ResponseBody()
{
    lateinit var bufferedSource: BufferedSource

    override fun contentLength(): Long
    {
        return responseBody.contentLength()
    }

    override fun contentType(): MediaType?
    {
        return responseBody.contentType()
    }

    override fun source(): BufferedSource
    {
        // Reusing one wrapper keeps a single running count across repeated source() calls, since a
        // new wrapper would start again at zero.
        if (!::bufferedSource.isInitialized)
        {
            bufferedSource = Okio.buffer(source(responseBody.source()))
        }
        return bufferedSource
    }

    private fun source(source: Source): Source
    {
        return object : ForwardingSource(source)
        {
            var totalBytesRead = 0L

            override fun read(sink: Buffer, byteCount: Long): Long
            {
                val bytesRead = super.read(sink, byteCount)
                // A read returning -1 marks end of stream and adds nothing, so the end-of-stream
                // call reports the same total again.
                totalBytesRead += if (bytesRead != -1L) bytesRead else 0
                onProgress(totalBytesRead, responseBody.contentLength())
                return bytesRead
            }
        }
    }
}

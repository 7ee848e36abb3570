/*
 * Wraps another request body so that uploading it reports progress. writeTo sends the wrapped
 * body's bytes through a counting sink, which passes each chunk on and calls onProgress with the
 * running total. Calls are spaced at least updateInterval milliseconds apart. Content type and
 * length come straight from the wrapped body.
 */
package com.tornevan.handheldamr.httprequests

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio
import okio.Sink

class ProgressRequestBody(
    private val requestBody: RequestBody,
    val onProgress: (Long, Long) -> Unit,
    val updateInterval: Long = 1 * 1000L)
: RequestBody()
{
    override fun contentType(): MediaType?
    {
        return requestBody.contentType()
    }

    override fun contentLength(): Long
    {
        return requestBody.contentLength()
    }

    override fun writeTo(sink: BufferedSink)
    {
        val buffer: BufferedSink = Okio.buffer(sink(sink))
        requestBody.writeTo(buffer)
        // Pushes out bytes still held in this buffer so they reach sink before writeTo returns.
        buffer.flush()
    }

    private fun sink(delegate: Sink): ForwardingSink
    {
        return object : ForwardingSink(delegate)
        {
            private var totalBytesWritten = 0L
            /**
             * Starting at 0 makes the first write always report, since diff is then the whole
             * epoch time in milliseconds.
             */
            private var lastReportTime: Long = 0L

            override fun write(source: Buffer, byteCount: Long)
            {
                super.write(source, byteCount)
                totalBytesWritten += byteCount

                val diff = System.currentTimeMillis() - lastReportTime

                // The test is strict, so with the default 1000 ms a write 1000 ms after the last
                // report is skipped and one at 1001 ms reports.
                if(diff > updateInterval)
                {
                    // The total is the wrapped body's contentLength, which OkHttp gives as -1 when
                    // the length is unknown.
                    onProgress(totalBytesWritten, contentLength())

                    lastReportTime = System.currentTimeMillis()
                }
            }
        }
    }
}

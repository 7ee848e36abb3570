/*
 * Posts an instruction prompt, which has no file, as a URL-encoded form of prompt number, corpus
 * code, type and optional device info, with projectID passed through the params list. The response
 * body is read and closed, and a non-success status throws UploadException with that text.
 */
package com.tornevan.handheldamr.uploader.promptuploaders

import android.content.Context
import com.tornevan.handheldamr.httprequests.HttpClient
import com.tornevan.handheldamr.models.prompts.InstructionPrompt
import com.tornevan.handheldamr.uploader.UploadException
import com.tornevan.handheldamr.uploader.getDeviceInfo
import com.tornevan.handheldamr.uploader.getUploadUrl
import okhttp3.FormBody

class InstructionUploader {
    companion object {

        /**
         * progressCallback goes straight to HttpClient.post, so here it only tracks the small form
         * body.
         */
        fun upload(context: Context?, prompt: InstructionPrompt, progressCallback: (Long, Long) -> Unit) {
            val requestBody: FormBody.Builder = FormBody.Builder()
                .add("promptnum", prompt.promptNum.toString())
                .add("corpuscode", prompt.corpusCode)
                .add("prompttype", prompt.type.value)
            val params: ArrayList<Pair<String, String>> = arrayListOf(
                Pair("projectID", prompt.projectId.toString())
            )
            val deviceInfo = getDeviceInfo(context)
            if (deviceInfo != null) {
                requestBody.add("deviceinfo", deviceInfo)
            }
            val url = getUploadUrl(prompt.pin)
            val request = requestBody.build()

            val response = HttpClient.post(url, request, params, progressCallback)
            // The body is read before the status check so the error text reaches the exception and
            // the body is closed either way.
            val bodyText = response.body().use {
                it?.string()
            }
            if (!response.isSuccessful) {
                throw UploadException(bodyText)
            }
        }
    }
}

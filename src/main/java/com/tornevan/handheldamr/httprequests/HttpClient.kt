package com.tornevan.handheldamr.httprequests

import com.tornevan.handheldamr.models.User
import java.io.File
import java.util.concurrent.TimeUnit
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

const val API_VERSION = "v6"
const val BASE_URL = "https://data.survey.example/amr/v6"
const val URL = "https://data.survey.example/amr/"

/**
 * One shared client, so every call reuses the same connection pool and timeouts.
 */
object HttpClient
{
    /**
     * Initialize the OkHttp client.
     */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        //force http/1.1
        .protocols(listOf(Protocol.HTTP_1_1))
        // With the system property amr.server (e.g. http://127.0.0.1:8089) every request goes
        // there: scheme, host and port replaced, path and query kept.
        .addInterceptor { chain: Interceptor.Chain ->
            val request = chain.request()
            val server = System.getProperty("amr.server")?.let { HttpUrl.parse(it) }
            chain.proceed(if (server == null) request else request.newBuilder().url(request.url().newBuilder()
                .scheme(server.scheme()).host(server.host()).port(server.port()).build()).build())
        }
        .build()

    /**
     * Perform a get request to [url] with [args].
     * [onProgress] is to get the progress of the request.
     */
    fun get(url: String,
            args: List<Pair<String, Any>>? = null,
            onProgress: ((Long, Long) -> Unit)? = null): Response
    {
        //depending on whether onProgress is set
        //set or not a network interceptor for showing the progress
        val client = if(onProgress != null)
        {
            // newBuilder keeps the base client's pool and settings. The network interceptor only
            // swaps the response body, so bytes are counted as they are read.
            this.httpClient.newBuilder().addNetworkInterceptor { chain: Interceptor.Chain ->
                val response = chain.proceed(chain.request())
                val builder: Response.Builder = response.newBuilder()
                // Throws if the network response has no body.
                builder.body(ProgressResponseBody(response.body()!!, onProgress)).build()
            }.build()
        }
        else
        {
            this.httpClient
        }

        //execute request
        val request = Request.Builder()
            .url(buildUrl(url, args))
            .addHeader("Authorization", User.token)
            .build()

        // Runs the call on the calling thread and blocks until headers arrive. The caller must
        // close the returned Response.
        return client.newCall(request).execute()
    }

    /**
     * Perform a post request to [url] with [args] and [data]
     * [onProgress] is to get the progress of the request.
     */
    fun post(url: String,
             args: List<Pair<String, Any>>? = null,
             data: List<Pair<String, Any>>? = null,
             onProgress: ((Long, Long) -> Unit)? = null): Response
    {
        //create body depending on whether data contains a file
        val requestBody = if(hasFile(data))
        {
            // Any File value in data switches the whole body to multipart. Otherwise form encoding
            // is used.
            this.buildMultiPart(data)
        }
        else
        {
            this.buildRequestBody(data)
        }

        //depending on whether onProgress is set
        //set or not a progress request body for showing the progress
        val progressRequestBody = if(onProgress != null)
        {
             // Progress is reported while the body is written, at most once per second by default.
             ProgressRequestBody(requestBody, onProgress)
        }
        else
        {
             requestBody
        }

        val request = Request.Builder()
            .url(buildUrl(url, args))
            .addHeader("Authorization", User.token)
            .post(progressRequestBody)
            .build()

        return this.httpClient.newCall(request).execute()
    }

    /**
     * Perform a post request to [url] with [args] and [requestBody]
     * [onProgress] is to get the progress of the request.
     */
    fun post(url: String,
             requestBody: RequestBody,
             args: List<Pair<String, Any>>? = null,
             onProgress: ((Long, Long) -> Unit)? = null): Response
    {
        //depending on whether onProgress is set
        //set or not a progress request body for showing the progress
        val progressRequestBody = if(onProgress != null)
        {
            ProgressRequestBody(requestBody, onProgress)
        }
        else
        {
            requestBody
        }

        val request = Request.Builder()
            .url(buildUrl(url, args))
            .addHeader("Authorization", User.token)
            .post(progressRequestBody)
            .build()

        return this.httpClient.newCall(request).execute()
    }

    /**
     * Build url with parameters depending on [url] and [args].
     */
    private fun buildUrl(url: String,
                         args: List<Pair<String, Any>>?): HttpUrl
    {
        // Throws when url is not a valid http or https URL.
        val httpUrl = HttpUrl.parse(url)!!
            .newBuilder()
        if(args != null)
        {
            for (item in args)
            {
                // Values go through toString, and repeated keys become repeated query parameters.
                httpUrl.addQueryParameter(item.first, item.second.toString())
            }
        }

        return httpUrl.build()
    }

    /**
     * Build a request body for x-www-form-urlencoded
     * depending on [data]
     */
    private fun buildRequestBody(data: List<Pair<String, Any>>?): RequestBody
    {
        val builder = FormBody.Builder()
        if(data != null)
        {
            for(element: Pair<String, Any> in data)
            {
                // Non-string values are sent as their toString form, so 5 becomes "5".
                builder.add(element.first, element.second.toString())
            }
        }

        return builder.build()
    }

    /**
     * Build a request body for multipart/form-data
     * depending on [data]
     */
    private fun buildMultiPart(data: List<Pair<String, Any>>?): RequestBody
    {
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM)

        if(data != null)
        {
            for((key, value) in data)
            {
                // File values become file parts; any other value goes as its toString form, as in
                // form encoding, so 5 becomes "5".
                if(value is String)
                {
                    builder.addFormDataPart(key, value)
                }
                else if(value is File)
                {
                    val fileName = value.name
                    val path = value.absolutePath
                    //get the mime type for the file
                    //to indicate in the content-type
                    val mType: String = getMimeType(path) ?: ""
                    val fileBody: RequestBody = RequestBody.create(MediaType.parse(mType), value)
                    builder.addFormDataPart(key, fileName, fileBody)
                }
                else
                {
                    builder.addFormDataPart(key, value.toString())
                }
            }
        }

        return builder.build()
    }
}

/*
 * Adds fixed headers to each request on an OkHttp chain, plus a SESSION-GI header from the current
 * user account unless the caller already set one. It logs the exchange, then reads the response
 * body into memory and returns a response carrying that copy.
 */
package org.drasalix.myopia.kotlin.data.server

import android.util.Log

import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody

import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.App

class DrasaLixHeaderInterceptor: Interceptor, KoinComponent {

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val requestBuilder: Request.Builder = request.newBuilder()
            .addHeader("Secret", "<SECRET>")
            .addHeader("Token", "<TOKEN>")
            .addHeader("API-apptype", "android")
            .addHeader("Content-Type", "application/json")
        // The value joins userCode and secret with a dot, e.g. 42 and ab give 42.ab.
        if (request.header("SESSION-GI") == null) {
            requestBuilder.addHeader("SESSION-GI", "${App.currentUserAccount.userCode}.${App.currentUserAccount.secret}")
        }

        Log.i("REQUEST", String.format("Sending request %s on %s %s",
            request.url(), chain.connection(), request.headers()))

        val response: Response = chain.proceed(requestBuilder.build())

        Log.i("REQUEST", String.format("Received response for %s, headers: %s",
            request.url(), response.body() ))

        // Begin of the response body read
        val contentType = response.body()?.contentType()
        // string() consumes and closes the original body, so it has to be replaced; a null body
        // throws here.
        val responseBody: ResponseBody = ResponseBody.create(contentType, response.body()!!.string())
        // End of read

        return response.newBuilder().body(responseBody).build()
    }
}

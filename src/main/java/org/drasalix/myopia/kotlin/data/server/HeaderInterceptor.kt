package org.drasalix.myopia.kotlin.data.server

import android.util.Log
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.ResponseBody
import org.koin.core.KoinComponent
import org.drasalix.myopia.kotlin.core.App

class HeaderInterceptor() : Interceptor, KoinComponent {
    //intercept header data
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): okhttp3.Response {
        val builder = chain.request().newBuilder()
            .addHeader("Secret", "YOUR_API_SECRET")
            .addHeader("Token", "YOUR_API_TOKEN")
            .addHeader("API-apptype", "android")
            .addHeader("Content-Type", "application/json")
        // A request that already carries SESSION-GI keeps it; otherwise one is built as
        // userCode.secret from the current account.
        if(chain.request().header("SESSION-GI") == null)
            builder.addHeader("SESSION-GI", "${App.currentUserAccount.userCode}." + App.currentUserAccount.secret )
        // This is the original request, so the log does not show the headers added above.
        val request = chain.request()

        Log.i("REQUEST", String.format("Sending request %s on %s %s", request.url(), chain.connection(), request.headers()))
        val response = chain.proceed(builder.build())
        Log.i("REQUEST", String.format("Received response for %s, headers: %s", request.url(), response.body()))
        val contentType = response.body()?.contentType()
        // A body can be read only once; it is read whole into memory and rewrapped so later
        // readers still get the content.
        val body = ResponseBody.create(contentType, response.body()!!.string())
        val newResponse = response.newBuilder().body(body).build()
        return newResponse
    }
}

/*
 * Each call builds a new OkHttp client and Retrofit proxy, so a HomgarClient made earlier keeps
 * the token and base address it was built with. Requests pass through the header interceptor and
 * go out with 30-second limits. Gson turns the bodies into the interface's types, and they come
 * back as RxJava 2 streams.
 */
package com.lorrotor.homgar.api.http

import com.lorrotor.homgar.api.Business
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection

/**
 * Builds the Retrofit client of the cloud API. The base address comes from Business (the server
 * setting); every request carries the app code, the language and, when given, the token.
 */
object ServiceGenerator {

    private const val TIMEOUT_SECONDS = 30L

    fun createHomgarService(): HomgarClient = createHomgarService("")

    fun createHomgarService(token: String?): HomgarClient {
        // Business.language is read on each request, so a language change reaches clients that
        // already exist.
        val headers = Interceptor { chain ->
            val builder = chain.request().newBuilder()
                .header("appCode", "1")
                .header("lang", Business.language)
            // A null or empty token, which is what the no-argument overload passes, sends no auth
            // header.
            if (!token.isNullOrEmpty()) builder.header("auth", token)
            chain.proceed(builder.build())
        }
        val client = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
            .hostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier())
            .addInterceptor(headers)
            .build()
        return Retrofit.Builder()
            .baseUrl(Business.baseUrl)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(HomgarClient::class.java)
    }
}

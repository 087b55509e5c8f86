/*
 * Builds the app's ApiService with Retrofit. createService joins the given base URL with Gson JSON
 * conversion, RxJava2 call adapters and an OkHttp client from makeOkHttpClient. That client logs
 * requests at basic level and uses 60-second timeouts. Each call builds a fresh Retrofit and
 * OkHttp client.
 */
package com.melvator.attendance.data

import com.melvator.kreditciso.data.ApiService
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory

object ApiFactory {
    /**
     * Retrofit rejects a base URL whose path does not end in a slash, so the value from
     * LocalData.getServer fits.
     */
    fun createService(url:String): ApiService {
        val retrofit = Retrofit.Builder()
            .baseUrl(url)
            .addConverterFactory(GsonConverterFactory.create())
            .client(makeOkHttpClient())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
        return retrofit.create(ApiService::class.java)
    }

    private fun makeOkHttpClient(): OkHttpClient {
        val interceptor = HttpLoggingInterceptor()
        // BASIC logs the request and response lines only, without headers or bodies.
        interceptor.level = HttpLoggingInterceptor.Level.BASIC

        return OkHttpClient().newBuilder()
            .run {
                addInterceptor(interceptor)
                connectTimeout(60, TimeUnit.SECONDS)
                readTimeout(60, TimeUnit.SECONDS)
                build()
            }
    }
}

package com.vallevik.billscanner.auth

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

/** The one HTTP client for the company server: one connection pool, timeouts fit for a phone. */
fun serverHttpClient(): OkHttpClient = client

private val client: OkHttpClient by lazy {
    OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()
}

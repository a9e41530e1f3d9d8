/*
 * Builds one OkHttpClient per instance that adds the bearer token through TokenInterceptor and
 * uses one timeout for reads and connects, 50 seconds unless given.
 */
package com.motorola.ptt.repository

import android.app.Application

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient

open class BaseRepository(application: Application, timeoutInSeconds: Long = 50) {
    var client : OkHttpClient = OkHttpClient.Builder()
        .addInterceptor(TokenInterceptor(application))
        .readTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        .connectTimeout(timeoutInSeconds, TimeUnit.SECONDS)
        .build()
}

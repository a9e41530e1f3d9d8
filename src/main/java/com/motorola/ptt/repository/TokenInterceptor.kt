/*
 * Adds a bearer Authorization header from the stored token to each request and, on a 401 while an
 * account exists, fetches a new token, stores it and retries once.
 */
package com.motorola.ptt.repository

import android.app.Application

import com.motorola.ptt.accounts.AccountHelper
import com.motorola.ptt.subscription.TokenRetrieval

import okhttp3.Interceptor
import okhttp3.Response

class TokenInterceptor(private val application: Application) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val newRequest = request.newBuilder()
                .addHeader("Authorization", "Bearer " + AccountHelper.getAuthToken(application))
                .build()
        val response = chain.proceed(newRequest)
        // The first response is closed before the retry so its connection is released; the retry
        // starts from the original request, so only the new header is sent, and its result is
        // returned whatever its code.
        return if (response.code() == 401 && AccountHelper.getCurrentAccount(application) != null) {
            response.close()
            val newToken = TokenRetrieval().requestToken(application)
            AccountHelper.setAuthToken(application, newToken)
            chain.proceed(request.newBuilder().addHeader("Authorization", "Bearer $newToken").build())
        } else {
            response
        }
    }
}

/*
 * Wraps a value with a loading, success or error status; the factories decide which fields are
 * set, so only error carries an error code and loading defaults its data to null.
 */
package com.motorola.ptt.repository

data class Resource<T>(val status: Status, val data: T?, val errorCode: Int?) {
    enum class Status {
        SUCCESS,
        ERROR,
        LOADING
    }
    companion object {
        fun <T> success(data: T?): Resource<T> {
            return Resource<T>(Status.SUCCESS, data, null)
        }
        fun <T> error(errorCode: Int?, data: T?): Resource<T> {
            return Resource<T>(Status.ERROR, data, errorCode)
        }
        fun <T> loading(data: T? = null): Resource<T> {
            return Resource<T>(Status.LOADING, data, null)
        }
    }
}

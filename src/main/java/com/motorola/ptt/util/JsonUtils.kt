@file:JvmName("JsonUtilsKt")

package com.motorola.ptt.util

import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject

// Returns the element stored under key, or null when it is missing, unreadable or JSON null
operator fun JsonObject.invoke(key: String): JsonElement? {
    // has() is also true for a stored JSON null, so the null filter below is still needed.
    return if(this.has(key)) {
        try {
            this.get(key)
        } catch(e: Exception) {
            null
        }.takeIf { it != JsonNull.INSTANCE }
    } else {
        null
    }
}

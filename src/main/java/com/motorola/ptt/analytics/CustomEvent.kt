/*
 * Named analytics event whose attribute map AmplitudeWrapper serialises with Gson.
 */
package com.motorola.ptt.analytics

class CustomEvent (val name: String = "") {
    var attributes: MutableMap<String, Any?> = mutableMapOf()

    fun putCustomAttribute(attribute: String, action: Any?) {
        attributes[attribute] = action
    }
}

/*
 * Lists form themes and converts them to and from their names, falling back to UNDEFINED for null
 * or unknown input.
 */
package com.motorola.ptt.schedule.trade.form.model

enum class FormTheme {
    UNDEFINED,
    BRAND,
    PRODUCT,
    OTHER;

    companion object {
        private val fromName = values().associateBy(FormTheme::name)
        operator fun invoke(theme: String?) : FormTheme = fromName[theme] ?: UNDEFINED
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(theme: String?) = invoke(theme)

        @JvmStatic
        fun toString(value: FormTheme?): String {
            return when (value) {
                // Null is written as UNDEFINED's name, so it reads back as UNDEFINED, not null.
                null, UNDEFINED -> UNDEFINED.name
                else -> value.name
            }
        }
    }
}

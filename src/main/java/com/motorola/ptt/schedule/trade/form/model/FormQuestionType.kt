/*
 * Lists the question types and maps them to and from their names, with UNDEFINED as the fallback
 * both ways, so a stored or received string always parses.
 */
package com.motorola.ptt.schedule.trade.form.model

/**
 * Enum of the possible [FormQuestion] types.
 * Converted to and from a String by its name.
 */
enum class FormQuestionType {
    INTEGER,
    DECIMAL,
    ALPHANUMERIC,
    MULTIPLE_CHOICE,
    CHECKBOX,
    DROPDOWN,
    IMAGE,
    PHOTO,
    DATE,
    TIME,
    VALUE,
    BARCODE,
    IMEI,
    HEADER,
    FOOTER,
    UNDEFINED;

    companion object {
        private val fromName = values().associateBy(FormQuestionType::name)
        /**
         * Matching is exact and case-sensitive: "integer", an unknown name or null all give
         * UNDEFINED.
         */
        operator fun invoke(type: String?): FormQuestionType = fromName[type] ?: UNDEFINED
    }

    object Converter {
        @JvmStatic
        fun toFormTheme(type: String?) = invoke(type)

        @JvmStatic
        fun toString(value: FormQuestionType?): String {
            return when (value) {
                null -> UNDEFINED.name
                else -> value.name
            }
        }
    }
}

/*
 * Maps report axis kinds to label string resources and converts them to and from their ordinal,
 * reading unknown ordinals back as UNDEFINED.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

enum class AxisType(val stringResource: Int) {
    UNDEFINED(stringResource = R.string.error_label),
    REGION(stringResource = R.string.region_label),
    EMPLOYEE(stringResource = R.string.employee_label),
    MACRO_REGION(stringResource = R.string.macro_region_label);

    companion object {

        /**
         * For example, 3 maps to MACRO_REGION, while -1 or 4 has no entry and gives UNDEFINED.
         * Inserting a constant earlier would shift every stored value.
         */
        private val fromOrdinal = values().associateBy(AxisType::ordinal)

        fun Int.toAxisType(): AxisType {
            return fromOrdinal[this] ?: return AxisType.UNDEFINED
        }
    }

    object Converter {
        @JvmStatic
        fun ordinalToAxisType(ordinal: Int): AxisType {
            return ordinal.toAxisType()
        }

        @JvmStatic
        fun axisTypeToOrdinal(axisType: AxisType): Int {
            return axisType.ordinal
        }
    }
}

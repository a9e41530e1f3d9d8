/*
 * Maps aggregation kinds to label string resources and converts them to and from their ordinal,
 * reading unknown ordinals back as UNDEFINED.
 */
package com.motorola.ptt.report.model

import com.motorola.ptt.R

enum class AggregationType(val stringResource: Int) {
    UNDEFINED(stringResource = R.string.error_label),
    SUM(stringResource = R.string.report_aggregation_sum),
    LAST(stringResource = R.string.report_aggregation_last);

    companion object {

        /**
         * For example, 2 maps to LAST, while 7 has no entry and yields UNDEFINED. Reordering the
         * constants would change the meaning of every stored ordinal.
         */
        private val fromOrdinal = values().associateBy(AggregationType::ordinal)

        fun Int.toAggregationType(): AggregationType {
            return fromOrdinal[this] ?: return AggregationType.UNDEFINED
        }
    }

    object Converter {
        @JvmStatic
        fun ordinalToAggregationType(ordinal: Int): AggregationType {
            return ordinal.toAggregationType()
        }

        @JvmStatic
        fun aggregationTypeToOrdinal(aggregationType: AggregationType): Int {
            return aggregationType.ordinal
        }
    }
}

package com.motorola.ptt.custom

import com.motorola.ptt.util.forEachParallel

class DoubleMatrix(var mainAxisHeader: List<String>? = null, var crossAxisHeader: List<String>? = null, var values: List<List<Double>>? = null) {

    /**
     * A main-axis label picks the row at its index. A cross-axis label picks the column at its
     * index in every row.
     */
    fun getSum(axis: String): Double {
        val mainAxisIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossAxisIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        var sum = 0.0
        if (crossAxisIndex != null) { values?.forEachParallel { row -> synchronized(this) { sum += row[crossAxisIndex] } } }
        // When the label is in both headers, the row total replaces the column total.
        if (mainAxisIndex != null) { sum = values?.get(mainAxisIndex)?.sum() ?: 0.0 }
        return sum
    }

    fun getAverage(axis: String): Double {
        val mainAxisIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossAxisIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        getSum(axis)
        // The divisor is the number of rows for a cross-axis label and the row length for a
        // main-axis label, matching the cells getSum adds.
        var count = if (crossAxisIndex != null) { values?.size ?: 1 } else { 1 }
        if (mainAxisIndex != null) { count = values?.get(mainAxisIndex)?.size ?: 1 }
        val sum = getSum(axis)
        return sum / count
    }

    fun getMode(axis: String): Double? {
        val mainAxisIndex = mainAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val crossAxisIndex = crossAxisHeader?.indexOf(axis)?.takeIf { it >= 0 }
        val map = mutableMapOf<Double, Long>()
        if (crossAxisIndex != null) {
            values?.forEachParallel { row ->
                val value = row[crossAxisIndex]
                synchronized(map) { map[value] = (map[value] ?: 0L) + 1 }
            }
        }
        if (mainAxisIndex != null) {
            values?.get(mainAxisIndex)?.forEachParallel { value ->
                synchronized(map) { map[value] = (map[value] ?: 0L) + 1 }
            }
        }
        // Returns null when no value was counted.
        return map.maxByOrNull { it.value }?.key
    }

    fun isOk(): Boolean {
        // Valid only if there is one row per main-axis label and each row has one cell per
        // cross-axis label.
        return mainAxisHeader != null && crossAxisHeader != null && values != null &&
               mainAxisHeader!!.isNotEmpty() && crossAxisHeader!!.isNotEmpty() &&
               values!!.size == mainAxisHeader!!.size && values!!.all { it.size == crossAxisHeader!!.size }
    }

    fun sort() {
        if (values == null || mainAxisHeader == null || crossAxisHeader == null)
            return
        // sortedBy is stable, so duplicate labels keep their original relative order.
        val sortedCross = crossAxisHeader!!.withIndex().sortedBy { it.value }
        val crossOrder = sortedCross.map { it.index }
        crossAxisHeader = sortedCross.map { it.value }

        val sortedMain = mainAxisHeader!!.withIndex().sortedBy { it.value }
        val mainOrder = sortedMain.map { it.index }
        mainAxisHeader = sortedMain.map { it.value }

        // Reorder rows by the main axis order and cells by the cross axis order
        val oldValues = values!!
        // getOrNull with mapNotNull drops indexes past a short row or list instead of throwing.
        values = mainOrder.mapNotNull { oldValues.getOrNull(it) }
                     .map { list -> crossOrder.mapNotNull { list.getOrNull(it) } }
    }
}

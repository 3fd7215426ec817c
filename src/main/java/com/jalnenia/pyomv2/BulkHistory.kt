/*
 * One summary record of a bulk activity; only details may be null.
 */
package com.jalnenia.pyomv2

data class BulkHistory(
    val activity_date: String,
    val activity_type: String,
    val zones: String,
    val plots: String,
    val total_plants: Int,
    val details: String?
)

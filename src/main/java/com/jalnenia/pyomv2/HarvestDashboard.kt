/*
 * Holds one plot's harvest summary: id, plant, expected date, days left, percent.
 */
package com.jalnenia.pyomv2

data class HarvestDashboard(
    val idp: Int,
    val plant_name: String,
    val harvest_date: String,
    val days_left: Int,
    val percent: Int
)

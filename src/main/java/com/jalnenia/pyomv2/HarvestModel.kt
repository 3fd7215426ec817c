package com.jalnenia.pyomv2

// Harvest item shown in the harvest list
data class HarvestModel(
    val idp: Int,
    val nameb: String, // plot name shown as the item title

    val plant_name: String,
    val harvest_date: String,
    val days_left: Int,
    val percent: Int
)

/*
 * Holds one recorded activity; details is its only nullable field.
 */
package com.jalnenia.pyomv2

data class PlantActivity(
    val ida: Int,
    val idp: Int,
    val activity_type: String,
    val details: String?,
    val activity_date: String,
    val recorded_at: String
)

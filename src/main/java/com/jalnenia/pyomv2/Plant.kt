/*
 * Holds one planted record; Serializable lets it travel in Intent extras, and last_photo_date and
 * harvest_days may be null.
 */
package com.jalnenia.pyomv2

data class Plant(
    val idp: Int,
    val idb: Int,
    val nameb: String,
    val plant_date: String,
    val zones: String,
    val plots: String,
    val status: String,
    val last_photo_date: String?,
    val harvest_days: Int?,
    val latitude: Double,
    val longitude: Double
) : java.io.Serializable

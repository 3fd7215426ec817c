/*
 * Holds one farm location's id, type and name as data.
 */
package com.jalnenia.pyomv2

data class FarmLocation(
    val id: Int,
    val location_type: String,
    val location_name: String
)

/*
 * Serializable photo record, so it can travel in Intent extras.
 */
package com.jalnenia.pyomv2

import java.io.Serializable

data class PlantPhoto(
    val id_photo: Int,
    val idp: Int,
    val photo_path: String,
    val record_date: String
) : Serializable

/*
 * Plant entry whose toString gives zone, then name, defaulting missing zones.
 */
package com.jalnenia.pyomv2

data class PlantItem(
    val idp: Int,             // รหัสต้นไม้
    val plant_name: String,
    val zones: String?
) {
    override fun toString(): String {
        return "${zones ?: "ไม่ระบุโซน"} - $plant_name"
    }
}

/*
 * Holds one plant record, filled by Gson from the JSON keys named in each @SerializedName. It is
 * Serializable, so the whole object can be put into an Intent extra.
 */
package com.jalnenia.pyomv2

import com.google.gson.annotations.SerializedName
import java.io.Serializable

data class Botany(
    @SerializedName("idb") val idb: Int,
    @SerializedName("nameb") val nameb: String?,
    @SerializedName("typeb") val typeb: String?,
    @SerializedName("name1") val name1: String?,
    @SerializedName("name2") val name2: String?,
    @SerializedName("harvest_days") val harvest_days: Int?,
    @SerializedName("season") val season: String?,
    @SerializedName("image_path") val imagePath: String?
) : Serializable {
    /**
     * Computed on every read: codes "0" to "5" give a fixed Thai label, any other code is shown as
     * it is, and a null code gives a fallback label.
     */
    val thaiTypeName: String
        get() = when (typeb) {
            "0" -> "ไม้ยืนต้น"
            "1" -> "ไม้ล้มลุก"
            "2" -> "ไม้เลื้อย"
            "3" -> "ไม้ประดับ"
            "4" -> "พืชผักสวนครัว"
            "5" -> "สมุนไพร"
            else -> typeb ?: "ไม่ระบุ"
        }
}

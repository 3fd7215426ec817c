/*
 * Holds one sale record from the sales-history server response; the buyer name may be null.
 */
package com.jalnenia.pyomv2

data class SalesHistory(
    val ids: Int,
    val zone_name: String,
    val plot_name: String,
    val crop_type: String,
    val sale_date: String,
    val weight_kg: Double,
    val price_per_kg: Double,
    val total_revenue: Double,
    val buyer_name: String?
)

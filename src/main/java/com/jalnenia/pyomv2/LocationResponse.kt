/*
 * Pairs two non-null string lists: zones and plots.
 */
package com.jalnenia.pyomv2

data class LocationResponse(
    val zones: List<String>,
    val plots: List<String>
)

/*
 * Update-check reply; Gson fills each field from its same-named JSON key.
 */
package com.jalnenia.pyomv2

data class UpdateResponse(
    val update_available: Boolean,
    val message: String?,
    val download_url: String?
)

/*
 * Carries a keyword list reply: a status, an optional message and a nullable list of KeywordItem.
 */
package com.jalnenia.pyomv2

data class KeywordListResponse(
    val status: String,
    val message: String?,
    val data: List<KeywordItem>?
)

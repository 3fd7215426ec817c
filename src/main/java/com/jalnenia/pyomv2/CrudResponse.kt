package com.jalnenia.pyomv2

// ผลลัพธ์ของ manage_status.php
data class CrudResponse(
    val success: Boolean,
    val message: String
)

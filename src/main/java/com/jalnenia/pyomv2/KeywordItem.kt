package com.jalnenia.pyomv2

// คำค้นพร้อมข้อความตอบกลับ
data class KeywordItem(
    val keyword: String,
    val response_text: String
)

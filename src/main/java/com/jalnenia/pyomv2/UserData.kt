package com.jalnenia.pyomv2

/**
 * The user record inside LoginResponse; every field may be missing.
 */
data class UserData(
    val idu: Int? = null,
    val fullname: String? = null,
    val farmname: String? = null,
    val photo: String? = null,
    val phone: String? = null,
    val username: String? = null,
    val password: String? = null
)

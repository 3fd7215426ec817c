/*
 * Login reply checked by LoginActivity: status, message and user, each nullable with a null
 * default.
 */
package com.jalnenia.pyomv2

data class LoginResponse(
    val status: String? = null,
    val message: String? = null,
    val user: UserData? = null
)

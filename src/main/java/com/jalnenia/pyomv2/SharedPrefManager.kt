package com.jalnenia.pyomv2

import android.content.Context
import android.content.SharedPreferences

/**
 * The signed-in user, kept in SharedPreferences. A user id of -1 means no one is signed in.
 */
class SharedPrefManager private constructor(context: Context) {

    private val prefs: SharedPreferences =
        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    val userId: Int get() = prefs.getInt(KEY_IDU, -1)
    val fullname: String? get() = prefs.getString(KEY_FULLNAME, null)
    val farmName: String? get() = prefs.getString(KEY_FARMNAME, null)
    val userPhoto: String? get() = prefs.getString(KEY_PHOTO, null)
    val phone: String? get() = prefs.getString(KEY_PHONE, null)
    val username: String? get() = prefs.getString(KEY_USERNAME, null)
    val password: String? get() = prefs.getString(KEY_PASSWORD, null)

    fun isLoggedIn(): Boolean = userId != -1

    fun saveUser(
        idu: Int,
        fullname: String,
        farmname: String,
        photoString: String?,
        phone: String,
        username: String,
        password: String
    ) {
        prefs.edit()
            .putInt(KEY_IDU, idu)
            .putString(KEY_FULLNAME, fullname)
            .putString(KEY_FARMNAME, farmname)
            .putString(KEY_PHOTO, photoString)
            .putString(KEY_PHONE, phone)
            .putString(KEY_USERNAME, username)
            .putString(KEY_PASSWORD, password)
            .apply()
    }

    fun logout() {
        prefs.edit().clear().apply()
    }

    companion object {
        private const val PREF_NAME = "PyomUserPrefs"
        private const val KEY_IDU = "idu"
        private const val KEY_FULLNAME = "fullname"
        private const val KEY_FARMNAME = "farmname"
        private const val KEY_PHOTO = "photo"
        private const val KEY_PHONE = "phone"
        private const val KEY_USERNAME = "username"
        private const val KEY_PASSWORD = "password"

        // The platform caches each preferences file, so a new wrapper per call reads the same
        // data, and none is held past the application it came from.
        fun getInstance(context: Context): SharedPrefManager =
            SharedPrefManager(context.applicationContext)
    }
}

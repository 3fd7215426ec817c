package com.jalnenia.pyomv2

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * One ApiService for the whole app, built on first use.
 */
object RetrofitClient {

    /**
     * The backend's root, read once from the JVM property pyom.server and always ending with "/".
     * Every backend address in the app is built on it.
     */
    val SERVER_ROOT: String = System.getProperty("pyom.server", "https://farm-portal.example/")
        .let { if (it.endsWith("/")) it else "$it/" }

    val instance: ApiService by lazy {
        Retrofit.Builder()
            .baseUrl(SERVER_ROOT + "pyomapp/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
    }

    // The property's getter already has the JVM name getInstance, so this one is renamed there.
    @JvmName("apiService")
    fun getInstance(): ApiService = instance
}

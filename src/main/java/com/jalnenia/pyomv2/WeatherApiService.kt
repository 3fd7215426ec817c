package com.jalnenia.pyomv2

import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

/**
 * The public forecast service. The current fields asked for are fixed in the path's query string.
 */
interface WeatherApiService {
    @GET("v1/forecast?current=temperature_2m,relative_humidity_2m,rain,weather_code")
    fun getLiveWeather(
        @Query("latitude") lat: Double,
        @Query("longitude") lon: Double
    ): Call<WeatherResponse>
}

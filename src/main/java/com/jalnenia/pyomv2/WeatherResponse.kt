/*
 * Forecast reply; current is null when the JSON has no current object.
 */
package com.jalnenia.pyomv2

data class WeatherResponse(
    val current: CurrentWeather?
)

// สภาพอากาศปัจจุบัน
data class CurrentWeather(
    val temperature_2m: Double,
    val relative_humidity_2m: Int,
    val rain: Double,
    val weather_code: Int
)

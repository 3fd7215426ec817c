/*
 * Puts a tree's photo list into the given RecyclerView when the photo request answers, replacing
 * any adapter it had.
 */
package com.jalnenia.pyomv2

import android.app.Activity
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Shows a tree's photo log in rv once get_plant_photos.php answers.
 */
class PhotosCallback(
    private val rv: RecyclerView,
    private val activity: Activity
) : Callback<List<PlantPhoto>> {

    override fun onResponse(call: Call<List<PlantPhoto>>, response: Response<List<PlantPhoto>>) {
        val photos = response.body()
        // A non-2xx reply or a null body leaves the list as it was, with no toast.
        if (response.isSuccessful && photos != null) {
            rv.adapter = PhotoLogAdapter(photos)
        }
    }

    override fun onFailure(call: Call<List<PlantPhoto>>, t: Throwable) {
        Toast.makeText(activity, "โหลดรูปภาพล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
    }
}

package com.jalnenia.pyomv2

import android.graphics.Bitmap
import android.widget.Toast
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Ends a photo log upload: both bitmaps are freed whatever the outcome, and a success reloads the
 * tree's photos.
 */
class PhotoLogUploadCallback(
    private val originalBitmap: Bitmap,
    private val finalBitmap: Bitmap,
    private val activity: PlantDetailActivity
) : Callback<Map<String, String>> {

    override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
        freeBitmaps()
        val body = response.body()
        if (response.isSuccessful && body?.get("status") == "success") {
            Toast.makeText(activity, "บันทึกรูปภาพสำเร็จ", Toast.LENGTH_SHORT).show()
            activity.loadPhotos()
        } else {
            Toast.makeText(activity, "ล้มเหลว: ${body?.get("message") ?: "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง"}", Toast.LENGTH_LONG).show()
        }
    }

    override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
        freeBitmaps()
        Toast.makeText(activity, "อัปโหลดล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
    }

    // The scaled bitmap can be the original itself; recycling it twice is harmless.
    private fun freeBitmaps() {
        originalBitmap.recycle()
        finalBitmap.recycle()
    }
}

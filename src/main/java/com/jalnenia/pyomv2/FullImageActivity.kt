/*
 * Shows one photo full screen from the URL passed in the launching intent, and lets the user
 * delete that photo's log entry or change its recorded date on the server. onCreate reads the URL
 * and log ID extras, loads the image with Glide and wires the buttons. Both edit paths check the
 * ID first, then ask for confirmation in an AlertDialog before calling the network method.
 * Requests are enqueued through RetrofitClient, and a successful response finishes the activity.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.os.Bundle
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FullImageActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_full_image)
        setupWindowInsets()

        val imageUrl = intent.getStringExtra("IMAGE_URL")
        // -1 means no ID was passed; delete and date changes are refused while it stays -1.
        val logId = intent.getIntExtra("LOG_ID", -1) // รับ ID จากหน้าก่อน

        val fullImage = findViewById<ImageView>(R.id.ivFullImage)
        val btnClose = findViewById<ImageButton>(R.id.btnCloseFull)
        val btnDelete = findViewById<ImageButton>(R.id.btnDeleteFull)

        Glide.with(this).load(imageUrl).into(fullImage)
        btnClose.setOnClickListener { finish() }
        // Tapping the image itself also closes the screen, the same as the close button.
        fullImage.setOnClickListener { finish() }

        btnDelete.setOnClickListener {
            if (logId != -1) {
                confirmDelete(logId)
            } else {
                Toast.makeText(this, "ไม่พบ ID ของรูปภาพ", Toast.LENGTH_SHORT).show()
            }
        }

        // Date editor button
        findViewById<ImageButton>(R.id.btnEditDate).setOnClickListener {
            if (logId == -1) {
                Toast.makeText(this, "ไม่พบ ID ของรูปภาพ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // The current date is used only to preset the picker's starting day.
            val calendar = Calendar.getInstance()

            val datePicker = DatePickerDialog(this, { _, year, month, dayOfMonth ->

                // Date string in Y-M-D form (month is zero-based in the picker)
                val currentDateString = "$year-${month + 1}-$dayOfMonth"

                // Trigger the 'Are you sure?' dialog
                showConfirmEditDialog(logId, currentDateString)

            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH))

            datePicker.show()
        }
    }

    /**
     * Nothing is sent until the positive button is pressed; the negative button has a null
     * listener, so it only dismisses the dialog.
     */
    private fun showConfirmEditDialog(logId: Int, date: String) {
        AlertDialog.Builder(this)
            .setTitle("แก้ไขวันที่บันทึก")
            .setMessage("ต้องการเปลี่ยนวันที่เป็น $date และใช้เป็นวันเริ่มนับพยากรณ์ใช่หรือไม่?")
            .setPositiveButton("ตกลง") { _, _ ->
                updateDateApi(logId, date)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Sends the stored user ID, the log ID, the chosen date string and a fixed Thai stage label.
     * Retrofit runs the enqueued callbacks on the main thread, so they can show toasts and finish
     * the activity directly.
     */
    private fun updateDateApi(logId: Int, date: String) {
        val userId = SharedPrefManager.getInstance(this).userId

        RetrofitClient.getInstance().updatePhotoDate(
            userId,
            logId,
            date,
            "ออกดอก/ติดผล"
        ).enqueue(object : Callback<Any> {

            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // A successful HTTP code with no body is treated the same as an error status and
                // gets the generic invalid-response toast.
                if (response.isSuccessful && response.body() != null) {
                    @Suppress("UNCHECKED_CAST")
                    val resMap = response.body() as Map<String, String>
                    val status = resMap["status"]
                    // Used only in the failure toast; empty when the server sends no message.
                    val message = resMap["message"] ?: ""

                    // Only the exact string "success" counts; any other status, or a missing one,
                    // goes to the failure toast.
                    if (status == "success") {
                        Toast.makeText(this@FullImageActivity, "แก้ไขวันที่สำเร็จ", Toast.LENGTH_SHORT).show()

                        // Report success to the calling screen
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@FullImageActivity, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@FullImageActivity, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                }
            }

            // Runs on network or conversion errors and shows the throwable's message.
            override fun onFailure(call: Call<Any>, t: Throwable) {
                Toast.makeText(this@FullImageActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun confirmDelete(logId: Int) {
        AlertDialog.Builder(this)
            .setTitle("ลบรูปภาพ")
            .setMessage("คุณต้องการลบรูปภาพนี้ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ -> deletePhoto(logId) }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    private fun deletePhoto(logId: Int) {
        // Only the log ID is sent for deletion. No result code is set, unlike the date-edit path.
        RetrofitClient.getInstance().deletePlantLog(logId).enqueue(object : Callback<Any> {
            override fun onResponse(call: Call<Any>, response: Response<Any>) {
                // If the HTTP status is not successful, nothing is shown and the screen stays
                // open.
                if (response.isSuccessful) {
                    Toast.makeText(this@FullImageActivity, "ลบสำเร็จ", Toast.LENGTH_SHORT).show()
                    finish()
                }
            }

            override fun onFailure(call: Call<Any>, t: Throwable) {
                Toast.makeText(this@FullImageActivity, "ลบไม่สำเร็จ: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

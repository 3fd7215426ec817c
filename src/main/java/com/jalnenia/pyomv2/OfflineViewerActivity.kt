/*
 * Shows the locally saved entries from the PlantCareDB preferences whose keys start with AI_ in a
 * striped table, one row per entry. The list can be narrowed to the single key built from the
 * SEARCH_KEYWORD extra. onCreate sets up the toolbar and reads the keyword, then
 * loadOfflineDataToTable rebuilds the rows. Each row's delete cell removes the preference, calls
 * deleteFromServer with the numeric part of the key, and rebuilds the table with the same filter.
 * When nothing matches, the screen closes itself.
 */
package com.jalnenia.pyomv2

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.ViewGroup
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OfflineViewerActivity : BaseActivity() {

    /**
     * Filter taken from the intent; an empty value means every AI_ entry is listed.
     */
    private var currentKeyword: String = ""

    @SuppressLint("MissingInflatedId")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_offline_viewer)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbOfflineAI)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            toolbar.navigationIcon?.setTint(Color.WHITE)
            // The up arrow closes this screen rather than navigating to a parent activity.
            toolbar.setNavigationOnClickListener { finish() }
        }

        // A missing extra becomes empty, so all AI_ entries are shown.
        currentKeyword = intent.getStringExtra("SEARCH_KEYWORD") ?: ""
        loadOfflineDataToTable(currentKeyword)
    }

    @SuppressLint("SetTextI18n")
    private fun loadOfflineDataToTable(filterIdb: String) {
        val tlOffline = findViewById<TableLayout>(R.id.tlOfflineData)
        val childCount = tlOffline.childCount
        // Rows from index 1 onward are removed and the first child stays, so a reload after a
        // delete rebuilds the rows instead of appending duplicates.
        if (childCount > 1) {
            tlOffline.removeViews(1, childCount - 1)
        }

        val prefs = getSharedPreferences("PlantCareDB", Context.MODE_PRIVATE)
        // prefs.all can hold values of any stored type; only keys prefixed AI_ are kept, and
        // value.toString() later renders whatever type each value has.
        val allEntries = prefs.all.filter { it.key.startsWith("AI_") }.toMutableMap()

        // กรองข้อมูลตาม ID รหัสพรรณไม้ (Idb) ปัจจุบัน
        val filteredEntries = if (filterIdb.isNotEmpty()) {
            // With a filter of "6", only the key "AI_6" survives; keys such as "AI_16" are dropped
            // because the match is exact.
            allEntries.filterKeys { it == "AI_$filterIdb" }
        } else {
            allEntries
        }

        // This is also reached after the last matching entry is deleted, because the delete
        // handler reloads; the toast shows and the activity finishes.
        if (filteredEntries.isEmpty()) {
            Toast.makeText(this, "🔎 ไม่พบข้อมูลประวัติของรหัสพรรณไม้นี้", Toast.LENGTH_LONG).show()
            finish()
            return
        }

        var rowIndex = 0
        filteredEntries.forEach { (key, value) ->
            val tr = TableRow(this).apply {
                // Even rows are white and odd rows light grey, so neighbouring rows alternate.
                setBackgroundColor(if (rowIndex % 2 == 0) Color.WHITE else Color.parseColor("#F5F5F5"))
                setPadding(0, 4, 0, 4)
            }

            // ดึงแค่ ID ตัวเลขล้วนๆ มาใส่กล่อง เช่น 6
            val displayId = key.replace("AI_", "")

            // 1. ช่อง ID
            val tvId = TextView(this).apply {
                text = "ID: $displayId"
                setTextColor(Color.parseColor("#263238"))
                setPadding(12, 12, 12, 12)
                textSize = 13f
                setTypeface(null, Typeface.BOLD)
                // Width 0 with weights 1.5, 6.5 and 2.0 splits the row by weight: out of 10, the
                // ID cell gets 15%, the content 65% and the delete cell 20%.
                layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.5f)
            }
            tr.addView(tvId)

            // 2. ช่องเนื้อหา
            val tvContent = TextView(this).apply {
                text = value.toString()
                setTextColor(Color.parseColor("#37474F"))
                setPadding(12, 12, 12, 12)
                textSize = 13f
                layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 6.5f)
            }
            tr.addView(tvContent)

            // 3. ช่อง/ปุ่ม ลบ
            val tvDelete = TextView(this).apply {
                text = "🗑️"
                setTextColor(Color.RED)
                setPadding(12, 12, 12, 12)
                textSize = 13f
                gravity = Gravity.CENTER
                setTypeface(null, Typeface.BOLD)
                layoutParams = TableRow.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2.0f)
                setOnClickListener {
                    // Nothing is removed until the positive button is pressed; the cancel button
                    // only dismisses the dialog.
                    AlertDialog.Builder(this@OfflineViewerActivity)
                        .setTitle("🗑️ ยืนยันลบรายการนี้")
                        .setMessage("คุณต้องการลบประวัติของ พรรณไม้ ID: $displayId ออกจากเครื่องและ Server ใช่หรือไม่?")
                        .setPositiveButton("ลบ") { _, _ ->
                            prefs.edit().remove(key).apply()
                            // The local removal happens first and does not depend on the server
                            // call, so the entry is gone from the device even if the request later
                            // fails.
                            Toast.makeText(this@OfflineViewerActivity, "🧹 ลบข้อมูลในเครื่องสำเร็จ", Toast.LENGTH_SHORT).show()

                            // ยิง API ลบข้อมูลออกจาก Server
                            deleteFromServer(displayId.toInt())

                            // รีเฟรชหน้าจอทันที
                            loadOfflineDataToTable(filterIdb)
                        }
                        .setNegativeButton("ยกเลิก", null)
                        .show()
                }
            }
            tr.addView(tvDelete)

            tlOffline.addView(tr)
            rowIndex++
        }
    }

    private fun deleteFromServer(plantId: Int) {
        // The request is enqueued asynchronously, so the table has already been rebuilt before any
        // response arrives.
        RetrofitClient.getInstance().deleteAiGuideFromServer(plantId)
            .enqueue(object : Callback<Map<String, String>> {
                override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                    // A success toast needs both an HTTP success and a body whose status is
                    // "success"; any other response shows nothing.
                    if (response.isSuccessful && response.body()?.get("status") == "success") {
                        Toast.makeText(this@OfflineViewerActivity, "☁️ ลบข้อมูลบน Server สำเร็จ", Toast.LENGTH_SHORT).show()
                    }
                }
                // Every transport error lands here and shows the same no-network message.
                override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                    Toast.makeText(this@OfflineViewerActivity, "🌐 ลบคลาวด์ล้มเหลวเนื่องจากไม่มีเน็ต", Toast.LENGTH_SHORT).show()
                }
            })
    }
}

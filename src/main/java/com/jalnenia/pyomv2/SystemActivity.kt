/*
 * Builds a settings hub screen whose cards and buttons open other screens, plus three actions on
 * AI answers stored in the "PlantCareDB" shared preferences under keys that begin with "AI_". The
 * sync action reads those entries and packs them into JSON on a background thread. It then
 * switches to the main thread, posts the JSON with an asynchronous Retrofit call and reports the
 * server's status in a toast. The clear action removes only the prefixed keys, after a
 * confirmation dialog. The search and view actions both open the offline viewer and differ only in
 * the keyword extra they pass.
 */
package com.jalnenia.pyomv2

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.floatingactionbutton.FloatingActionButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SystemActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_system)

        setupWindowInsets()

        // --- 1. ระบบ Toolbar ---
        val toolbar = findViewById<Toolbar>(R.id.toolbarSetting)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "ตั้งค่าระบบ พยอมแอป V 2.0"
            // The up icon is set by the display calls above, so it is tinted after them; the safe
            // call skips tinting when no icon is present. Tapping it finishes this activity
            // instead of going to a parent screen.
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        // --- 2. ประกาศตัวแปร View ---
        val cvProfileSet = findViewById<CardView>(R.id.cvProfileSet)
        val cvPlot = findViewById<CardView>(R.id.cvPlot)
        val cvCreateQR = findViewById<CardView>(R.id.cvCreateQR)
        val cvManageBot = findViewById<CardView>(R.id.cvManageBot)
        val btnClearLocal = findViewById<Button>(R.id.btnClearLocal)
        val btnSyncCloud = findViewById<Button>(R.id.btnSyncCloud)
        val btnViewLocal = findViewById<Button>(R.id.btnViewLocal)
        val etSystemSearchIdb = findViewById<EditText>(R.id.etSystemSearchIdb)
        val btnSystemSearchIdb = findViewById<Button>(R.id.btnSystemSearchIdb)

        // --- 3. แยกตรรกะการเปิดหน้าจอ ---

        // ไปโปรไฟล์
        cvProfileSet.setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java))
        }

        // ไปหน้า SettingsActivity
        cvPlot.setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // ไปหน้าสร้าง QR Code โดยเฉพาะ
        cvCreateQR.setOnClickListener {
            startActivity(Intent(this, CreateQrCodeActivity::class.java))
        }

        // ไปหน้าจัดการบอท
        cvManageBot.setOnClickListener {
            startActivity(Intent(this, ManageBotActivity::class.java))
        }

        // --- 4. ระบบส่งข้อมูลขึ้น Cloud โดยเฉพาะ (btnSyncCloud) ---
        btnSyncCloud.setOnClickListener {
            // The clicked view's context is captured here, and the coroutine uses it for both the
            // preferences read and the empty-case toast.
            val context = it.context

            // 🔥 ยกการทำงานข้อมูลทั้งหมดไปไว้ใน Background Thread (Dispatchers.IO)
            lifecycleScope.launch(Dispatchers.IO) {
                val prefs = context.getSharedPreferences("PlantCareDB", Context.MODE_PRIVATE)

                // 1. ค้นหาข้อมูลคำตอบ AI ทั้งหมดในเครื่อง (ทำในเบื้องหลัง)
                val aiEntries = prefs.all.filterKeys { it.startsWith("AI_") }

                if (aiEntries.isEmpty()) {
                    // ระดับที่ 1: ถ้าไม่มีข้อมูลเลย (เช็คใน Background / สั่ง UI เด้งเตือนใน Main)
                    withContext(Dispatchers.Main) {
                        Toast.makeText(context, "✨ ไม่มีประวัติ AI ค้างบันทึกให้ซิงค์ครับ", Toast.LENGTH_SHORT).show()
                    }
                    return@launch // จบเพียงแค่ข้อนี้ ไม่ยอมไปต่อ!
                }

                // 2. แพ็คชุดข้อมูลดิบ (Data Payload) ทั้งหมดเพื่อเอาไปส่งต่อ
                val dataPayload = aiEntries.map { mapOf("plant" to it.key.replace("AI_", ""), "answer" to it.value.toString()) }
                // Gson turns the list into one JSON array string, such as
                // [{"plant":"Rose","answer":"..."}], which is passed to the API as a single
                // argument.
                val finalJsonPayload = com.google.gson.Gson().toJson(dataPayload)

                // กลับมาที่ Main เพื่อส่งข้อมูลผ่าน Retrofit
                withContext(Dispatchers.Main) {
                    val api = RetrofitClient.instance
                    // enqueue sends the request asynchronously, and on Android, Retrofit delivers
                    // these callbacks on the main thread, so the toasts can be shown directly. The
                    // response body is read as a generic string-to-value map.
                    api.bulkSyncAiResponses(finalJsonPayload).enqueue(object : retrofit2.Callback<Map<String, Any>> {
                        override fun onResponse(call: retrofit2.Call<Map<String, Any>>, response: retrofit2.Response<Map<String, Any>>) {
                            // Only successful HTTP responses reach this branch; other status codes
                            // show no toast. When status is not "success", the message is placed
                            // in the error text and appears as "null" if it is absent.
                            if (response.isSuccessful) {
                                if (response.body()?.get("status") == "success") {
                                    android.widget.Toast.makeText(this@SystemActivity, response.body()?.get("message") as CharSequence?, android.widget.Toast.LENGTH_LONG).show()
                                } else {
                                    android.widget.Toast.makeText(this@SystemActivity, "❌ ผิดพลาด: ${response.body()?.get("message")}", android.widget.Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                        // This runs when the request cannot reach the server or its response
                        // cannot be converted into the map.
                        override fun onFailure(call: retrofit2.Call<Map<String, Any>>, t: Throwable) {
                            android.widget.Toast.makeText(this@SystemActivity, "🌐 เครือข่ายล้มเหลว: ไม่สามารถติดต่อคลาวด์ได้", android.widget.Toast.LENGTH_LONG).show()
                        }
                    })
                }
            }
        }

        // --- 5. ระบบล้างข้อมูล ลบคำตอบ AI เฉพาะ (btnClearLocal) ---
        btnClearLocal.setOnClickListener {
            // Unlike the sync path, this read runs on the main thread.
            val prefs = getSharedPreferences("PlantCareDB", Context.MODE_PRIVATE)
            val aiEntries = prefs.all.filterKeys { it.startsWith("AI_") }

            // ระดับที่ 1: ถ้าเครื่องโล่งอยู่แล้ว
            if (aiEntries.isEmpty()) {
                Toast.makeText(this, "✨ เครื่องว่างอยู่แล้ว ไม่มีประวัติค้างบันทึกครับ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // ระดับที่ 2: เจอข้อมูลค้าง ให้เด้งหน้าต่าง Dialog ถามยืนยัน
            androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("🗑️ ยืนยันล้างข้อมูลออฟไลน์")
                .setMessage("คุณต้องการลบประวัติคำตอบ AI ทั้งหมดที่เซฟไว้ในเครื่องใช่หรือไม่?\n(ข้อมูลทั้งหมด ${aiEntries.size} รายการจะหายไปถาวรหากยังไม่ได้ซิงค์ขึ้นคลาวด์)")
                .setPositiveButton("ล้างข้อมูล") { _, _ ->
                    val editor = prefs.edit()
                    // Only keys collected when the button was tapped are removed. apply updates
                    // memory at once and writes to disk in the background.
                    for (entry in aiEntries) {
                        editor.remove(entry.key) // ลบเฉพาะคีย์ที่ขึ้นต้นด้วย AI_
                    }
                    editor.apply()
                    Toast.makeText(this, "🧹 ทำความสะอาดพื้นที่หน่วยความจำประวัติในเครื่องเรียบร้อยแล้ว", Toast.LENGTH_SHORT).show()

                    // หลังล้างเสร็จ ให้ซ่อนปุ่มซิงค์ทิ้งไปด้วยเลย
                    btnSyncCloud.visibility = android.view.View.GONE
                }
                .setNegativeButton("ยกเลิก", null) // กดยกเลิกจะปิดหน้าต่างทิ้งทันที
                .show()
        }

        // --- 7. ระบบค้นหาข้อมูลออฟไลน์ (btnSystemSearchIdb) ---
        btnSystemSearchIdb.setOnClickListener {
            // Trimming makes whitespace-only input count as empty.
            val keyword = etSystemSearchIdb.text.toString().trim()

            // 🔥 ระดับที่ 1: ถ้าช่องค้นหาว่าง ให้เตือนก่อน ไม่อนุญาตให้กดผ่าน
            if (keyword.isEmpty()) {
                Toast.makeText(this, "กรุณากรอกรหัสพรรณไม้ก่อนค้นหาครับ", Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }

            // 🔥 ระดับที่ 2: ถ้ามีข้อความค้นหา ให้เปิดหน้า OfflineViewerActivity พร้อมส่ง "SEARCH_KEYWORD" ไปด้วย
            val intent = Intent(this, OfflineViewerActivity::class.java)
            intent.putExtra("SEARCH_KEYWORD", keyword)
            startActivity(intent)
        }

        // --- 8. ระบบไปยัง (btnViewLocal) เพื่อเปิดดูประวัติคำตอบทั้งหมด ---
        btnViewLocal.setOnClickListener {
            // 🔥 ไปยัง OfflineViewerActivity เพื่อเปิดดูประวัติคำตอบทั้งหมด
            val intent = Intent(this, OfflineViewerActivity::class.java)
            // These two launches differ only in this extra. The search path always sends a
            // non-empty keyword, so an empty one comes only from this button.
            intent.putExtra("SEARCH_KEYWORD", "") // ส่งค่าว่างไป
            startActivity(intent)
        }


        // --- 9. ปุ่ม Fab btnSetAbout ไปหน้ารายละเอียดแอป ---
        val btnSetAbout = findViewById<FloatingActionButton>(R.id.btnSetAbout)
        btnSetAbout.setOnClickListener {
            // This card and the two below open their screens without any extras.
            startActivity(Intent(this, AboutAppActivity::class.java))
        }
        // --- 10. ไปยังหน้า ManageStatusActivity ---
        val cvbtnGoToManageStatus = findViewById<CardView>(R.id.cvbtnGoToManageStatus)
        cvbtnGoToManageStatus.setOnClickListener {
            val intent = Intent(this, ManageStatusActivity::class.java)
            startActivity(intent)
        }

        // --- 11. ไปยังหน้า MqttSettingsActivity (ตั้งค่า MQTT สำหรับ IoT) ---
        val cvIoTSetup = findViewById<CardView>(R.id.cvIoTSetup)
        cvIoTSetup.setOnClickListener {
            val intent = Intent(this, MqttSettingsActivity::class.java)
            startActivity(intent)
        }
    }
}

/*
 * Shows every plant recorded for one botany id, which arrives in the launching intent. onCreate
 * sets up the toolbar and an empty RecyclerView, then loads asynchronously through Retrofit. On
 * success, a PlantAdapter fills the list, the row count is shown, and tapping a row opens
 * PlantDetailActivity for that plant. Error responses and network failures are only logged, which
 * leaves the list empty.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.TextView

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.floatingactionbutton.FloatingActionButton

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PlantHistoryActivity : BaseActivity() {

    private lateinit var rvPlantList: RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_plant_history)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbPlantHistory)
        setSupportActionBar(toolbar)

        // The tint and the navigation listener below sit inside this apply block but act on
        // toolbar directly, so they run even though supportActionBar is nullable only when it is
        // non-null.
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
        // ✅ ทำให้ลูกศรย้อนกลับเป็นสีขาว
        toolbar.navigationIcon?.setTint(android.graphics.Color.WHITE)

        // กำหนดสิ่งที่จะเกิดขึ้นเมื่อกดลูกศรย้อนกลับ
        toolbar.setNavigationOnClickListener {
            finish()
        }
        }

        // ตั้งค่า RecyclerView ไว้รอ
        rvPlantList = findViewById(R.id.rvPlantList)
        // The layout manager is set before the adapter arrives. Without one, RecyclerView lays out
        // no rows at all.
        rvPlantList.layoutManager = LinearLayoutManager(this)

        // -1 marks a missing extra. In that case nothing is loaded and the list stays empty.
        val botanyId = intent.getIntExtra("BOTANY_ID", -1)
        if (botanyId != -1) {
            loadPlantHistory(botanyId)
        } else {
            Log.e("HISTORY_ERROR", "ไม่พบรหัสพรรณไม้")
        }

        // ✅ ปุ่มกลับหน้าแรก
        findViewById<FloatingActionButton>(R.id.btnHomePHis).setOnClickListener {
            // Opens MainActivity and closes this screen so it is not left on the back stack.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }
    }
    private fun loadPlantHistory(idb: Int) {
        val phpClient = RetrofitClient.getInstance()
        // enqueue returns at once. Retrofit on Android delivers these callbacks on the main
        // thread, which is why they can touch views directly.
        phpClient.getPlantsByBotany(idb).enqueue(object : Callback<List<Plant>> {
            override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                if (response.isSuccessful) {
                    // A successful response with no body is treated as an empty list, so the count
                    // reads 0.
                    val plants = response.body() ?: emptyList()

                    val adapter = PlantAdapter(plants) { selectedPlant ->
                        // เปิด PlantDetailActivity พร้อมข้อมูลต้นไม้ที่เลือก
                        val intent = Intent(this@PlantHistoryActivity, PlantDetailActivity::class.java)
                        intent.putExtra("PLANT_DATA", selectedPlant)
                        intent.putExtra("IDP", selectedPlant.idp)
                        startActivity(intent)
                    }

                    rvPlantList.adapter = adapter
                    // This equals plants.size. For example, 3 plants give "3".
                    val count = adapter.itemCount
                    findViewById<TextView>(R.id.tvRowCount).text = "พบข้อมูลทั้งหมด : $count รายการ\nแตะที่รายชื่อเพื่อแสดงสถานะปัจจุบัน"
                } else {
                    // A non-2xx code leaves the list empty and the count text unchanged.
                    Log.e("API_ERROR", "Response code: ${response.code()}")
                }
            }

            override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                Log.e("API_ERROR", t.message ?: "Unknown error")
            }
        })
    }
}

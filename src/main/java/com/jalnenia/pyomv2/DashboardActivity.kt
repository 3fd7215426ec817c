/*
 * Shows a dashboard with a back-enabled toolbar, a list of harvest records and three counters of
 * plants by growth status. onCreate sets up the window and views, then starts two independent
 * Retrofit requests whose callbacks fill the screen in whatever order they return. The harvest
 * reply becomes the RecyclerView's adapter, while the plant reply sets the toolbar subtitle total
 * and feeds updateSummary. Failures surface only as short toasts.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DashboardActivity : BaseActivity() {
    private lateinit var rvHarvest: RecyclerView
    private var adapter: InventoryAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        enableEdgeToEdge() // ทำหน้าจอให้เป็น Edge-to-Edge
        // Bars hidden this way reappear briefly after a swipe from the screen edge and then hide
        // again, so the navigation bar stays out of sight without becoming unreachable.
        WindowCompat.getInsetsController(window, window.decorView).apply {
            systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            hide(WindowInsetsCompat.Type.navigationBars()) // ซ่อน Navigation Bar หรือ Gesture Bar
        }

        // The layout has to be set before setupWindowInsets and every findViewById below, because
        // those look up views inside it.
        setContentView(R.layout.activity_dashboard)
        setupWindowInsets()

        // --- ต่อ --- ตั้งค่า Toolbar (แถบหัว) และปุ่มย้อนกลับ (Back Button)
        val toolbar: Toolbar = findViewById(R.id.toolbarDashboard)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            // The safe call skips tinting when the toolbar has no navigation icon, and the back
            // arrow simply finishes this activity.
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() } // เมื่อกดปุ่มย้อนกลับ ให้ปิดหน้านี้
        }

        // --- ปิดท้าย ---
        rvHarvest = findViewById(R.id.rvHarvest)
        // The list gets its layout manager now but gets its adapter only when the harvest request
        // succeeds, so it stays empty until then.
        rvHarvest.layoutManager = LinearLayoutManager(this)

        // Both loads are asynchronous, and neither waits for the other.
        loadDashboardData()
        loadInventoryData()
    }

    fun loadInventoryData() {
        val apiService = RetrofitClient.getInstance()
        apiService.getAllPlants().enqueue(object : Callback<List<Plant>> {
            override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                // A non-2xx reply is dropped here without any message, so the subtitle and
                // counters keep whatever they showed before.
                if (response.isSuccessful) {
                    // A successful reply with no body counts as an empty list, giving a total of 0
                    // ต้น and all counters 0.
                    val plantList = response.body() ?: emptyList()
                    adapter = InventoryAdapter(plantList)
                    
                    // อัปเดตทั้งหน้าปัดสถิติ (Summary) และ ตัวเลขในแถบ Toolbar (Subtitle)
                    supportActionBar?.subtitle = "รวมทั้งหมด ${plantList.size} ต้น"
                    updateSummary(plantList)
                }
            }
            override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                Toast.makeText(this@DashboardActivity, "ผิดพลาด: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // --- อัปเดตสถิติบนหน้าปัด ---
    private fun updateSummary(plants: List<Plant>) {
        val tvHarvest = findViewById<TextView>(R.id.tvSummaryHarvest)
        val tvFlowering = findViewById<TextView>(R.id.tvSummaryFlowering)
        val tvGrowing = findViewById<TextView>(R.id.tvSummaryGrowing)

        // Only an exact match with one of the three status strings is counted, so any other status
        // falls into no counter and the three counts can add up to less than the subtitle total.
        // For example, statuses harvest, harvest, growing give 2, 0 and 1.
        val harvestCount = plants.count { it.status == "เก็บเกี่ยวผลผลิต" }
        val floweringCount = plants.count { it.status == "ออกดอก/ติดผล" }
        val growingCount = plants.count { it.status == "กำลังเจริญเติบโต" }

        tvHarvest.text = harvestCount.toString()
        tvFlowering.text = floweringCount.toString()
        tvGrowing.text = growingCount.toString()
    }

    private fun loadDashboardData() {
        val apiService = RetrofitClient.getInstance()
        apiService.getHarvestData().enqueue(object : Callback<List<HarvestModel>> {
            override fun onResponse(call: Call<List<HarvestModel>>, response: Response<List<HarvestModel>>) {
                if (response.isSuccessful) {
                    val harvestList = response.body() ?: emptyList()
                    // Each successful reply builds a new HarvestAdapter that replaces any earlier
                    // one.
                    rvHarvest.adapter = HarvestAdapter(harvestList)
                } else {
                    // Unlike the inventory request, a non-2xx reply here shows the error body
                    // text, and a missing error body is printed as "null" by the string
                    // concatenation.
                    Toast.makeText(this@DashboardActivity, "Server Error: " + response.errorBody()?.string(), Toast.LENGTH_SHORT).show()
                }
            }
            override fun onFailure(call: Call<List<HarvestModel>>, t: Throwable) {
                Toast.makeText(this@DashboardActivity, "Failure: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

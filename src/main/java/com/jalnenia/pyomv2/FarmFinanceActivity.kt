/*
 * Shows a farm finance summary: a total monthly cost and a table with one row per zone. The data
 * is fetched once through RetrofitClient when the screen is created. onCreate hides the navigation
 * bar, sets up the toolbar, then calls loadFarmFinanceData, whose callback fills the views it
 * looked up before sending the request.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FarmFinanceActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val windowInsetsController  = WindowCompat.getInsetsController(window, window.decorView)
        windowInsetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // The navigation bar stays hidden until the user swipes from the screen edge, and then it
        // reappears only briefly.
        windowInsetsController.hide(WindowInsetsCompat.Type.navigationBars())

        setContentView(R.layout.activity_farm_finance)
        setupWindowInsets()

        // 1. ตั้งค่า Toolbar
        val toolbar = findViewById<Toolbar>(R.id.toolbarFinance)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "งบดุลบัญชีของสวน"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        loadFarmFinanceData()
    }

    private fun loadFarmFinanceData() {
        val tvTotal = findViewById<TextView>(R.id.tvTotalMonthlyCost)
        val tlZone = findViewById<TableLayout>(R.id.tlZoneFinance)

        val call = RetrofitClient.getInstance().getFarmFinanceSummary()
        call.enqueue(object : Callback<ApiService.FinanceSummary> {
            override fun onResponse(call: Call<ApiService.FinanceSummary>, response: Response<ApiService.FinanceSummary>) {
                // An unsuccessful response or a null body leaves the total and the table
                // unchanged, and no message is shown.
                if (response.isSuccessful) {
                    val data = response.body()
                    if (data != null) {
                        // "%,.2f" groups thousands and keeps two decimals, so 12345.6 prints as "฿
                        // 12,345.60" when the default locale is English.
                        tvTotal.text = String.format("฿ %,.2f", data.total_monthly_cost)

                        var rowIndex = 0
                        // Rows are added after any the table already holds; this load runs only
                        // from onCreate.
                        data.zone_costs.forEach { item ->
                            val row = TableRow(this@FarmFinanceActivity)
                            // Even indexes get white and odd ones light grey, so row 0 is white,
                            // row 1 grey and row 2 white.
                            val rowBgColor = if (rowIndex % 2 == 0) Color.WHITE else Color.parseColor("#F5F5F5")
                            row.setBackgroundColor(rowBgColor)
                            // setPadding takes pixels, so these paddings do not scale with screen
                            // density, while the textSize set below is in sp.
                            val rowPadding = 6
                            row.setPadding(0, rowPadding, 0, rowPadding)

                            val cellTextSize = 14f
                            val cellPadding = 12

                            // 1. ชื่อโซน (ชิดซ้าย)
                            val tvZone = TextView(this@FarmFinanceActivity).apply {
                                // A zone with a null name gets a fixed fallback label instead of
                                // an empty cell.
                                text = item.zones ?: "ไม่ระบุโซน"
                                setTextColor(Color.parseColor("#37474F"))
                                setPadding(cellPadding, cellPadding, cellPadding, cellPadding)
                                textSize = cellTextSize
                            }

                            // 2. ราคารวม (ชิดขวา)
                            val tvCost = TextView(this@FarmFinanceActivity).apply {
                                text = String.format("฿ %,.2f", item.total_cost)
                                setTextColor(Color.parseColor("#2E7D32"))
                                setPadding(cellPadding, cellPadding, cellPadding, cellPadding)
                                textSize = cellTextSize
                                // Aligns the amount to the end of its cell, which is the right
                                // side in left-to-right layouts.
                                gravity = Gravity.END
                                setTypeface(null, Typeface.BOLD)
                            }

                            row.addView(tvZone)
                            row.addView(tvCost)
                            tlZone.addView(row)

                            rowIndex++ // ขยับไปบรรทัดถัดไป เพื่อสลับสีแถว
                        }
                    }
                }
            }

            override fun onFailure(call: Call<ApiService.FinanceSummary>, t: Throwable) {
                // Only transport failures, such as no connection, reach this method; HTTP error
                // codes go to onResponse instead.
                Toast.makeText(this@FarmFinanceActivity, "🌐 ดึงสถิติล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

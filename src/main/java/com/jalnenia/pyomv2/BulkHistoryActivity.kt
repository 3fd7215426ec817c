/*
 * Fetches all group care records once, in onCreate, and shows them in a vertical list with a row
 * count and a plant total below it. The toolbar's back arrow only closes the screen. Nothing
 * reloads the list later, so the data is refreshed only when the screen is created again.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Lists the group (bulk) care records; BulkHistoryAdapter recreates this screen after a group edit
 * or delete, which loads the list again.
 */
class BulkHistoryActivity : BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bulk_history)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbBulkHistry)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "ประวัติกิจกรรมแบบกลุ่ม"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        val rv = findViewById<RecyclerView>(R.id.rvBulkHistory)
        rv.layoutManager = LinearLayoutManager(this)
        val tvRowCount = findViewById<TextView>(R.id.tvRowCountH)
        val tvSum = findViewById<TextView>(R.id.tvSumH)

        RetrofitClient.getInstance().getBulkHistory().enqueue(object : Callback<List<BulkHistory>> {
            override fun onResponse(call: Call<List<BulkHistory>>, response: Response<List<BulkHistory>>) {
                // A non-2xx reply changes nothing: the list stays empty and both summary texts
                // keep their layout values. Only a transport failure shows a toast.
                if (response.isSuccessful) {
                    val list = response.body() ?: emptyList()
                    rv.adapter = BulkHistoryAdapter(list)
                    tvRowCount.text = "ทั้งหมด ${list.size} รายการ"
                    // Sums total_plants over all records, so records of 10, 5 and 0 plants give a
                    // total of 15. An empty or null body gives 0 records and 0 plants.
                    tvSum.text = "รวม ${list.sumOf { it.total_plants }} ต้น"
                }
            }
            override fun onFailure(call: Call<List<BulkHistory>>, t: Throwable) {
                Toast.makeText(this@BulkHistoryActivity, "โหลดข้อมูลล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

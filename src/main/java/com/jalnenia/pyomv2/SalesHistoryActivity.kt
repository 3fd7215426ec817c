/*
 * Shows the harvest sales fetched from the server and fetches them again when the edit screen
 * reports a change. onCreate sets up the toolbar, a usage hint and the RecyclerView, then calls
 * loadSalesHistory. That method fetches the list asynchronously and installs a new
 * SalesHistoryAdapter holding the result. The adapter receives editSaleLauncher so a tap on a row
 * can open the edit screen; when that screen finishes with RESULT_OK and a true "refresh" extra,
 * the list is fetched again.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesHistoryActivity : BaseActivity() {
    private var rv: RecyclerView? = null
    /**
     * Registered as a field initializer so registration happens before the activity starts, as the
     * Activity Result API requires; the adapter launches the edit screen through it.
     */
    private val editSaleLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        if (result.resultCode == RESULT_OK) {
            val data = result.data
            // A null result intent or a missing extra both count as false, so only an explicit
            // true triggers a reload.
            if (data?.getBooleanExtra("refresh", false) == true) {
                loadSalesHistory()
            }
        }
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_sales_history)
        setupWindowInsets()

        val toolbar: Toolbar = findViewById(R.id.tbSalesHistory)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }
        val tvNote: TextView = findViewById(R.id.tvNoteSalesHistory)
        // The hint tells the user that a light tap edits a sale and a long press deletes it,
        // matching the two listeners the adapter sets.
        tvNote.text = "คำแนะนำ: แตะที่รายการขายเบาๆ เพื่อแก้ไขข้อมูล " +
                "แตะแช่ไว้เพื่อลบรายการขายผลผลิตนั้นๆ"

        val recyclerView: RecyclerView = findViewById(R.id.rvSalesHistory)
        val layoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = layoutManager
        recyclerView.addItemDecoration(DividerItemDecoration(recyclerView.context, layoutManager.orientation))
        // Kept in a field so loadSalesHistory can swap the adapter from its asynchronous callback.
        rv = recyclerView

        loadSalesHistory()
    }

    private fun loadSalesHistory() {
        RetrofitClient.getInstance().getSalesHistory().enqueue(object : Callback<List<SalesHistory>> {
            override fun onResponse(call: Call<List<SalesHistory>>, response: Response<List<SalesHistory>>) {
                if (response.isSuccessful) {
                    // A successful response with no body becomes an empty list instead of a null
                    // adapter.
                    val sales = response.body() ?: emptyList()
                    // Each load builds a fresh adapter instead of updating the old one; a
                    // non-successful HTTP status leaves the current list in place and shows no
                    // message.
                    rv?.adapter = SalesHistoryAdapter(sales, editSaleLauncher)
                }
            }
            override fun onFailure(call: Call<List<SalesHistory>>, t: Throwable) {
                // Only transport-level failures reach here, not HTTP error statuses.
                Toast.makeText(this@SalesHistoryActivity, "โหลดข้อมูลประวัติการขายไม่สำเร็จ", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

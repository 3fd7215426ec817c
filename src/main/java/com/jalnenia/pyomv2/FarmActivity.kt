/*
 * Shows the plant list fetched from a server in a RecyclerView, with a text search, a type menu,
 * two buttons that jump to either end, and a count line under the toolbar. onCreate builds the
 * views and a Retrofit client for BotanyApi. loadBotanyData then fetches the list asynchronously
 * and, on success, creates the BotanyAdapter once and gives it each new list. Search and menu
 * input all go through performFilter, which passes a query or type to the adapter and rewrites the
 * count.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET

class FarmActivity : BaseActivity() {
    private lateinit var botanyApi: BotanyApi
    /**
     * Stays null until the first successful response; the scroll buttons and performFilter check
     * for null and do nothing until then.
     */
    private var adapter: BotanyAdapter? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var tvResultCount: TextView
    private lateinit var fabGoToTop: FloatingActionButton
    private lateinit var fabGoToBottom: FloatingActionButton

    // ตัวแปรสำหรับรับค่าจากหน้า AddActivity เพื่อทำการ Refresh ข้อมูลอัตโนมัติ
    private val startAddActivity = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == RESULT_OK) {
            loadBotanyData()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // --- เปิดใช้งาน Edge-to-Edge ---
        enableEdgeToEdge()
        setContentView(R.layout.activity_farm)
        setupWindowInsets() // ตั้งค่าระยะหลบแถบระบบ
        // ตั้งค่า Toolbar ให้เป็น ActionBar ของระบบ
        val toolbar = findViewById<Toolbar>(R.id.toolbarFarm)
        setSupportActionBar(toolbar)
        // เพิ่มปุ่ม Back (ลูกศร <) ลงใน Toolbar
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // ปิดหน้าจอเมื่อกดปุ่ม Back
        toolbar.setNavigationOnClickListener { finish() }

        tvResultCount = findViewById(R.id.tvResultCount)
        fabGoToTop = findViewById(R.id.fabGoToTop)
        fabGoToBottom = findViewById(R.id.fabGoToBottom)
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)

        // ตั้งค่าการเชื่อมต่อ Retrofit (สวมแว่น BotanyApi)
        val retrofit = Retrofit.Builder()
            .baseUrl("${RetrofitClient.SERVER_ROOT}pyomapp/")
            .addConverterFactory(GsonConverterFactory.create())
            .build()
        // Must be assigned before the first loadBotanyData call below, because reading an unset
        // lateinit property throws. The base URL ends in a slash, so "get_botany.php" resolves
        // under the pyomapp path.
        botanyApi = retrofit.create(BotanyApi::class.java)

        loadBotanyData() // เริ่มดึงข้อมูลครั้งแรก

        // 1. ปุ่มเลื่อนไปท้ายสุด (ลูกศรลง)
        fabGoToBottom.setOnClickListener {
            // With no adapter yet the count is 0 and the tap is ignored; with 10 items it scrolls
            // smoothly to position 9, the last index.
            val itemCount = adapter?.itemCount ?: 0
            if (itemCount > 0) {
                recyclerView.smoothScrollToPosition(itemCount - 1)
            }
        }

        // 2. ปุ่มเลื่อนกลับไปบนสุด (ลูกศรขึ้น)
        fabGoToTop.setOnClickListener {
            val itemCount = adapter?.itemCount ?: 0
            if (itemCount > 0) {
                recyclerView.smoothScrollToPosition(0)
            }
        }

        // ขยับปุ่มเมื่อเลื่อนจอ
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // --- เงื่อนไขการโชว์/ซ่อนปุ่ม ---
                // 1. ปุ่ม Top: เด้งขึ้นมาเมื่อเลื่อนจอลงไปเกิน 500 Pixel
                if (recyclerView.computeVerticalScrollOffset() > 500) {
                    fabGoToTop.show()
                } else {
                    fabGoToTop.hide()
                }
                // 2. ปุ่ม Bottom: เด้งขึ้นมาทันทีที่มีการ "เลื่อนจอ" (dy > 0 แปลว่าสกอร์ลง)
                if (dy > 0) {
                    fabGoToBottom.show()
                } else {
                    fabGoToBottom.hide()
                }
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Runs after onCreate on the first start and again each time the screen returns to the
        // front, so the list is fetched again on every return.
        loadBotanyData()
    }

    // ฟังก์ชันดึงข้อมูลพืชสวนจาก API
    private fun loadBotanyData() {
        // enqueue runs the request off the main thread, and Retrofit on Android delivers these
        // callbacks on the main thread, so they can touch views directly.
        botanyApi.getAllBotany().enqueue(object : Callback<List<Botany>> {
            override fun onResponse(call: Call<List<Botany>>, response: Response<List<Botany>>) {
                // A non-2xx response does nothing here, so the previous list stays on screen and
                // no message is shown.
                if (response.isSuccessful) {
                    // --- ขั้นที่ 1: สร้าง Adapter ใหม่ด้วยข้อมูลเริ่มต้น ---
                    // ดึงข้อมูลมาใส่ตั้งแต่ต้นเลย เพื่อให้ฟังก์ชัน Filter จาก SearchView ทำงานได้
                    val freshList = response.body() ?: emptyList()
                    // The first load makes the adapter; later loads reuse it, so updateList below
                    // keeps the user's search and type filter.
                    val newAdapter = adapter ?: BotanyAdapter(freshList)
                    // --- ขั้นที่ 2: ผูก layout ---
                    adapter = newAdapter
                    recyclerView.adapter = newAdapter
                    // --- ขั้นที่ 3: ยัดข้อมูลพืชลงไปใน Adapter ---
                    // 📥 ยัดข้อมูลพืชลงไปในอะแดปเตอร์
                    newAdapter.updateList(freshList)
                    // With no arguments, no new query or type is applied; this only refreshes
                    // the count line for the new list.
                    performFilter() // สั่งค้นหาซ้ำเพื่อเช็ค List ปัจจุบัน
                }
            }
            override fun onFailure(call: Call<List<Botany>>, t: Throwable) {
                Log.e("API_ERROR", t.message.toString())
                Toast.makeText(this@FarmActivity, "Error: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // ปรับปรุงให้ค้นหาและกรองข้อมูลได้ทั้งคู่พร้อมกัน
    private fun performFilter(query: String? = null, type: String? = null) {
        // Returns before updating the count while no adapter exists, and the query or type passed
        // in is not kept for later.
        val adapter = adapter ?: return
        // ถ้ามีการส่ง query มา ให้ทำการ filter query ก่อน
        query?.let { adapter.filter(it) }
        // ถ้ามีการส่ง type มา ให้ทำการ filter type
        type?.let { adapter.filter(type = it) }
        // อัปเดตจำนวนรายการ (ข้อความใต้ Toolbar)
        val count = adapter.getCurrentCount()
        tvResultCount.text = "พบข้อมูลทั้งหมด: $count รายการ"
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // ผูกไฟล์ XML เมนูเข้ากับ Toolbar
        menuInflater.inflate(R.menu.botany_menu, menu)

        // ตั้งค่าการค้นหา (Search Actions)
        val searchItem = menu?.findItem(R.id.menu_search)
        // The safe cast leaves searchView null if the item has no SearchView, and the listener
        // setup below is then skipped.
        val searchView = searchItem?.actionView as? SearchView
        searchView?.queryHint = "ค้นหาชื่อ..."

        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextSubmit(query: String?): Boolean {
                // A null query is turned into an empty string because performFilter skips a null
                // query entirely; an empty one still reaches adapter.filter.
                performFilter(query ?: "")
                return true
            }
            override fun onQueryTextChange(newText: String?): Boolean {
                performFilter(newText ?: "")
                return true
            }
        })
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            // Each type item passes a fixed string, either "ALL" or "0" to "5", which only the
            // adapter's filter interprets. Returning true marks the tap as handled.
            R.id.type_all -> { performFilter(type = "ALL"); true }
            R.id.type_0 -> { performFilter(type = "0"); true }
            R.id.type_1 -> { performFilter(type = "1"); true }
            R.id.type_2 -> { performFilter(type = "2"); true }
            R.id.type_3 -> { performFilter(type = "3"); true }
            R.id.type_4 -> { performFilter(type = "4"); true }
            R.id.type_5 -> { performFilter(type = "5"); true }

            // กดปุ่มเพิ่มพืช -> เปิดหน้า AddActivity
            R.id.menu_AddBotany -> {
                val intent = Intent(this, AddActivity::class.java)
                // The launcher reloads the list only when AddActivity finishes with RESULT_OK;
                // onResume also reloads when this screen comes back.
                startAddActivity.launch(intent) // ใช้ launcher ใหม่
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Retrofit builds the implementation of this interface at runtime. getAllBotany sends a GET to
     * get_botany.php relative to the base URL, and Gson turns the JSON body into a list of Botany.
     */
    interface BotanyApi {
        @GET("get_botany.php")
        fun getAllBotany(): Call<List<Botany>>
    }
}

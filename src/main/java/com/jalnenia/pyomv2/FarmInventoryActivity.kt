/*
 * Shows the farm's plants in a searchable list and opens a plant's detail screen from a scanned QR
 * code. Each onResume calls loadInventoryData, which fetches every plant asynchronously and then
 * replaces the adapter and the count text. The search listener filters only once that adapter
 * exists. Both the floating scan button and the ScanInventory menu item launch the same
 * barcodeLauncher, which turns the scanned text into an Int sent under "IDP".
 */
package com.jalnenia.pyomv2

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.journeyapps.barcodescanner.ScanContract
import com.journeyapps.barcodescanner.ScanOptions
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class FarmInventoryActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var adapter: InventoryAdapter
    /**
     * Registered as a property initializer so the launcher exists before the activity starts,
     * which registerForActivityResult requires. A result with null contents, as from a cancelled
     * scan, is ignored.
     */
    private val barcodeLauncher : ActivityResultLauncher<ScanOptions> = registerForActivityResult(ScanContract()) { result ->
        if (result.contents != null) {
                // 1. ทำความสะอาดค่า QR Code (ตัดช่องว่างหน้า-หลัง)
                val rawData = result.contents.toString().trim()

                // 2. ดัก URL: ถ้า QR Code เป็น URL (เช่น .../?idp=21) ให้คัดเอาเฉพาะตัวเลขหลัง idp=
                val extractedIdpString = if (rawData.contains("idp=")) {
                    // Everything after the first "idp=" is kept, so "...?idp=21" gives "21", while
                    // "idp=21&x=1" gives "21&x=1", which fails the Int parse and shows the error
                    // toast.
                    rawData.substringAfter("idp=").trim()
                } else {
                    // A code holding only digits, such as "21", passes through unchanged.
                    rawData
                }

                // 3. แปลงเป็น Int ด้วย toIntOrNull เพื่อป้องกัน App เด้ง
                val finalIdp = extractedIdpString.toIntOrNull()

                // Null here covers non-numeric text, an empty string and numbers outside the Int
                // range.
                if (finalIdp != null) {
                    // 4. ไปหน้ารายละเอียดของต้นไม้
                    val intent = android.content.Intent(this, PlantDetailActivity::class.java)
                    intent.putExtra("IDP", finalIdp)
                    startActivity(intent)
                } else {
                    Toast.makeText(this, "❌ รูปแบบ QR Code ของสวนไม่ถูกต้องครับ", Toast.LENGTH_SHORT).show()
                }
            }
        }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_farm_inventory)

        setupWindowInsets()

        val toolbar = findViewById<MaterialToolbar>(R.id.toolbarInventory)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The navigation icon simply finishes this activity.
        toolbar.setNavigationOnClickListener { finish() }

        recyclerView = findViewById(R.id.rvInventory)
        val btnScan = findViewById<FloatingActionButton>(R.id.btnScanInventory)

        btnScan.setOnClickListener {
            val options = ScanOptions().apply {
                setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                setPrompt("สแกน QR Code ที่ติดอยู่ที่ต้นไม้")
                setBeepEnabled(true)
                setOrientationLocked(false)
            }
            // ส่งเข้า barcodeLauncher
            barcodeLauncher.launch(options)
        }

        val searchView = findViewById<SearchView>(R.id.searchViewInventory)
        // --- จัดการ SearchView ---
        searchView.isIconified = false
        // Opens the query field at start; the posted clearFocus below runs after layout and takes
        // back the focus this gives.
        searchView.onActionViewExpanded()

// จัดการปุ่ม Clear ด้านในสุดของ SearchView
        val closeButton = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        // Null when the appcompat close-button id is not found in this SearchView, in which case
        // the restyling is skipped.
        if (closeButton != null) {
            closeButton.isEnabled = true
            // ใช้ไอคอนกากบาทมาตรฐาน
            closeButton.setImageDrawable(closeButton.resources.getDrawable(android.R.drawable.ic_menu_close_clear_cancel))
            // ใส่สีเขียว
            closeButton.setColorFilter(android.graphics.Color.parseColor("#2E7D32"))
            closeButton.visibility = android.view.View.VISIBLE
        }
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Text typed before the first successful load is dropped because no adapter exists
                // yet; null text is passed as "".
                if(::adapter.isInitialized) adapter.filter(newText ?: "");
                return true
            }
            // Returning false leaves submit to SearchView's default handling, since filtering
            // already happens on every change.
            override fun onQueryTextSubmit(query: String?) = false
        })
        searchView.post {
            searchView.clearFocus()
        }

        val btnDown = findViewById<FloatingActionButton>(R.id.btnScrollToBotom)
        btnDown.setOnClickListener {
            // With no adapter yet, or an empty list, the count is 0 and nothing scrolls.
            val itemCount = recyclerView.adapter?.itemCount ?: 0
            if (itemCount > 0) {
                // สั่งให้เลื่อนไปยังรายการแรกสุด (ตำแหน่ง 0)
                recyclerView.smoothScrollToPosition(0)
            }
        }
        val btnUp = findViewById<FloatingActionButton>(R.id.btnScrollToTop)
        btnUp.setOnClickListener {
            // With 5 items this gives 4 and jumps there without animation; an empty or missing
            // list gives -1 and is skipped.
            val lastIdx = (recyclerView.adapter?.itemCount ?: 0) - 1
            if (lastIdx >= 0) recyclerView.scrollToPosition(lastIdx)
        }
    }

    /**
     * Runs on every onResume, so returning from another screen reloads the whole list.
     */
    fun loadInventoryData() {
        // ดึงข้อมูลต้นไม้ทั้งหมดจาก API
        val api = RetrofitClient.getInstance()
        api.getAllPlants().enqueue(object : Callback<List<Plant>> {
            override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                // A non-successful HTTP response leaves the list and count as they were and shows
                // no message.
                if (response.isSuccessful) {
                    // A null body on success is treated as an empty list, so the count reads 0.
                    val allPlants = response.body() ?: emptyList()

                    // สร้าง Adapter ใหม่
                    adapter = InventoryAdapter(allPlants)
                    recyclerView.adapter = adapter
                    findViewById<TextView>(R.id.tvTotalPlant).text = "พบจำนวน "+allPlants.size.toString()+" รายการ"+ " \n แตะที่รายชื่อแสดงสถานะปัจจุบัน"
                }

            }

            // Network or conversion failures only show a toast, and the current list stays on
            // screen.
            override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                Toast.makeText(
                    this@FarmInventoryActivity,
                    "ผิดพลาด: ${t.message}",
                    Toast.LENGTH_SHORT
                ).show()
            }
        })
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.plant_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.Bluk_Action -> {
                startActivity(android.content.Intent(this, BulkActionActivity::class.java))
                return true
            }

            R.id.History_Action -> {
                startActivity(android.content.Intent(this, BulkHistoryActivity::class.java))
                return true
            }

            // Uses the same scan options as the floating scan button.
            R.id.ScanInventory -> {
                val options = ScanOptions().apply {
                    setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                    setPrompt("สแกน QR Code ที่ติดอยู่ที่ต้นไม้")
                    setBeepEnabled(true)
                    setOrientationLocked(false)
                }
                barcodeLauncher.launch(options)
                return true
            }

            R.id.Home_Action -> {
                startActivity(android.content.Intent(this, MainActivity::class.java))
                // Finishing here keeps this screen from staying under MainActivity.
                finish()
                return true
            }

        }
        // Unhandled ids, including the up button, fall through to the default handling.
        return super.onOptionsItemSelected(item)
    }

    override fun onResume() { super.onResume(); loadInventoryData() }
}

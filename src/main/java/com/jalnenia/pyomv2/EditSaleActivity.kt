/*
 * Edits one harvest sale. onCreate fills the form from the launching Intent's extras,
 * loadFarmLocations fills the zone and plot spinners from the server in the background, and
 * updateDataToServer validates the form and posts it. The spinners may still be empty when the
 * user acts, so both the plant preview and the update fall back to the zone and plot names from
 * the Intent. selectedDateStr is shared between the date picker, which rewrites it, and the update
 * call, which sends it. A successful update returns RESULT_OK with a refresh flag and closes the
 * screen.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Calendar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class EditSaleActivity : BaseActivity() {

    private lateinit var spZoneName: Spinner
    private lateinit var spPlotName: Spinner
    private lateinit var etCropType: EditText
    private lateinit var etEditWeight: EditText
    private lateinit var etEditPricePerKg: EditText
    private lateinit var etEditBuyerName: EditText
    private lateinit var btnUpdateSale: Button
    private lateinit var etEditSaleDate: EditText

    /**
     * Id of the sale being edited, read from SALE_ID in onCreate. It stays 0 when the extra is
     * missing and is sent unchanged to updateHarvestSale.
     */
    private var saleId: Int = 0
    /**
     * Sale date as year-month-day with a zero-padded month and day. It starts as the SALE_DATE
     * extra, or empty if that is absent, and it is the value updateDataToServer sends rather than
     * the EditText text.
     */
    private var selectedDateStr: String = ""

    lateinit var rvPreview: RecyclerView
    lateinit var tvCount: TextView
    lateinit var btnCheckZ: ImageButton

    private lateinit var tvEditLocationInfo: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_edit_sale)
        setupWindowInsets()


        val toolbar = findViewById<Toolbar>(R.id.tbEditSale)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }

        // เชื่อมต่อ View
        rvPreview = findViewById(R.id.rvPreviewEdit)
        tvEditLocationInfo = findViewById(R.id.tvEditLocationInfo)
        spZoneName = findViewById(R.id.spZoneSE)
        spPlotName = findViewById(R.id.spPlotSE)
        etCropType = findViewById(R.id.etCropTypeE)
        etEditWeight = findViewById(R.id.etEditWeight)
        etEditPricePerKg = findViewById(R.id.etEditPricePerKg)
        etEditBuyerName = findViewById(R.id.etEditBuyerName)
        btnUpdateSale = findViewById(R.id.btnUpdateSale)
        etEditSaleDate = findViewById(R.id.etEditSaleDate)

        // เชื่อมต่อปุ่มเช็คสถานะ
        tvCount = findViewById(R.id.tvCountSE)
        btnCheckZ = findViewById(R.id.btnCheckZEdit)
        // The preview list starts hidden, and btnCheckZ uses this visibility as its open or closed
        // state.
        rvPreview.visibility = View.GONE

        // The request finishes later, so until it does the spinners have no adapter and
        // selectedItem is null.
        loadFarmLocations()

        // 1. ดึงวันที่ จาก Intent และ ตั้งค่าเริ่มต้น ให้ etEditSaleDate
        selectedDateStr = intent.getStringExtra("SALE_DATE") ?: ""
        etEditSaleDate.setText(selectedDateStr)

        // 2. ตั้งค่า Calendar เริ่มต้น ให้ ตรงกับวันที่เดิมของ selectedDateStr
        val calendar = Calendar.getInstance()
        // SALE_DATE is split on '-' into year, month and day, so a month part of "03" becomes
        // Calendar month index 2. If the split or parse fails, for example because a part is
        // missing, the calendar stays on today.
        if (selectedDateStr.isNotEmpty()) {
            try {
                val parts = selectedDateStr.split("-")
                calendar.set(parts[0].toInt(), parts[1].toInt() - 1, parts[2].toInt())
            } catch (e: Exception) {
                // ไม่ต้องทำอะไร ให้ใช้วันที่ปัจจุบันถ้าแยกวันที่ไม่ได้
            }
        }

        // 3. สร้าง DatePickerDialog เมื่อคลิกที่ etEditSaleDate
        etEditSaleDate.setOnClickListener {
            // The picker opens on the date held in calendar, which is set only once above, so
            // every tap starts from the stored sale date or from today.
            DatePickerDialog(
                this,
                { _, year, month, dayOfMonth ->
                    // เดือนใน Java เริ่มจาก 0 ต้อง +1
                    selectedDateStr = String.format("%d-%02d-%02d", year, month + 1, dayOfMonth)
                    etEditSaleDate.setText(selectedDateStr) // อัปเดตค่าใน EditText
                },
                calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH)
            ).show()
        }

        // 1. รับข้อมูลจาก Intent
        saleId = intent.getIntExtra("SALE_ID", 0)
        // Missing string extras become empty strings and missing numbers become 0.0, so the form
        // fields never receive null.
        val zName = intent.getStringExtra("ZONE_NAME") ?: ""
        val pName = intent.getStringExtra("PLOT_NAME") ?: ""
        val cType = intent.getStringExtra("CROP_TYPE") ?: ""
        val weight = intent.getDoubleExtra("WEIGHT", 0.0)
        val price = intent.getDoubleExtra("PRICE", 0.0)
        val buyer = intent.getStringExtra("BUYER_NAME") ?: ""

        // 2. แสดงตำแหน่งสวน
        tvEditLocationInfo.text = "📍 : ${zName} (${pName})"

        // 3. เชื่อมไปยังช่องกรอกข้อมูล
        etCropType.setText(cType)
        // Double.toString shows whole numbers with a trailing ".0", for example 12.0, and
        // updateDataToServer parses that text back unchanged.
        etEditWeight.setText(weight.toString())
        etEditPricePerKg.setText(price.toString())
        etEditBuyerName.setText(buyer)

        btnUpdateSale.setOnClickListener {
            updateDataToServer()
        }

        btnCheckZ.setOnClickListener {
            // A visible list means it is open, so this tap closes it and restores the header text
            // and icon without making any request.
            if (rvPreview.visibility == View.VISIBLE) {
                rvPreview.visibility = View.GONE
                tvCount.text = " 🔍 ตรวจสอบรายชื่อต้นไม้"
                btnCheckZ.setImageResource(android.R.drawable.ic_menu_more)
            } else {
                // This uses the current spinner choices; until the locations have loaded, the zone
                // and plot passed in the intent.
                val z = (spZoneName.selectedItem ?: zName).toString()
                val p = (spPlotName.selectedItem ?: pName).toString()

                // A new request is made every time the list is opened. The list appears only on a
                // successful response, and an unsuccessful status leaves the screen unchanged with
                // no message.
                RetrofitClient.getInstance().getBulkPreview(z, p).enqueue(object : Callback<List<Plant>> {
                    override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                        if (response.isSuccessful) {
                            val list = response.body() ?: emptyList()
                            rvPreview.visibility = View.VISIBLE
                            tvCount.text = "🔍 พบทั้งหมด ${list.size} ต้น"
                            rvPreview.layoutManager = LinearLayoutManager(this@EditSaleActivity)
                            // The empty click handler means preview rows are only displayed and do
                            // nothing when tapped.
                            rvPreview.adapter = PlantAdapter(list) { }
                            btnCheckZ.setImageResource(R.drawable.outline_arrow_circle_left_24)
                        }
                    }
                    override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                        Toast.makeText(this@EditSaleActivity, "ไม่สามารถโหลดรายชื่อได้", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

    }

    /**
     * Fills both spinners from one server call and preselects the sale's current zone and plot.
     * Each name is matched against the returned list with indexOf.
     */
    private fun loadFarmLocations() {
        val savedZone = intent.getStringExtra("ZONE_NAME") ?: ""
        val savedPlot = intent.getStringExtra("PLOT_NAME") ?: ""

        RetrofitClient.getInstance().getFarmLocations().enqueue(object : Callback<LocationResponse> {
            override fun onResponse(call: Call<LocationResponse>, response: Response<LocationResponse>) {
                if (response.isSuccessful) {
                    // โหลดข้อมูล Zone ใหม่จากเซิร์ฟเวอร์
                    val zonesData = response.body()?.zones ?: emptyList()
                    val zoneAdapter = ArrayAdapter(this@EditSaleActivity, android.R.layout.simple_spinner_item, zonesData)
                    zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spZoneName.adapter = zoneAdapter
                    // indexOf returns -1 when no element equals the saved name, and the spinner
                    // then keeps the adapter's default selection.
                    val zIdx = zonesData.indexOf(savedZone)
                    if (zIdx != -1) spZoneName.setSelection(zIdx)

                    // โหลดข้อมูล Plot ใหม่จากเซิร์ฟเวอร์
                    val plotsData = response.body()?.plots ?: emptyList()
                    val plotAdapter = ArrayAdapter(this@EditSaleActivity, android.R.layout.simple_spinner_item, plotsData)
                    plotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spPlotName.adapter = plotAdapter
                    val pIdx = plotsData.indexOf(savedPlot)
                    if (pIdx != -1) spPlotName.setSelection(pIdx)
                }
            }
            override fun onFailure(call: Call<LocationResponse>, t: Throwable) {
                Toast.makeText(this@EditSaleActivity, "โหลดข้อมูลสถานที่ไม่สำเร็จ", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Reads the form, checks weight and price, then posts the update. The activity closes only
     * when the server answers with status "success".
     */
    private fun updateDataToServer() {
        // Until the locations have loaded (or when they failed), the sale keeps its zone and plot.
        val z = (spZoneName.selectedItem ?: intent.getStringExtra("ZONE_NAME") ?: "").toString().trim()
        val p = (spPlotName.selectedItem ?: intent.getStringExtra("PLOT_NAME") ?: "").toString().trim()
        val c = etCropType.text.toString().trim()
        val wStr = etEditWeight.text.toString().trim()
        val pkStr = etEditPricePerKg.text.toString().trim()
        val b = etEditBuyerName.text.toString().trim()

        // Empty fields get their own message. Text that does not parse, such as "abc", becomes 0.0
        // below and is rejected by the positive check instead.
        if (wStr.isEmpty() || pkStr.isEmpty()) {
            Toast.makeText(this, "⚠️ กรุณากรอกตัวเลขน้ำหนักและราคา", Toast.LENGTH_SHORT).show()
            return
        }

        val weight = wStr.toDoubleOrNull() ?: 0.0
        val price = pkStr.toDoubleOrNull() ?: 0.0

        // Zero and negative values are refused, so only values above 0 reach the server.
        if (weight <= 0 || price <= 0) {
            Toast.makeText(this, "⚠️ ตัวเลขราคาและน้ำหนักต้องมากกว่า 0", Toast.LENGTH_SHORT).show()
            return
        }
        // The user id is read from SharedPrefManager and sent together with the sale id.
        val userId = SharedPrefManager.getInstance(this).userId
        // ส่งข้อมูลอัปเดตพร้อมวันที่ไปยังเซิร์ฟเวอร์
        RetrofitClient.getInstance().updateHarvestSale(userId, saleId, z, p, c, selectedDateStr, weight, price, b)
            .enqueue(object : Callback<ApiService.CommonResponse> {
                override fun onResponse(call: Call<ApiService.CommonResponse>, response: Response<ApiService.CommonResponse>) {
                    // An HTTP success alone is not enough: the body must exist and its status must
                    // be "success". Any other status shows the server's message and keeps the
                    // screen open.
                    if (response.isSuccessful && response.body() != null) {
                        val resBody = response.body()!!
                        if (resBody.status == "success") {
                            Toast.makeText(this@EditSaleActivity, "🎉 อัปเดตข้อมูลสำเร็จ!", Toast.LENGTH_SHORT).show()
                            // The launching screen receives RESULT_OK with refresh set to true
                            // once this activity finishes.
                            val intent = Intent().apply { putExtra("refresh", true) }
                            setResult(RESULT_OK, intent)
                            finish()
                        } else {
                            Toast.makeText(this@EditSaleActivity, "❌ แก้ไขล้มเหลว: ${resBody.message}", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(this@EditSaleActivity, "❌ เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                    }
                }
                override fun onFailure(call: Call<ApiService.CommonResponse>, t: Throwable) {
                    // Transport failures show the throwable's message. Nothing is retried, and the
                    // form keeps what the user entered.
                    Toast.makeText(this@EditSaleActivity, "🌐 ขัดข้อง: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }
}

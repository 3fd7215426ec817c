/*
 * Collects a harvest sale from a form and posts it to the server through RetrofitClient. On
 * create, the activity binds its views and sets the sale date to today. It then starts loading
 * zone and plot names into two spinners and wires three actions: a date picker, a toggle that
 * fetches and lists the plants of the chosen zone and plot, and a save button. Saving reads the
 * spinners and text fields, checks them, takes the user id from SharedPrefManager and sends one
 * insert request. The activity closes only when the server replies with a success status. Every
 * network call is asynchronous, so the spinners stay empty until the location request answers.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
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

class AddSaleActivity : BaseActivity() {
    private lateinit var spZoneName: Spinner
    private lateinit var spPlotName: Spinner
    private lateinit var etCropType: EditText
    private lateinit var etWeight: EditText
    private lateinit var etPricePerKg: EditText
    private lateinit var etBuyerName: EditText
    private lateinit var btnSaveSale: Button
    private lateinit var etSaleDate: EditText
    /**
     * Holds the date sent with the sale, as year-month-day with a zero-padded month and day. It is
     * set in onCreate and replaced by each picker choice, and validateAndSave sends this value
     * rather than the text of etSaleDate.
     */
    private var selectedDateStr: String = ""
    lateinit var btnCheckZ: ImageButton
    lateinit var tvCount: TextView
    lateinit var rvPreview:RecyclerView
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_add_sale)
        setupWindowInsets()
        val toolbar: Toolbar = findViewById(R.id.tbAddSale)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener {
            finish()
        }

        spZoneName = findViewById(R.id.spZoneS)
        spPlotName = findViewById(R.id.spPlotS)
        etCropType = findViewById(R.id.etCropType)
        etWeight = findViewById(R.id.etWeight)
        etPricePerKg = findViewById(R.id.etPricePerKg)
        etBuyerName = findViewById(R.id.etBuyerName)
        btnSaveSale = findViewById(R.id.btnSaveSale)
        rvPreview = findViewById(R.id.rvPreviewPSale)
        tvCount = findViewById(R.id.tvCheckZ)
        btnCheckZ = findViewById(R.id.btnCheckZ)
        etSaleDate = findViewById<EditText>(R.id.etSaleDate)
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH)
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Calendar.MONTH counts from zero, so one is added: a MONTH value of 2 is written as "03".
        selectedDateStr = String.format("%d-%02d-%02d", year, month + 1, day)
        etSaleDate.setText(selectedDateStr)
        rvPreview.visibility = View.GONE
        etSaleDate.setOnClickListener {
            // The picker always opens on the date captured when the activity was created, not on
            // the last date chosen, because year, month and day are read only once above.
            val picker = DatePickerDialog(this, { _, y, m, d ->
                selectedDateStr = String.format("%d-%02d-%02d", y, m + 1, d)
                etSaleDate.setText(selectedDateStr)
            }, year, month, day)
            picker.show()
        }

        loadFarmLocations()
        btnCheckZ.setOnClickListener {
            // Acts as a toggle: if the list is showing, it is hidden and the label and icon are
            // put back; otherwise the plants are fetched again for the current selection.
            if (rvPreview.visibility == View.VISIBLE) {
                rvPreview.visibility = View.GONE
                tvCount.text = " 🔍 ตรวจสอบรายชื่อต้นไม้"
                btnCheckZ.setImageResource(android.R.drawable.ic_menu_more)
            } else {
                val zone = spZoneName.selectedItem.toString()
                val plot = spPlotName.selectedItem.toString()

                RetrofitClient.instance.getBulkPreview(
                    zone,
                    plot
                ).enqueue(object : Callback<List<Plant>> {
                    override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                        // A failed HTTP status changes nothing and shows no message, so the list
                        // stays hidden. A null body is treated as an empty list, and the count
                        // then reads zero.
                        if (response.isSuccessful) {
                            val data = response.body() ?: emptyList()
                            rvPreview.visibility = View.VISIBLE
                            tvCount.text = "🔍 พบทั้งหมด ${data.size} ต้น"
                            rvPreview.layoutManager = LinearLayoutManager(this@AddSaleActivity)
                            // The layout manager and adapter are replaced on every fetch. The
                            // click handler is empty, so tapping a row does nothing.
                            rvPreview.adapter =  PlantAdapter(data) {  }
                            btnCheckZ.setImageResource(R.drawable.outline_arrow_circle_left_24)
                        }
                    }
                    override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                        Toast.makeText(this@AddSaleActivity, "ไม่สามารถโหลดรายชื่อได้", Toast.LENGTH_SHORT).show()
                    }
                })
            }
        }

        btnSaveSale.setOnClickListener {
            validateAndSave()
        }
    }
    /**
     * Fills both spinners from one LocationResponse. Zones and plots are handled separately, so a
     * missing list leaves only that spinner empty. A network failure only shows a toast, and no
     * retry is made.
     */
    private fun loadFarmLocations() {
        RetrofitClient.instance.getFarmLocations().enqueue(object : Callback<LocationResponse> {
            override fun onResponse(call: Call<LocationResponse>, response: Response<LocationResponse>) {
                if (response.isSuccessful) {
                    val data = response.body()

                    // ดึงข้อมูลสถานที่ (Zones) จาก JSON
                    val zones = data?.zones ?: listOf()
                    val adapterZones = ArrayAdapter(this@AddSaleActivity, android.R.layout.simple_spinner_item, zones)
                    adapterZones.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spZoneName.adapter = adapterZones

                    // ดึงข้อมูลล็อกสวน (Plots) จาก JSON
                    val plots = data?.plots ?: listOf()
                    val adapterPlots = ArrayAdapter(this@AddSaleActivity, android.R.layout.simple_spinner_item, plots)
                    adapterPlots.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spPlotName.adapter = adapterPlots
                }
            }
            override fun onFailure(call: Call<LocationResponse>, t: Throwable) {
                Toast.makeText(this@AddSaleActivity, "โหลดข้อมูลสถานที่ล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun validateAndSave() {
        // A spinner with no selection, for example before loadFarmLocations has answered, gives a
        // null item. It becomes an empty string here and then fails the required-field check
        // below.
        val zone = (spZoneName.selectedItem?.toString() ?: "").trim()
        val plot = (spPlotName.selectedItem?.toString() ?: "").trim()
        val crop = etCropType.text.toString().trim()
        val weightStr = etWeight.text.toString().trim()
        val priceStr = etPricePerKg.text.toString().trim()
        val buyer = etBuyerName.text.toString().trim()

        // 1. ตรวจสอบข้อมูลเบื้องต้น (Validation)
        if (zone.isEmpty() || plot.isEmpty() || crop.isEmpty() || weightStr.isEmpty() || priceStr.isEmpty()) {
            Toast.makeText(this, "⚠️ กรุณากรอกข้อมูลที่จำเป็นให้ครบถ้วน", Toast.LENGTH_SHORT).show()
            return
        }

        // แปลงค่าตัวเลข
        val weight = weightStr.toDoubleOrNull() ?: 0.0
        val price = priceStr.toDoubleOrNull() ?: 0.0

        if (weight <= 0 || price <= 0) {
            Toast.makeText(this, "⚠️ กรุณาระบุน้ำหนักและราคาให้มากกว่า 0", Toast.LENGTH_SHORT).show()
            return
        }

        // 2. ดึง User ID จากมือถือ
        val userId = SharedPrefManager.getInstance(this).userId

        // 3. ยิงข้อมูลขึ้นเซิร์ฟเวอร์
        RetrofitClient.instance.insertHarvestSale(
            idu = userId,
            saleDate = selectedDateStr,
            zoneName = zone,
            plotName = plot,
            cropType = crop,
            weightKg = weight,
            pricePerKg = price,
            buyerName = buyer
        ).enqueue(object : Callback<ApiService.CommonResponse> {
            override fun onResponse(call: Call<ApiService.CommonResponse>, response: Response<ApiService.CommonResponse>) {
                val res = response.body()
                // There are three outcomes. A successful response with status "success" closes the
                // activity. Any other status shows the server's message. A non-successful response
                // or an empty body shows a general error.
                if (response.isSuccessful && res != null) {
                    if (res.status == "success") {
                        Toast.makeText(this@AddSaleActivity, "🎉 บันทึกรายการขายสำเร็จ!", Toast.LENGTH_SHORT).show()
                        finish() // ปิดหน้าต่างขาย
                    } else {
                        Toast.makeText(this@AddSaleActivity, "❌ บันทึกไม่สำเร็จ: ${res.message}", Toast.LENGTH_LONG).show()
                    }
                } else {
                    Toast.makeText(this@AddSaleActivity, "❌ เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                }
            }

            // Covers transport errors such as no connection, and shows the exception message. The
            // form stays open so the user can try again.
            override fun onFailure(call: Call<ApiService.CommonResponse>, t: Throwable) {
                Toast.makeText(this@AddSaleActivity, "🌐 เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

/*
 * Records one care activity for every plant in a chosen zone and plot in a single request.
 * onCreate binds the views, sets the activity date to today and starts loadFarmLocations, which
 * fills the zone and plot spinners when the server answers. The check-list button fetches a
 * preview of the matching plants into the RecyclerView. The confirm button passes the selected
 * zone and plot to sendBulkData, which posts them with the type, details, user id and date. The
 * shared selectedDate field is written by onCreate and by the date picker, and is read only when
 * sending.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class BulkActionActivity : BaseActivity() {

    private lateinit var spTargetZone: Spinner
    private lateinit var spTargetPlot: Spinner
    private lateinit var spType: Spinner
    private lateinit var etDetails: EditText
    private lateinit var btnDate: Button
    private lateinit var btnConfirm: Button
    private lateinit var btnCheckList: Button
    private lateinit var rvPreview: RecyclerView
    private lateinit var tvCount: TextView
    /**
     * Holds the activity date as yyyy-MM-dd text; onCreate fills it before any button can be
     * pressed, and sendBulkData sends it unchanged.
     */
    private var selectedDate = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_bulk_action)

        setupWindowInsets()

        // 1. ตั้งค่า Toolbar
        val toolbar = findViewById<Toolbar>(R.id.tbBulkAction)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() } // ปุ่มลูกศรย้อนกลับ
        }

        // 2. กำหนดค่าตัวแปร
        spTargetZone = findViewById(R.id.spTargetZone)
        spTargetPlot = findViewById(R.id.spTargetPlot)
        spType = findViewById(R.id.spBulkType)
        etDetails = findViewById(R.id.etBulkDetails)
        btnDate = findViewById(R.id.btnBulkDate)
        btnConfirm = findViewById(R.id.btnConfirmBulk)
        btnCheckList = findViewById(R.id.btnCheckList)
        rvPreview = findViewById(R.id.rvPreviewPlants)
        tvCount = findViewById(R.id.tvPreviewCount)

        // ตั้งค่าวันที่เริ่มต้น
        selectedDate = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
        btnDate.text = "วันที่ทำกิจกรรม: $selectedDate"

        // แสดงคำชี้แจง
        val note = "คำชี้แจง: การบันทึกกิจกรรมการดูแลรักษาแบบกลุ่ม คือการทำกิจกรรมดูแลรักษาต้นไม้ เช่น การให้น้ำ ใส่ปุ๋ย หรือพ่นยา พร้อมกันในโซนหรือแปลงเดียวกัน และทำในช่วงวันเดียวกัน"
        findViewById<TextView>(R.id.tvNoteBulk).text = note

        // The call is asynchronous, so both spinners stay empty until the response arrives.
        loadFarmLocations()

        // 3. ปุ่มยืนยันการบันทึกข้อมูลกลุ่ม
        btnConfirm.setOnClickListener {
            val selectedZone = spTargetZone.selectedItem.toString()
            val selectedPlot = spTargetPlot.selectedItem.toString()
            sendBulkData(selectedZone, selectedPlot)
        }

        // 4. เลือกวันที่
        btnDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // The picker always opens on today's date, not on the date already chosen.
            DatePickerDialog(this, { _, y, m, d ->
                selectedDate = String.format("%04d-%02d-%02d", y, m + 1, d)
                btnDate.text = "วันที่กิจกรรม: $selectedDate"
            }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        // 5. ฟังก์ชันเปิดรายการต้นไม้
        btnCheckList.setOnClickListener {
            val selectedZone = spTargetZone.selectedItem.toString()
            val selectedPlot = spTargetPlot.selectedItem.toString()

            // The request uses the same zone and plot values that the confirm button would send.
            RetrofitClient.getInstance().getBulkPreview(selectedZone, selectedPlot)
                .enqueue(object : Callback<List<Plant>> {
                    override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                        // An unsuccessful HTTP response leaves the earlier preview on screen and
                        // shows no message.
                        if (response.isSuccessful) {
                            // A null body is treated as an empty list, so the count reads 0.
                            val list = response.body() ?: emptyList()
                            rvPreview.visibility = View.VISIBLE
                            tvCount.visibility = View.VISIBLE
                            tvCount.text = "พบทั้งหมด ${list.size} ต้นที่ตรงเงื่อนไข"
                            // The layout manager and adapter are rebuilt on each successful fetch,
                            // so each fetch replaces the previous list.
                            rvPreview.layoutManager = LinearLayoutManager(this@BulkActionActivity)
                            // The click handler is empty because the preview is only a list to
                            // check.
                            rvPreview.adapter = PlantAdapter(list) { _ ->
                            }
                        }
                    }
                    override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                        Toast.makeText(this@BulkActionActivity, "ไม่สามารถโหลดรายชื่อได้", Toast.LENGTH_SHORT).show()
                    }
                })
        }

        // 6. ปุ่มกลับหน้าหลัก
        findViewById<com.google.android.material.floatingactionbutton.FloatingActionButton>(R.id.btnAcHome).setOnClickListener {
            // Starts MainActivity and then finishes this screen, so Back does not return here.
            startActivity(Intent(this, MainActivity::class.java))
            finish()
        }
    }

    /**
     * Reads the type, details and user id when it is called and sends them with the zone, plot and
     * selectedDate. A "success" status shows the server message and closes the screen, and any
     * other status keeps the screen open so the user can retry.
     */
    private fun sendBulkData(zone: String, plot: String) {
        val type = spType.selectedItem.toString()
        val details = etDetails.text.toString()
        val userId = SharedPrefManager.getInstance(this).userId
        RetrofitClient.getInstance().bulkAddActivity(
            userId, zone, plot, type, details, selectedDate
        ).enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                if (response.isSuccessful && response.body() != null) {
                    val body = response.body()!!
                    val status = body["status"]
                    // The fallback text applies in both branches, so a failure without a message
                    // shows the failure prefix followed by this text.
                    val message = body["message"] ?: "บันทึกกลุ่มสำเร็จ"

                    // Only the exact string "success" counts as saved, and a missing status key
                    // takes the failure branch.
                    if (status == "success") {
                        Toast.makeText(this@BulkActionActivity, message, Toast.LENGTH_LONG).show()
                        finish()
                    } else {
                        Toast.makeText(this@BulkActionActivity, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                    }
                } else {
                    // This covers non-2xx responses and 2xx responses with an empty body.
                    Toast.makeText(this@BulkActionActivity, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                }
            }

            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                // The error shows the throwable's message, which may read "null".
                Toast.makeText(this@BulkActionActivity, "ผิดพลาด: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Fills the zone and plot spinners independently from the same response, so the plot list does
     * not depend on the selected zone.
     */
    private fun loadFarmLocations() {
        RetrofitClient.getInstance().getFarmLocations().enqueue(object : Callback<LocationResponse> {
            override fun onResponse(call: Call<LocationResponse>, response: Response<LocationResponse>) {
                // An unsuccessful response leaves the spinners as they were, while a null body
                // gives both spinners empty lists.
                if (response.isSuccessful) {
                    val locs = response.body()

                    // ดึงข้อมูลโซนมาใส่ Spinner แรก
                    val zoneAdapter = ArrayAdapter(this@BulkActionActivity, android.R.layout.simple_spinner_item, locs?.zones ?: emptyList())
                    zoneAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spTargetZone.adapter = zoneAdapter

                    // ดึงข้อมูลแปลงมาใส่ Spinner ที่สอง
                    val plotAdapter = ArrayAdapter(this@BulkActionActivity, android.R.layout.simple_spinner_item, locs?.plots ?: emptyList())
                    plotAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                    spTargetPlot.adapter = plotAdapter
                }
            }
            override fun onFailure(call: Call<LocationResponse>, t: Throwable) {
                Toast.makeText(this@BulkActionActivity, "โหลดข้อมูลสถานที่ล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }
}

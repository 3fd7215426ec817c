/*
 * Runs a screen where the user registers a tree at a point picked on a satellite map. onCreate
 * binds the views, starts two Retrofit requests whose responses install the zone, plot and status
 * picker dialogs, and asks for the map asynchronously. onMapReady and the GPS button both write
 * the shared currentLat and currentLng, which savePlantData later sends. The save request and its
 * success text come from the overridable savePlantCall and saveDoneText, so a subclass can reuse
 * the whole flow.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.util.TypedValue
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.snackbar.Snackbar
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Calendar

/**
 * Screen for registering a new tree at a picked map point. The coordinates sent on save are
 * whatever currentLat and currentLng hold at that moment. EditPlantActivity extends it.
 */
open class AddPlantActivity : BaseActivity(), OnMapReadyCallback {

    /**
     * These fields and the picker views below are protected so subclasses can read and prefill
     * them. They are assigned in onCreate, and any access before that throws because they are
     * lateinit.
     */
    protected lateinit var etPlantDate: EditText
    protected lateinit var tvEditLatLong: TextView
    private lateinit var btnSavePlant: Button

    /**
     * These hold the chosen zone, plot and status as plain text, and savePlantData reads that text
     * as-is. An empty zone blocks the save.
     */
    protected lateinit var tvspZone: TextView
    protected lateinit var tvspPlot: TextView
    protected lateinit var tvspStatus: TextView

    private lateinit var fusedLocationClient: FusedLocationProviderClient
    /**
     * Assigned only in onMapReady, so updatePickLocation and moveCameraToStart must not run before
     * the map is ready.
     */
    protected lateinit var mMap: GoogleMap
    /**
     * Both stay 0.0 until the map or GPS supplies a point, and a save made before then sends 0.0,
     * 0.0.
     */
    protected var currentLat: Double = 0.0
    protected var currentLng: Double = 0.0

    // เก็บรายการจาก API
    private var zoneList: List<String> = emptyList()
    /**
     * Each list is replaced whole on a successful response, and a null body leaves it empty.
     */
    private var plotList: List<String> = emptyList()
    private var statusList: List<String> = emptyList()

    override fun onCreate(savedInstanceState: android.os.Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_edit_plant)
        setupWindowInsets()

        // --- 1. เซ็ต Toolbar ---
        val toolbar = findViewById<androidx.appcompat.widget.Toolbar>(R.id.tbEditPlant)
        setSupportActionBar(toolbar)

        supportActionBar?.let {
            it.setDisplayHomeAsUpEnabled(true)
            it.setDisplayShowTitleEnabled(false)
        }

        // ตั้งชื่อ Title
        val toolbarTitleEdit = findViewById<TextView>(R.id.toolbarTitleEdit)
        toolbarTitleEdit.text = "เพิ่มข้อมูลทะเบียนต้นไม้"

        // กดลูกศร ย้อนกลับ อัตโนมัติ
        toolbar.setNavigationOnClickListener {
            finish()
        }

        // --- 2. ตั้งค่า UI ตามปกติ ---
        etPlantDate = findViewById(R.id.etPlantDate)
        tvEditLatLong = findViewById(R.id.tvEditLatLong)
        btnSavePlant = findViewById(R.id.btnSavePlant)

        tvspZone = findViewById(R.id.tvspZone)
        tvspPlot = findViewById(R.id.tvspPlot)
        tvspStatus = findViewById(R.id.tvspStatus)

        // Reuses a map fragment already in the container, for example one restored after
        // recreation, or else creates and commits one. getMapAsync then calls onMapReady once the
        // map exists.
        val mapFragment = supportFragmentManager.findFragmentById(R.id.map_edit) as? SupportMapFragment
            ?: SupportMapFragment.newInstance().also { supportFragmentManager.beginTransaction().replace(R.id.map_edit, it).commit() }
        mapFragment.getMapAsync(this)

        // รับค่า IDB และชื่อ
        val idb = intent.getIntExtra("IDB", 0)
        findViewById<TextView>(R.id.tvIdBP).text = "IDB$idb"
        val nameb = intent.getStringExtra("NAMEB")
        findViewById<TextView>(R.id.tvPlantHeader).text = "🌳 $nameb"

        // ดึงข้อมูลจากฐานข้อมูล
        loadPlantStatuses()
        loadFarmLocations()

        btnSavePlant.setOnClickListener { savePlantData() }

        setupDatePicker()
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)

        val btnEditLocation = findViewById<Button>(R.id.btnEditLocation)
        btnEditLocation.setOnClickListener { getLocation() }
    }

    private fun loadPlantStatuses() {
        val api = RetrofitClient.getInstance().getPlantStatuses()
        api.enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                if (response.isSuccessful) {
                    // A non-success HTTP status neither fills the list nor shows a Snackbar.
                    statusList = response.body() ?: emptyList()
                    // The dialog indexes this array, which is captured once, so the chosen index
                    // always matches the shown item.
                    val arr = statusList.toTypedArray()

                    tvspStatus.setOnClickListener {
                        AlertDialog.Builder(this@AddPlantActivity, R.style.MyAlertDialogTheme)
                            .setTitle("เลือกสถานะพรรณไม้")
                            .setItems(arr) { _, which -> tvspStatus.text = arr[which] }
                            .show()
                    }
                }
            }
            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                // โชว์ error ด้วย Snackbar
                val snackbar = Snackbar.make(findViewById(android.R.id.content), "โหลดข้อมูลสถานะล้มเหลว", Snackbar.LENGTH_SHORT)
                // The text view lookup can return null, hence the safe call. The text size is set
                // in dip, so it follows screen density.
                snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.apply { setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f) }
                snackbar.show() }
        })
    }

    private fun loadFarmLocations() {
        val api = RetrofitClient.getInstance().getFarmLocations()
        api.enqueue(object : Callback<LocationResponse> {
            override fun onResponse(call: Call<LocationResponse>, response: Response<LocationResponse>) {
                if (response.isSuccessful) {
                    val body = response.body()
                    // A null body empties both lists, and an empty list opens a dialog with no
                    // items to choose.
                    zoneList = body?.zones ?: emptyList()
                    plotList = body?.plots ?: emptyList()

                    // --- ส่วนของ Zone ---
                    val arrZone = zoneList.map { it.toString() }.toTypedArray()
                    tvspZone.setOnClickListener {
                        AlertDialog.Builder(this@AddPlantActivity, R.style.MyAlertDialogTheme)
                            .setTitle("เลือกโซน")
                            .setItems(arrZone) { _, which -> tvspZone.text = arrZone[which] }
                            .show()
                    }

                    // --- ส่วนของ Plot ---
                    val arrPlot = plotList.map { it.toString() }.toTypedArray()
                    tvspPlot.setOnClickListener {
                        AlertDialog.Builder(this@AddPlantActivity, R.style.MyAlertDialogTheme)
                            .setTitle("เลือกแปลงปลูก")
                            .setItems(arrPlot) { _, which -> tvspPlot.text = arrPlot[which] }
                            .show()
                    }
                }
            }
            override fun onFailure(call: Call<LocationResponse>, t: Throwable) {
                // สร้าง Snackbar
                val snackbar = Snackbar.make(findViewById(android.R.id.content), "โหลดข้อมูลสถานที่ล้มเหลว", Snackbar.LENGTH_SHORT)

                // ปรับขนาดตัวอักษร
                val tv = snackbar.view.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)
                tv?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)

                snackbar.show() }
        })
    }

    // --- ส่วนของ Google Maps ---
    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE

        // The my-location layer is enabled only if permission was already granted; this method
        // does not ask for it.
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            mMap.isMyLocationEnabled = true
        }

        moveCameraToStart()

        // Listener เมื่อกล้องนิ่ง (ระบบ Pin ตรงกลาง)
        mMap.setOnCameraIdleListener {
            val centerLatLng = mMap.cameraPosition.target
            updatePickLocation(centerLatLng)
        }
    }

    // ดึงพิกัดปัจจุบันให้กล้องเด้งไปหา
    protected open fun moveCameraToStart() {
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                val currentLatLng = LatLng(location.latitude, location.longitude)
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 19f))
                updatePickLocation(currentLatLng)
            }
        }
    }

    protected fun updatePickLocation(latLng: LatLng) {
        currentLat = latLng.latitude
        currentLng = latLng.longitude
        // Six decimals, so a latitude of 13.7563 shows as 13.756300. String.format uses the
        // default locale.
        tvEditLatLong.text = String.format("📍 %.6f , %.6f", currentLat, currentLng)
        // Clearing removes every marker and overlay first, so at most one pin is on the map.
        mMap.clear() // ลบปักเก่าเสมอ

        val markerOptions = MarkerOptions()
            .position(latLng)
            .title("จุดที่กำลังจะปลูก")
        mMap.addMarker(markerOptions)
    }

    // --- ปุ่ม "เพิ่มข้อมูลต้นไม้" ---
    private fun savePlantData() {
        val regDate = etPlantDate.text.toString()
        val zone = tvspZone.text.toString()
        val plot = tvspPlot.text.toString()
        val status = tvspStatus.text.toString()
        val idu = SharedPrefManager.getInstance(this).userId

        // Only date and zone are required, so plot and status may be sent as empty strings.
        if (regDate.isEmpty() || zone.isEmpty()) {
            Toast.makeText(this, "กรุณากรอกวันที่และสถานที่", Toast.LENGTH_SHORT).show()
            return
        }

        val api = savePlantCall(idu, regDate, zone, plot, status)
        api.enqueue(object : Callback<Map<String, String>> {
            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                // A non-success status or an empty body ends here silently, with no message and
                // the screen left open.
                if (response.isSuccessful && response.body() != null) {
                    val res = response.body()!!
                    // Success means the status key equals success exactly. A missing message key
                    // shows an empty reason after the failure prefix.
                    val isSuccess = res["status"] == "success"
                    val msg = res["message"] ?: ""
                    if (isSuccess) {
                        Toast.makeText(this@AddPlantActivity, saveDoneText, Toast.LENGTH_SHORT).show()
                        // RESULT_OK lets the launching screen know a record was saved before this
                        // one closes.
                        setResult(RESULT_OK)
                        finish()
                    } else {
                        Toast.makeText(this@AddPlantActivity, "ล้มเหลว: $msg", Toast.LENGTH_LONG).show()
                    }
                }
            }
            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) { Toast.makeText(this@AddPlantActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show() }
        })
    }

    /**
     * Open so a subclass can change the toast shown after a successful save.
     */
    protected open val saveDoneText = "เพิ่มข้อมูลต้นไม้สำเร็จ"

    /**
     * The base version calls addPlant with the IDB extra, the user id and currentLat/currentLng as
     * they are at the moment of the call.
     */
    protected open fun savePlantCall(idu: Int, date: String, zone: String, plot: String, status: String): Call<Map<String, String>> =
        RetrofitClient.getInstance().addPlant(intent.getIntExtra("IDB", 0), idu, date, zone, plot, currentLat, currentLng, status)

    // --- ระบบปฏิทินเด้งขึ้นมา ---
    private fun setupDatePicker() {
        etPlantDate.setOnClickListener {
            val cal = Calendar.getInstance()
            val datePickerDialog = DatePickerDialog(this,
                { _, y, m, d ->
                    // จัดรูปแบบวันที่เป็น ปี-เดือน-วัน ก่อนส่งไปบันทึก
                    val selectedDate = "$y-${m + 1}-$d"
                    etPlantDate.setText(selectedDate)
                },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH))
            datePickerDialog.show()
        }
    }

    private fun getLocation() {
        // 1. เช็คสิทธิ์ก่อนเสมอ
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Request code 100. The method returns without fetching, so no location is read on
            // this tap.
            ActivityCompat.requestPermissions(this, arrayOf(android.Manifest.permission.ACCESS_FINE_LOCATION), 100)
            return
        }

        // 2. ตรวจสอบว่า "เปิด GPS (พิกัดมือถือ)" อยู่ไหม
        val locationManager = getSystemService(android.content.Context.LOCATION_SERVICE) as android.location.LocationManager
        // Only the GPS provider is checked. If it is off, the user is sent to the system location
        // settings and nothing is fetched.
        if (!locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
            Toast.makeText(this, "กรุณาเปิด GPS ในการตั้งค่าเครื่อง", Toast.LENGTH_LONG).show()
            // เด้งไปหน้าตั้งค่าพิกัดโทรศัพท์ให้เลย
            val intent = android.content.Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS)
            startActivity(intent)
            return
        }

        val tvLocation = findViewById<TextView>(R.id.tvEditLatLong)

        // 3. ใช้ getCurrentLocation ดึงพิกัดปัจจุบัน
        fusedLocationClient.getCurrentLocation(com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, null)
            .addOnSuccessListener { location ->
                if (location != null) {
                    // Unlike updatePickLocation, this updates neither the camera nor the marker,
                    // and the label shows unrounded values with a different prefix. The next
                    // camera idle replaces these coordinates with the map centre.
                    currentLat = location.latitude
                    currentLng = location.longitude
                    tvLocation.text = "พิกัด: $currentLat , $currentLng"
                    Toast.makeText(this, "ดึงพิกัดสำเร็จ", Toast.LENGTH_SHORT).show()
                } else {
                    Toast.makeText(this, "ไม่สามารถระบุพิกัดได้ กรุณาลองใหม่อีกครั้ง", Toast.LENGTH_SHORT).show()
                }
            }
            .addOnFailureListener { e ->
                Toast.makeText(this, "เกิดข้อผิดพลาด: ${e.message}", Toast.LENGTH_SHORT).show()
            }
    }
}

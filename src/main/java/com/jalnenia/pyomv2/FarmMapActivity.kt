/*
 * Shows the farm's plants on a satellite Google Map and lets the user drag a pin to pick
 * coordinates. onCreate attaches the map fragment, and onMapReady then sets up listeners, asks for
 * the device location and fetches all plants through RetrofitClient. Each successful response
 * refills plantList and markerMap, and each placed plant gets two markers at the same spot. An IDP
 * passed as GO_TO_IDP in the launching or a later intent waits in goToIdp until the loaded list
 * contains it, and then the camera zooms to it. Coordinates from the device or the dragged pin are
 * kept in currentLat and currentLng and shown in tvEditLatLong.
 */
package com.jalnenia.pyomv2

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.material.floatingactionbutton.FloatingActionButton
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.google.android.gms.location.FusedLocationProviderClient

/**
 * Implements OnMapReadyCallback so that getMapAsync in onCreate hands the map back to onMapReady.
 */
class FarmMapActivity : AppCompatActivity(), OnMapReadyCallback {
    /**
     * Assigned only in onMapReady, and every map call below depends on that having happened.
     */
    private lateinit var mMap: GoogleMap
    private lateinit var fusedLocationClient: FusedLocationProviderClient
    private lateinit var tvEditLatLong: TextView
    /**
     * Stays 0.0 until a location fix or a pin drag arrives; onMapReady places the start pin here
     * before getLocation runs, so on first open it sits at 0.0, 0.0.
     */
    private var currentLat: Double = 0.0
    private var currentLng: Double = 0.0

    /**
     * Replaced as a whole by each successful load; checkAndZoomToPlant searches it by idp.
     */
    private var plantList = listOf<Plant>()

    // 1. ตู้เก็บ Marker ตามเลข IDP
    private val markerMap = HashMap<Int, Marker>()

    // The plant to zoom to once the plant list has loaded; -1 when none is waiting.
    private var goToIdp = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_farm_map)

        // -1 means the extra is absent. The jump is queued before the map exists and is retried
        // once the plant list loads.
        val idpFromIntent = intent.getIntExtra("GO_TO_IDP", -1)
        if (idpFromIntent != -1) {
            checkAndZoomToPlant(idpFromIntent)
        }

        hideSystemUI()

        tvEditLatLong = findViewById(R.id.tvLatLongmap)

        // Reuses a map fragment already in the container, such as one restored after recreation,
        // and adds a new one only when none is found.
        var mapFragment = supportFragmentManager.findFragmentById(R.id.map) as? SupportMapFragment
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            supportFragmentManager.beginTransaction().replace(R.id.map, mapFragment).commit()
        }
        mapFragment.getMapAsync(this)

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        val idpFromIntent = intent.getIntExtra("GO_TO_IDP", -1)
        if (idpFromIntent != -1) {
            checkAndZoomToPlant(idpFromIntent)
        }
    }

    override fun onMapReady(googleMap: GoogleMap) {
        mMap = googleMap
        mMap.mapType = GoogleMap.MAP_TYPE_SATELLITE

        // The start pin is built from whatever currentLat/currentLng hold now, not from the
        // location getLocation fetches later.
        val startPos = LatLng(currentLat, currentLng)
        mMap.addMarker(MarkerOptions().position(startPos).title("กดค้างเพื่อลากหมุด").draggable(true))
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(startPos, 19f))

        setupMarkerDragListener()
        getLocation()
        loadAllPlantsOnMap()

        // Only the start pin is created draggable, so a drag ends here for it. Its position
        // becomes the current coordinates, shown with six decimals (13.7563 shows as 13.756300),
        // and the toast reminds the user to save.
        mMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                val newPos = marker.position
                currentLat = newPos.latitude
                currentLng = newPos.longitude
                tvEditLatLong.text = "พิกัดใหม่: ${String.format("%.6f", newPos.latitude)} , ${String.format("%.6f", newPos.longitude)}"
                Toast.makeText(this@FarmMapActivity, "ปรับพิกัดแล้ว อย่าลืมกดบันทึก", Toast.LENGTH_SHORT).show()
            }
        })

        mMap.setOnInfoWindowClickListener { marker ->
            val plant = marker.tag as? Plant
            // Only the coloured marker from loadAllPlantsOnMap carries a Plant tag, so a tap on
            // the red numbered marker's or the start pin's info window opens nothing.
            if (plant != null) {
                val intent = Intent(this, EditPlantActivity::class.java)
                intent.putExtra("IDP", plant.idp)
                startActivity(intent)
            }
        }

        val btnRefresh = findViewById<FloatingActionButton>(R.id.btnRefresh)
        btnRefresh.setOnClickListener {
            // clear() also removes the draggable start pin, which loadAllPlantsOnMap does not add
            // back.
            mMap.clear()
            loadAllPlantsOnMap()
            // Shown as soon as the request is queued, before any response arrives.
            Toast.makeText(this, "อัปเดตข้อมูลสำเร็จ", Toast.LENGTH_SHORT).show()
        }

        val btnHome = findViewById<FloatingActionButton>(R.id.btnHome)
        btnHome.setOnClickListener {
            finish()
        }
    }

    /**
     * Hides the bars again whenever the window regains focus, for example after a dialog or a
     * swipe that showed them.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) hideSystemUI()
    }

    private fun checkAndZoomToPlant(idp: Int) {
        // The lookup runs one second later against whatever plantList holds at that moment. An
        // IDP not found there stays in goToIdp, and loadAllPlantsOnMap looks again once the list
        // has arrived.
        goToIdp = idp
        Handler(Looper.getMainLooper()).postDelayed({
            plantList.find { it.idp == idp }?.let { plant ->
                goToIdp = -1
                val plantPos = LatLng(plant.latitude, plant.longitude)
                // Zoom 18 is closer than the zoom 16 used after a load. The info window opened
                // next belongs to the red numbered marker stored in markerMap.
                mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(plantPos, 18f))
                // 2. เปิดกล่อง InfoWindow ของต้นที่ต้องการ
                markerMap[idp]?.showInfoWindow()
                Log.d("MAP_DEBUG", "วาร์ปสำเร็จไปที่ IDP: $idp")
            }
        }, 1000)
    }

    private fun loadAllPlantsOnMap() {
        // Runs asynchronously. On Android, Retrofit delivers these callbacks on the main thread,
        // which is what lets them add markers directly.
        RetrofitClient.getInstance().getAllPlants().enqueue(object : Callback<List<Plant>> {
            override fun onResponse(call: Call<List<Plant>>, response: Response<List<Plant>>) {
                // A non-successful response does nothing here: no markers, no toast, and any
                // pending goToIdp stays pending.
                if (response.isSuccessful) {
                    plantList = response.body() ?: emptyList()
                    var lastValidPos: LatLng? = null

                    // A plant is skipped when either coordinate is exactly 0.0. With
                    // [A(0.0,100.5), B(13.70,100.50), C(14.00,100.60)], A is skipped, B and C get
                    // two markers each, and lastValidPos ends at C.
                    plantList.forEach { plant ->
                        if (plant.latitude != 0.0 && plant.longitude != 0.0) {
                            val pos = LatLng(plant.latitude, plant.longitude)
                            lastValidPos = pos

                            // 3. สร้าง Marker สีแดงค่าเริ่มต้นที่แสดงเลขต้น
                            val baseMarker = mMap.addMarker(
                                MarkerOptions()
                                    .position(pos)
                                    .title("ต้นที่ ${plant.idp}")
                                    .snippet("สถานะ: ${plant.status}")
                            )
                            // 4. จับคู่เลข IDP กับ Marker นี้ เพื่อไปเรียกใช้ตอนซูมไปที่ต้น
                            baseMarker?.let { markerMap[plant.idp] = it }

                            // 5. สร้างหมุดสีตามสถานะ (ใส่ชื่อเอาไว้เพื่อวาดกล่องคำ)
                            val markerColor = when (plant.status) {
                                "ออกดอก/ติดผล" -> BitmapDescriptorFactory.HUE_YELLOW
                                "พร้อมเก็บเกี่ยว" -> BitmapDescriptorFactory.HUE_AZURE
                                "กำลังเติบโต" -> BitmapDescriptorFactory.HUE_GREEN
                                else -> BitmapDescriptorFactory.HUE_RED
                            }

                            // The coloured marker uses nameb as its title, or a fallback when that
                            // is null. Any status outside the three listed strings gets red.
                            val textMarker = mMap.addMarker(
                                MarkerOptions()
                                    .position(pos)
                                    .title(plant.nameb ?: "ไม่ระบุชื่อ")
                                    .snippet("สถานะ: ${plant.status}")
                                    .icon(BitmapDescriptorFactory.defaultMarker(markerColor))
                            )
                            // This tag is what the info-window click listener reads to open
                            // EditPlantActivity.
                            textMarker?.tag = plant
                        }
                    }

                    // The camera goes to the last plant with coordinates, in list order. The log
                    // branch runs only when lastValidPos is null, because let returns Unit
                    // otherwise.
                    lastValidPos?.let {
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(it, 16f))
                    } ?: Log.d("MAP_INFO", "ยังไม่มีข้อมูลต้นไม้ที่มีพิกัดบนแผนที่")
                    // The pending jump goes through another one-second delay, so it follows this
                    // zoom-16 animation.
                    if (goToIdp != -1) checkAndZoomToPlant(goToIdp)
                }
            }

            override fun onFailure(call: Call<List<Plant>>, t: Throwable) {
                // plantList and the markers already on the map are left as they were.
                Toast.makeText(this@FarmMapActivity, "ไม่สามารถเชื่อมต่อข้อมูลแผนที่ได้", Toast.LENGTH_LONG).show()
                Log.e("MAP_ERROR", "สาเหตุที่ล้มเหลว: ${t.message}")
            }
        })
    }

    private fun getLocation() {
        // Without permission, it asks with request code 100 and returns.
        // onRequestPermissionsResult calls this method again if the user grants it.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), 100)
            return
        }

        // Turns on the blue my-location dot, which needs the permission checked above.
        mMap.isMyLocationEnabled = true
        mMap.uiSettings.isMyLocationButtonEnabled = true

        // The listener runs later. lastLocation can be null when the device has no cached fix. A
        // fix updates the coordinates and the label, but not the camera or the start pin.
        fusedLocationClient.lastLocation.addOnSuccessListener { location ->
            if (location != null) {
                currentLat = location.latitude
                currentLng = location.longitude
                tvEditLatLong.text = "พิกัด: ${String.format("%.6f", currentLat)} , ${String.format("%.6f", currentLng)}"
            } else {
                Toast.makeText(this, "กรุณาเปิด GPS และลองใหม่", Toast.LENGTH_SHORT).show()
            }
        }
        // Runs right after the listener is registered and before any location arrives, so the
        // button ends up disabled.
        mMap.uiSettings.isMyLocationButtonEnabled = false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Once location permission is granted in getLocation's dialog, fetch the location now.
        if (requestCode == 100 && grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) getLocation()
    }

    /**
     * Registers a drag-end handler that copies the dragged marker's position into
     * currentLat/currentLng, writes it to tvEditLatLong with six decimals and shows a short toast.
     */
    private fun setupMarkerDragListener() {
        mMap.setOnMarkerDragListener(object : GoogleMap.OnMarkerDragListener {
            override fun onMarkerDragStart(marker: Marker) {}
            override fun onMarkerDrag(marker: Marker) {}
            override fun onMarkerDragEnd(marker: Marker) {
                currentLat = marker.position.latitude
                currentLng = marker.position.longitude
                tvEditLatLong.text = "พิกัดใหม่: ${String.format("%.6f", currentLat)} , ${String.format("%.6f", currentLng)}"
                Toast.makeText(applicationContext, "ปรับตำแหน่งแล้ว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun hideSystemUI() {
        // API 30 and newer use the insets controller. Older versions fall back to the deprecated
        // visibility flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Lets the content draw behind the system bars instead of being inset by them.
            window.setDecorFitsSystemWindows(false)
            window.insetsController?.let {
                it.hide(WindowInsets.Type.statusBars() or WindowInsets.Type.navigationBars())
                // A swipe shows the bars for a moment, and they hide again on their own.
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            // Immersive-sticky mode with full-screen layout flags hides both bars and keeps the
            // layout stable when they reappear.
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                            or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            or View.SYSTEM_UI_FLAG_FULLSCREEN
                    )
        }
    }
}

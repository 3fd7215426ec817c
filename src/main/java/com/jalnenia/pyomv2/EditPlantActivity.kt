/*
 * Reuses the whole add-tree screen to edit an existing tree. onCreate lets the parent build the
 * form, then relabels it and fetches the record, whose reply fills the date, zone, plot, status
 * and coordinates. Only two parent hooks change: the map camera, and the save request, which sends
 * this idp with the current coordinates.
 */
package com.jalnenia.pyomv2

import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.model.LatLng
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Edits the tree from the "IDP" extra on AddPlantActivity's form, pickers and map: the form is filled
 * from get_plant_detail.php and saved with update_plant.php.
 */
class EditPlantActivity : AddPlantActivity() {

    /**
     * Taken from the IDP extra, or 0 when the extra is absent; that 0 is sent as is to both the
     * fetch and the update.
     */
    private var idp = 0
    // The tree's stored point; the map centres on it once both the map and the record are there.
    private var plantLatLng: LatLng? = null
    private var mapReady = false

    override val saveDoneText = "บันทึกการแก้ไขสำเร็จ"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        idp = intent.getIntExtra("IDP", 0)
        findViewById<TextView>(R.id.toolbarTitleEdit).text = "แก้ไขข้อมูลต้นไม้"
        findViewById<TextView>(R.id.tvIdBP).text = "IDP$idp"
        loadPlantDetail()
    }

    private fun loadPlantDetail() {
        RetrofitClient.getInstance().getPlantDetail(idp).enqueue(object : Callback<Plant> {
            override fun onResponse(call: Call<Plant>, response: Response<Plant>) {
                val plant = response.body()
                if (!response.isSuccessful || plant == null) {
                    Toast.makeText(this@EditPlantActivity, "ไม่พบข้อมูลต้นไม้", Toast.LENGTH_SHORT).show()
                    return
                }
                findViewById<TextView>(R.id.tvPlantHeader).text = "🌳 ${plant.nameb}"
                etPlantDate.setText(plant.plant_date)
                tvspZone.text = plant.zones
                tvspPlot.text = plant.plots
                tvspStatus.text = plant.status
                currentLat = plant.latitude
                currentLng = plant.longitude
                // Six decimals, so a latitude of 13.75 shows as 13.750000.
                tvEditLatLong.text = String.format("📍 %.6f , %.6f", currentLat, currentLng)
                plantLatLng = LatLng(plant.latitude, plant.longitude)
                // Whichever of the map and the record arrives second centres the camera. A call to
                // moveCameraToStart before the record arrives only sets mapReady, and this line
                // repeats the call once plantLatLng exists.
                if (mapReady) moveCameraToStart()
            }

            override fun onFailure(call: Call<Plant>, t: Throwable) {
                Toast.makeText(this@EditPlantActivity, "โหลดข้อมูลต้นไม้ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    // Starts at the tree's stored point instead of the phone's location.
    override fun moveCameraToStart() {
        mapReady = true
        plantLatLng?.let {
            // Zoom 19. updatePickLocation moves the picker to the stored point, while currentLat
            // and currentLng already hold that point from the record.
            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(it, 19f))
            updatePickLocation(it)
        }
    }

    override fun savePlantCall(idu: Int, date: String, zone: String, plot: String, status: String): Call<Map<String, String>> =
        RetrofitClient.getInstance().updatePlant(idp, idu, date, zone, plot, currentLat, currentLng, status)
}

/*
 * The server holds the only copy of the zone and plot lists, and nothing is edited on the device.
 * Every load replaces both adapters with new ones built from the latest reply. Add and delete both
 * hand their reply to resultCallback. On success it runs the caller's step and reloads from the
 * server, so a row changes only after the server confirms it. Each row's delete button goes
 * through a confirmation dialog before any request is sent.
 */
package com.jalnenia.pyomv2

import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Manages the farm's zones and plots (manage_locations.php); both lists come from one list call,
 * split by location_type.
 */
class SettingsActivity : BaseActivity() {

    /**
     * Assigned in onCreate before loadLocations runs, because its callback sets adapters on both
     * views; reaching them earlier would throw UninitializedPropertyAccessException.
     */
    private lateinit var rvZones: RecyclerView
    private lateinit var rvPlots: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_settings)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.toolbarPlots)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "จัดการโซนและแปลงปลูก"
            toolbar.navigationIcon?.setTint(Color.WHITE)
            toolbar.setNavigationOnClickListener { finish() }
        }

        rvZones = findViewById(R.id.rvZones)
        rvPlots = findViewById(R.id.rvPlots)
        rvZones.layoutManager = LinearLayoutManager(this)
        rvPlots.layoutManager = LinearLayoutManager(this)

        val etNewZone = findViewById<EditText>(R.id.etNewZone)
        val etNewPlot = findViewById<EditText>(R.id.etNewPlot)
        findViewById<Button>(R.id.btnAddZone).setOnClickListener { addLocation("zone", etNewZone) }
        findViewById<Button>(R.id.btnAddPlot).setOnClickListener { addLocation("plot", etNewPlot) }

        // The first load comes only after both views have their layout managers, so the adapters
        // set in the callback can lay out rows.
        loadLocations()
    }

    private fun loadLocations() {
        RetrofitClient.getInstance().listLocations().enqueue(object : Callback<List<FarmLocation>> {
            override fun onResponse(call: Call<List<FarmLocation>>, response: Response<List<FarmLocation>>) {
                // On a non-2xx reply nothing changes: the previous adapters stay and no toast is
                // shown.
                if (response.isSuccessful) {
                    // A null body is treated as no locations, which leaves both lists empty.
                    val list = response.body() ?: emptyList()
                    // A location whose type is neither exactly "zone" nor exactly "plot" appears
                    // in neither list.
                    rvZones.adapter = LocationAdapter(list.filter { it.location_type == "zone" }) { confirmDelete(it) }
                    rvPlots.adapter = LocationAdapter(list.filter { it.location_type == "plot" }) { confirmDelete(it) }
                }
            }
            override fun onFailure(call: Call<List<FarmLocation>>, t: Throwable) {
                Toast.makeText(this@SettingsActivity, "โหลดข้อมูลล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * type is sent as given ("zone" or "plot"). A name such as "  A  " goes out as "A", and a name
     * of only spaces is stopped with a toast worded for that type.
     */
    private fun addLocation(type: String, input: EditText) {
        val name = input.text.toString().trim()
        if (name.isEmpty()) {
            Toast.makeText(this, if (type == "zone") "กรุณากรอกชื่อโซน" else "กรุณากรอกชื่อแปลง", Toast.LENGTH_SHORT).show()
            return
        }
        // The input is cleared only on success, so after a failed add the typed name stays for a
        // retry.
        RetrofitClient.getInstance().addLocation(type, name).enqueue(resultCallback("เพิ่มข้อมูลเรียบร้อย") { input.text.clear() })
    }

    /**
     * Deletion goes by location.id and only after the positive button is pressed. The negative
     * button's null listener just dismisses the dialog.
     */
    private fun confirmDelete(location: FarmLocation) {
        AlertDialog.Builder(this)
            .setTitle("ยืนยันการลบ")
            .setMessage("คุณต้องการลบ '${location.location_name}' ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ ->
                RetrofitClient.getInstance().deleteLocation(location.id).enqueue(resultCallback("ลบข้อมูลเรียบร้อย") {})
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    // Shared by add and delete: on "success" runs onSuccess and reloads both lists.
    private fun resultCallback(okText: String, onSuccess: () -> Unit) = object : Callback<Map<String, String>> {
        // Every add and every delete gets its own instance, with its own success text and
        // follow-up step.
        override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
            val res = response.body()
            // status must equal "success" exactly. A missing body or missing status falls to the
            // failure toast, where a missing message prints as empty.
            if (response.isSuccessful && res?.get("status") == "success") {
                Toast.makeText(this@SettingsActivity, okText, Toast.LENGTH_SHORT).show()
                onSuccess()
                // The reload runs after onSuccess, so the input is already cleared when the new
                // lists arrive.
                loadLocations()
            } else {
                Toast.makeText(this@SettingsActivity, "ล้มเหลว: ${res?.get("message") ?: ""}", Toast.LENGTH_LONG).show()
            }
        }
        override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
            Toast.makeText(this@SettingsActivity, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
        }
    }

    // รายการโซน/แปลง (item_setting_location)
    private class LocationAdapter(
        private val list: List<FarmLocation>,
        private val onDeleteClick: (FarmLocation) -> Unit
    ) : RecyclerView.Adapter<LocationAdapter.VH>() {

        /**
         * Each row's views are looked up once, when the holder is created, rather than on every
         * bind.
         */
        class VH(v: View) : RecyclerView.ViewHolder(v) {
            val tvName: TextView = v.findViewById(R.id.tvLocationName)
            val btnDelete: Button = v.findViewById(R.id.btnDeleteLocation)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            VH(LayoutInflater.from(parent.context).inflate(R.layout.item_setting_location, parent, false))

        override fun onBindViewHolder(holder: VH, position: Int) {
            val item = list[position]
            holder.tvName.text = item.location_name
            // The listener is set again on every bind, so a recycled row deletes the item it now
            // shows and not the one it first held.
            holder.btnDelete.setOnClickListener { onDeleteClick(item) }
        }

        override fun getItemCount() = list.size
    }
}

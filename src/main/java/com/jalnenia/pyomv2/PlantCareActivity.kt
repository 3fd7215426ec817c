/*
 * Shows and edits the care log of one tree. loadData fetches the log, rebuilds the list and counts
 * three activity kinds. Adding, editing and both kinds of delete each send a request whose reply
 * goes through reloadAfter, which reloads the log on success. One dialog, showActivityDialog,
 * serves both add and edit, and the caller chooses the request.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.graphics.Color
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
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

/**
 * Care log of the tree from the "IDP" extra. ZONE and PLOT name the tree's group for a group delete.
 * ActivityAdapter's rows call showEditDialog, confirmDeleteSingle, confirmDeleteBulk and loadData.
 */
class PlantCareActivity : BaseActivity() {

    private lateinit var rvCareHistory: RecyclerView
    /**
     * Taken from the IDP extra, or 0 when absent; reloadAfter always reloads this id.
     */
    private var idp = 0
    /**
     * Group keys for the bulk delete. They are empty strings when the extras are absent and are
     * sent as they are.
     */
    private var zone = ""
    private var plot = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_plant_care)
        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbPlantCare)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.navigationIcon?.setTint(Color.WHITE)
        toolbar.setNavigationOnClickListener { finish() }

        idp = intent.getIntExtra("IDP", 0)
        zone = intent.getStringExtra("ZONE") ?: ""
        plot = intent.getStringExtra("PLOT") ?: ""

        rvCareHistory = findViewById(R.id.rvCareHistory)
        rvCareHistory.layoutManager = LinearLayoutManager(this)

        findViewById<Button>(R.id.btnAddCare).setOnClickListener {
            showActivityDialog("➕ บันทึกการดูแล", null) { type, details, date ->
                RetrofitClient.getInstance().addPlantActivity(idp, type, details, date)
            }
        }

        loadData(idp)
    }

    /**
     * Public so the rows can reload. It takes the id as a parameter, while reloadAfter passes the
     * idp field.
     */
    fun loadData(idp: Int) {
        RetrofitClient.getInstance().getPlantActivities(idp).enqueue(object : Callback<List<PlantActivity>> {
            override fun onResponse(call: Call<List<PlantActivity>>, response: Response<List<PlantActivity>>) {
                // A non-2xx reply leaves the old list and counts on screen.
                if (!response.isSuccessful) return
                val list = response.body() ?: emptyList()
                rvCareHistory.adapter = ActivityAdapter(list)
                // Counts by substring, so a type that contains the watering word anywhere counts
                // as watering, and one type can add to more than one counter.
                findViewById<TextView>(R.id.tvCountWater).text = "💧 ให้น้ำ\n${list.count { it.activity_type.contains("ให้น้ำ") }} ครั้ง"
                findViewById<TextView>(R.id.tvCountFertilizer).text = "🌿 ให้ปุ๋ย\n${list.count { it.activity_type.contains("ให้ปุ๋ย") }} ครั้ง"
                findViewById<TextView>(R.id.tvCountMedicine).text = "💊 พ่นยา\n${list.count { it.activity_type.contains("พ่นยา") }} ครั้ง"
            }

            override fun onFailure(call: Call<List<PlantActivity>>, t: Throwable) {
                Toast.makeText(this@PlantCareActivity, "โหลดข้อมูลล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * The edit sends item.ida, so only that one entry changes, not its group.
     */
    fun showEditDialog(item: PlantActivity) {
        showActivityDialog("📝 แก้ไขกิจกรรม", item) { type, details, date ->
            RetrofitClient.getInstance().updateActivity(item.ida, type, details, date)
        }
    }

    /**
     * Deletes by ida only, so other trees' entries for the same day stay.
     */
    fun confirmDeleteSingle(item: PlantActivity) {
        AlertDialog.Builder(this)
            .setTitle("ยืนยันการลบ")
            .setMessage("ต้องการลบ ${item.activity_type} วันที่ ${item.activity_date} ของต้นนี้ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ ->
                RetrofitClient.getInstance().deleteActivity(item.ida).enqueue(reloadAfter("ลบข้อมูลสำเร็จ"))
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * Uses the zone and plot passed in, and the dialog names them so the user sees which group is
     * meant.
     */
    fun confirmDeleteBulk(item: PlantActivity) {
        AlertDialog.Builder(this)
            .setTitle("⚠️ ลบทั้งกลุ่ม")
            .setMessage("ต้องการลบ ${item.activity_type} วันที่ ${item.activity_date} ของทุกต้นในโซน $zone แปลง $plot ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ ->
                val userId = SharedPrefManager.getInstance(this).userId
                // Sends the user id with zone, plot and this row's type and date as the criteria;
                // no entry id is sent.
                RetrofitClient.getInstance()
                    .bulkDeleteByCriteria(userId, zone, plot, item.activity_type, item.activity_date)
                    .enqueue(reloadAfter("ลบข้อมูลทั้งกลุ่มสำเร็จ"))
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * The add/edit dialog; item fills it for an edit. send builds the request from the chosen type,
     * the details and the date (yyyy-MM-dd, shown on btnActivityDate).
     */
    private fun showActivityDialog(
        title: String,
        item: PlantActivity?,
        send: (type: String, details: String, date: String) -> Call<Map<String, String>>
    ) {
        val dView = layoutInflater.inflate(R.layout.dialog_add_activity, null)
        val spType = dView.findViewById<Spinner>(R.id.spActivityType)
        val etDetails = dView.findViewById<EditText>(R.id.etActivityDetails)
        val btnDate = dView.findViewById<Button>(R.id.btnActivityDate)

        // An edit starts at the entry's date and an add at today's, both as yyyy-MM-dd with US
        // digits.
        btnDate.text = item?.activity_date ?: SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        if (item != null) {
            etDetails.setText(item.details ?: "")
            // Selects the spinner entry whose text equals the stored type exactly. With no match,
            // the spinner keeps its current selection.
            for (i in 0 until spType.count) {
                if (spType.getItemAtPosition(i).toString() == item.activity_type) { spType.setSelection(i); break }
            }
        }

        btnDate.setOnClickListener {
            val cal = Calendar.getInstance()
            // Opens at the shown date; text that does not parse falls back to today.
            runCatching { SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(btnDate.text.toString()) }.getOrNull()?.let { cal.time = it }
            // The picker's month is zero-based, hence m + 1: month index 0 and day 7 give -01-07
            // after the year.
            DatePickerDialog(this, { _, y, m, d -> btnDate.text = String.format(Locale.US, "%04d-%02d-%02d", y, m + 1, d) },
                cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
        }

        AlertDialog.Builder(this)
            .setTitle(title)
            .setView(dView)
            .setPositiveButton("บันทึก") { _, _ ->
                send(spType.selectedItem.toString(), etDetails.text.toString().trim(), btnDate.text.toString())
                    .enqueue(reloadAfter("บันทึกข้อมูลสำเร็จ"))
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }

    /**
     * One callback shape for every change on this screen. A reply with status success toasts
     * doneText and reloads. Anything else, including a non-2xx reply with no body, shows the
     * server message, or nothing, after the failure word.
     */
    private fun reloadAfter(doneText: String): Callback<Map<String, String>> = object : Callback<Map<String, String>> {
        override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
            val res = response.body()
            if (res?.get("status") == "success") {
                Toast.makeText(this@PlantCareActivity, doneText, Toast.LENGTH_SHORT).show()
                loadData(idp)
            } else {
                Toast.makeText(this@PlantCareActivity, "ล้มเหลว: ${res?.get("message") ?: ""}", Toast.LENGTH_LONG).show()
            }
        }

        override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
            Toast.makeText(this@PlantCareActivity, "ล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
        }
    }
}

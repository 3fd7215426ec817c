/*
 * Lets the user view, add, rename and delete plant status names kept on a server. onCreate sets up
 * the toolbar, the input field and a RecyclerView whose adapter routes row taps into the edit and
 * delete dialogs, then starts the first fetch. Every change goes through executeStatusManager with
 * an action string, and only a successful server reply triggers a fresh fetch. The list is
 * therefore replaced by the server's copy rather than edited locally.
 */
package com.jalnenia.pyomv2

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Toast

import androidx.activity.enableEdgeToEdge
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class ManageStatusActivity : BaseActivity() {

    private lateinit var etStatusInput: EditText
    private lateinit var btnAddStatus: Button
    private lateinit var rvStatus: RecyclerView
    private lateinit var statusAdapter: StatusAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContentView(R.layout.activity_manage_status)

        setupWindowInsets()

        val toolbar = findViewById<Toolbar>(R.id.tbStatuses)
        setSupportActionBar(toolbar)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            title = "จัดการสถานะต้นไม้"
            toolbar.navigationIcon?.setTint(android.graphics.Color.WHITE)
            toolbar.setNavigationOnClickListener {
                finish() // ปิดหน้านี้
            }
        }

        etStatusInput = findViewById(R.id.etStatusInput)
        btnAddStatus = findViewById(R.id.btnAddStatus)
        rvStatus = findViewById(R.id.rvStatus)

        rvStatus.layoutManager = LinearLayoutManager(this)
        // The adapter starts with an empty list until loadStatusesFromServer hands it the fetched
        // names through updateData.
        statusAdapter = StatusAdapter(
            emptyList(),
            onEditClick = { oldStatus -> showEditDialog(oldStatus) },
            onDeleteClick = { statusToDelete -> showDeleteConfirmDialog(statusToDelete) }
        )
        rvStatus.adapter = statusAdapter

        loadStatusesFromServer()

        // The text is trimmed, so input of only spaces is rejected with a toast. The field is
        // cleared as soon as the request is queued, before any reply, so the typed name is gone
        // even if the add fails.
        btnAddStatus.setOnClickListener {
            val newStatus = etStatusInput.text.toString().trim()
            if (newStatus.isNotEmpty()) {
                executeStatusManager("add", newStatus, "")
                etStatusInput.text.clear()
            } else {
                Toast.makeText(this, "กรุณากรอกชื่อสถานะ", Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun loadStatusesFromServer() {
        RetrofitClient.getInstance().getPlantStatuses().enqueue(object : Callback<List<String>> {
            override fun onResponse(call: Call<List<String>>, response: Response<List<String>>) {
                // An error status or an empty body leaves the current list as it is and shows
                // nothing; only a network-level failure reaches onFailure.
                if (response.isSuccessful && response.body() != null) {
                    statusAdapter.updateData(response.body()!!)
                }
            }
            override fun onFailure(call: Call<List<String>>, t: Throwable) {
                Toast.makeText(this@ManageStatusActivity, "โหลดข้อมูลล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    /**
     * Callers fill the two names by action: "add" sends the new name and an empty old name, "edit"
     * sends both, and "delete" sends an empty new name with the target in oldStatusName.
     */
    private fun executeStatusManager(action: String, statusName: String, oldStatusName: String) {
        RetrofitClient.getInstance().manageStatus(action, statusName, oldStatusName).enqueue(object : Callback<CrudResponse> {
            override fun onResponse(call: Call<CrudResponse>, response: Response<CrudResponse>) {
                val res = response.body()
                if (response.isSuccessful && res != null) {
                    // The server's message is shown even when success is false, but the list is
                    // reloaded only on success.
                    Toast.makeText(this@ManageStatusActivity, res.message, Toast.LENGTH_SHORT).show()
                    if (res.success) loadStatusesFromServer()
                }
            }
            override fun onFailure(call: Call<CrudResponse>, t: Throwable) {
                Toast.makeText(this@ManageStatusActivity, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
            }
        })
    }

    private fun showEditDialog(oldStatus: String) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle("แก้ไขสถานะพืช")

        val input = EditText(this)
        input.setText(oldStatus)
        builder.setView(input)

        builder.setPositiveButton("บันทึก") { _, _ ->
            val newStatus = input.text.toString().trim()
            // A blank name or an unchanged name closes the dialog without sending any request.
            if (newStatus.isNotEmpty() && newStatus != oldStatus) {
                executeStatusManager("edit", newStatus, oldStatus)
            }
        }
        builder.setNegativeButton("ยกเลิก") { dialog, _ -> dialog.cancel() }
        builder.show()
    }

    /**
     * Confirming passes the chosen name as oldStatusName with action "delete", matching the
     * argument order of executeStatusManager.
     */
    private fun showDeleteConfirmDialog(statusName: String) {
        AlertDialog.Builder(this)
            .setTitle("ยืนยันการลบ")
            .setMessage("คุณต้องการลบสถานะ '$statusName' ใช่หรือไม่?")
            .setPositiveButton("ลบ") { _, _ ->
                executeStatusManager("delete", "", statusName)
            }
            .setNegativeButton("ยกเลิก", null)
            .show()
    }
}

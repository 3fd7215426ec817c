/*
 * Lists grouped activity records and lets the user edit or delete a whole group on the server.
 * Each row shows the record's type, zones and plots, date and plant count. Tapping a row opens an
 * edit dialog filled in from that record. Saving sends the record's current zones, plots, type and
 * date as the match criteria, together with the new type, date and details. A long press asks for
 * confirmation and then sends a delete with the same criteria. The adapter never changes its own
 * list; after a success it recreates the hosting screen when that screen is a BulkHistoryActivity,
 * so the list is rebuilt.
 */
package com.jalnenia.pyomv2

import android.app.DatePickerDialog
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The list is read directly by position and is never modified here, so rows change only when a new
 * adapter is built.
 */
class BulkHistoryAdapter(private val list: List<BulkHistory>) :
    RecyclerView.Adapter<BulkHistoryAdapter.VH>() {

    /**
     * Caches the four text views of one item_bulk_history row so binding does not look them up
     * again.
     */
    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val tvTitle: TextView = v.findViewById(R.id.tvHistoryTitle)
        val tvSubtitle: TextView = v.findViewById(R.id.tvHistorySubtitle)
        val tvDate: TextView = v.findViewById(R.id.tvHistoryDate)
        val tvBadge: TextView = v.findViewById(R.id.tvPlantCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_bulk_history, parent, false)
        return VH(v)
    }

    override fun onBindViewHolder(holder: VH, position: Int) {
        // The binding uses adapterPosition rather than the position argument. On NO_POSITION it
        // returns before setting text or listeners, so the row keeps whatever it showed before.
        val pos = holder.adapterPosition
        if (pos == RecyclerView.NO_POSITION) return
        val item = list[pos]

        holder.tvTitle.text = item.activity_type
        holder.tvSubtitle.text = "${item.zones} | ${item.plots}"
        holder.tvDate.text = item.activity_date
        holder.tvBadge.text = "${item.total_plants} ต้น"

        // ✨ กดเพื่อแก้ไข
        holder.itemView.setOnClickListener { v ->
            val context = v.context
            val builder = AlertDialog.Builder(context)
            val inflater = LayoutInflater.from(context)

            // The dialog layout is inflated without a parent and built fresh on every tap, so no
            // state carries over between edits.
            val dView = inflater.inflate(R.layout.dialog_bulk_edit, null)
            val spType = dView.findViewById<Spinner>(R.id.spEditBulkType)
            val btnDate = dView.findViewById<Button>(R.id.btnEditBulkDate)
            val etDetails = dView.findViewById<EditText>(R.id.etEditBulkDetails)

            btnDate.text = item.activity_date
            etDetails.setText(item.details ?: "")

            // The spinner's entries come from the layout. The record's type is selected only on an
            // exact toString match; if nothing matches, the spinner stays on its default entry,
            // and saving sends that entry as the new type.
            val spAdapter = spType.adapter
            if (spAdapter != null) {
                val count = spAdapter.count
                for (i in 0 until count) {
                    val entryText = spAdapter.getItem(i).toString()
                    if (entryText == item.activity_type) { spType.setSelection(i); break }
                }
            }

            // The picker starts from the date on the button, and the parse expects yyyy-MM-dd. If
            // parsing fails, the picker starts at the current date instead.
            btnDate.setOnClickListener {
                val cal = Calendar.getInstance()
                try {
                    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
                    sdf.parse(btnDate.text.toString())?.let { cal.time = it }
                } catch (e: Exception) { e.printStackTrace() }
                // Calendar months are zero-based, so a picked month index of 2 is written as 03.
                DatePickerDialog(context, { _, y, m, d -> btnDate.text = String.format("%04d-%02d-%02d", y, m + 1, d) }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show()
            }

            builder.setView(dView)
            builder.setTitle("📝 แก้ไขกิจกรรมกลุ่ม (${item.total_plants} ต้น)")
            // The new values are read only when the save button is pressed, so changes made after
            // the dialog opened are included.
            builder.setPositiveButton("บันทึกการแก้ไข") { _, _ ->
                val newType = spType.selectedItem.toString()
                val newDate = btnDate.text.toString()
                val newDetails = etDetails.text.toString().trim()

                val userId = SharedPrefManager.getInstance(context).userId

                // ✨ ส่งคำขอแก้ไขแบบกลุ่มไปยังเซิร์ฟเวอร์
                RetrofitClient.getInstance().bulkUpdateByCriteria(
                    userId, item.zones, item.plots, item.activity_type, item.activity_date,
                    newType, newDate, newDetails
                ).enqueue(object : Callback<Any> {
                    // The server matches the group by the record's old values, so the request
                    // still finds the rows after their type or date changes.
                    override fun onResponse(call: Call<Any>, response: Response<Any>) {
                        if (response.isSuccessful && response.body() != null) {
                            // The body is cast to a map without a type check. Only a status of
                            // "success" counts as success. A missing message falls back to a
                            // default string.
                            val res = response.body() as Map<String, Any>
                            val message = res["message"] as String? ?: "แก้ไขสำเร็จ"
                            if (res["status"] as String? == "success") {
                                Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                // Recreating the activity reloads the history, which makes the
                                // edited group show its new values.
                                if(context is BulkHistoryActivity) context.recreate()
                            } else Toast.makeText(context, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                        } else Toast.makeText(context, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                    }
                    // Network or conversion errors show a generic toast, and no retry is made.
                    override fun onFailure(call: Call<Any>, t: Throwable) { Toast.makeText(context, "เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show() }
                })
            }
            builder.setNegativeButton("ยกเลิก", null)
            builder.show()
        }

        // ✨ กดค้างเพื่อลบทั้งกลุ่ม
        holder.itemView.setOnLongClickListener { v ->
            val context = v.context
            AlertDialog.Builder(context)
                .setTitle("⚠️ ลบกิจกรรมทั้งกลุ่ม")
                .setMessage("ต้องการลบรายการนี้หรือไม่?\n(มีผลกับต้นไม้ ${item.total_plants} ต้น)")
                .setPositiveButton("ลบ") { _, _ ->
                    val userId = SharedPrefManager.getInstance(context).userId

                    // ✨ ส่งคำขอลบแบบกลุ่มไปยังเซิร์ฟเวอร์
                    RetrofitClient.getInstance().bulkDeleteByCriteria(
                        userId, item.zones, item.plots, item.activity_type, item.activity_date
                    ).enqueue(object : Callback<Map<String, String>> {
                        // This response is already typed as a string map, so its status and
                        // message are read without a cast.
                        override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                            if (response.isSuccessful && response.body() != null) {
                                val res = response.body()!!
                                val message = res["message"] ?: "ลบข้อมูลสำเร็จ"
                                if (res["status"] == "success") {
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                                    if(context is BulkHistoryActivity) context.recreate()
                                } else Toast.makeText(context, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                            }else Toast.makeText(context, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                        }
                        override fun onFailure(call: Call<Map<String, String>>, t: Throwable) { Toast.makeText(context, "ลบไม่สำเร็จ: ${t.message}", Toast.LENGTH_SHORT).show() }
                    })
                }
                .setNegativeButton("ยกเลิก", null)
                .show()
            // Returning true consumes the long press, so the tap listener does not also open the
            // edit dialog.
            true
        }
    }

    /**
     * The row count always matches the fixed list that was passed in.
     */
    override fun getItemCount() = list.size
}

/*
 * Binds a fixed list of PlantActivity records to RecyclerView rows, each showing an emoji-prefixed
 * type and its details. A tap opens a three-item menu that passes the record to the hosting
 * PlantCareActivity to edit, delete it alone, or delete its group. A long press confirms, then
 * deletes the record by its ida through the Retrofit API and, on success, asks the host to reload
 * the list for its idp.
 */
package com.jalnenia.pyomv2

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The adapter never modifies this list; both the item count and binding read it directly.
 */
class ActivityAdapter(private val list: List<PlantActivity>) :
    RecyclerView.Adapter<ActivityAdapter.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        Log.d("ADAPTER_CHECK", "กำลังสร้างแถวรายการใหม่...")
        // attachToRoot is false because RecyclerView adds the row itself; passing the parent still
        // gives the row its layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_activity, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        // เลือกอีโมจิตามประเภทกิจกรรม
        val emoji = when {
            item.activity_type.contains("ให้น้ำ") -> "💧 "
            item.activity_type.contains("ให้ปุ๋ย") -> "🌿 "
            item.activity_type.contains("พ่นยา") -> "💊 "
            item.activity_type.contains("ตัดแต่งกิ่ง") -> "✂ "
            item.activity_type.contains("เก็บเกี่ยว") -> "🧺 "
            else -> "📝 "
        }

        // ตั้งค่าข้อความพร้อมใส่รูป
        holder.tvTestType.text = "$emoji ${item.activity_type.replace("?", "").trim()}"
        holder.tvTestDetails.text = item.details

        holder.itemView.setOnClickListener {
            val context = it.context
            if (context is PlantCareActivity) {
                context.showEditDialog(item)
            }
        }

        // เวลาคลิกที่รายการ
        holder.itemView.setOnClickListener { view ->
            AlertDialog.Builder(view.context)
                .setTitle("จัดการข้อมูล")
                .setItems(arrayOf("แก้ไขเฉพาะต้นนี้", "ลบเฉพาะต้นนี้", "ลบทั้งกลุ่ม (โซน/แปลง)")) { _, which ->
                    when (which) {
                        // which is the index into the items array, so the three labels and these
                        // branches must stay in the same order; the casts assume the row is shown
                        // inside a PlantCareActivity.
                        0 -> (view.context as PlantCareActivity).showEditDialog(item)
                        1 -> (view.context as PlantCareActivity).confirmDeleteSingle(item)
                        2 -> (view.context as PlantCareActivity).confirmDeleteBulk(item)
                    }
                }.show()
        }

        // เวลาคลิกค้างเพื่อลบ
        holder.itemView.setOnLongClickListener { view ->
            val context = view.context
            // context is captured here because the delete callbacks run later, after the dialog
            // has closed.
            AlertDialog.Builder(context)
                .setTitle("ยืนยันการลบ")
                .setMessage("คุณต้องการลบบันทึกนี้ใช่หรือไม่?")
                .setPositiveButton("ลบ") { _, _ ->
                    RetrofitClient.getInstance().deleteActivity(item.ida)
                        .enqueue(object : Callback<Map<String, String>> {
                            // Retrofit calls back on the main thread on Android, so showing a
                            // Toast and reloading are allowed here; a non-2xx response shows
                            // nothing.
                            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                                if (response.isSuccessful) {
                                    Toast.makeText(context, "ลบข้อมูลสำเร็จ", Toast.LENGTH_SHORT)
                                        .show()
                                    if (context is PlantCareActivity) context.loadData(item.idp)
                                }
                            }

                            // Reached on network or response conversion errors, not on HTTP error
                            // status codes.
                            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                                Toast.makeText(
                                    context,
                                    "ล้มเหลว: ${t.message}",
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        })
                }
                .setNegativeButton("ยกเลิก", null)
                .show()
            // Returning true consumes the long press, so the click listener does not also fire.
            true
        }
    }

    override fun getItemCount(): Int = list.size

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvTestType: TextView = view.findViewById(R.id.tvTestType)
        val tvTestDetails: TextView = view.findViewById(R.id.tvTestDetails)
    }
}

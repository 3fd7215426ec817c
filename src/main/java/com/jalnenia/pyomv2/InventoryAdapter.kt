/*
 * Binds a list of Plant records to inventory rows, each of which can be tapped for details and has
 * an edit button and a delete button with confirmation. The adapter leaves the master list
 * untouched and draws from a separate mutable copy that filter rebuilds from it, so every position
 * and the item count come from that copy. Deletion asks for confirmation, calls the server
 * asynchronously with the stored user id, and on success asks a hosting FarmInventoryActivity to
 * reload; the adapter itself never removes rows.
 */
package com.jalnenia.pyomv2

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class InventoryAdapter(private val plantList: List<Plant>) :
    RecyclerView.Adapter<InventoryAdapter.InventoryViewHolder>() {

    // ✅ ตัวแปรเก็บข้อมูล 2 รายการสำหรับระบบค้นหา (Filter)
    private var fullList: List<Plant> = plantList           // เก็บข้อมูลตั้งต้นทั้งหมดไว้ (Master Data)
    /**
     * Starts as a copy, so clearing and refilling it in filter never touches plantList.
     */
    private var displayList: MutableList<Plant> = plantList.toMutableList() // เก็บข้อมูลที่ "โชว์บนหน้าจอ" ตอนนี้

    /**
     * Looks up each row's views once when the row is inflated, so binding only sets text and
     * listeners.
     */
    class InventoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvName: TextView = view.findViewById(R.id.tvInvenName)
        val tvLocation: TextView = view.findViewById(R.id.tvInvenLocation)
        val tvDate: TextView = view.findViewById(R.id.tvInvenDate)
        val tvIdp: TextView = view.findViewById(R.id.tvInvenIdp)
        val btnEdit: ImageView = view.findViewById(R.id.btnEditInven)
        val btnDelete: ImageView = view.findViewById(R.id.btnDeleteInven)
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself; the parent is still
     * passed so the layout params from item_inventory apply.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): InventoryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_inventory, parent, false)
        return InventoryViewHolder(view)
    }

    override fun onBindViewHolder(holder: InventoryViewHolder, position: Int) {
        // ✅ ใช้ข้อมูลจาก displayList เพราะเป็นรายการที่ผ่านการกรองแล้ว
        val plant = displayList[position]

        // A null name, zone or date falls back to placeholder text rather than showing "null".
        holder.tvName.text = "🌳 " + (plant.nameb ?: "ไม่ระบุชื่อ")
        holder.tvLocation.text = "📍 พิกัด: " + (plant.zones ?: "ไม่ระบุ")
        holder.tvDate.text = "📅 ปลูกเมื่อ: " + (plant.plant_date ?: "-")
        holder.tvIdp.text = "🆔 " + plant.idp

        // คลิกขยายดูรายละเอียดต้นไม้
        holder.itemView.setOnClickListener {
            // Each bind installs fresh listeners that capture this position's plant, so a recycled
            // row never acts on the plant it showed before.
            val context = holder.itemView.context
            val intent = Intent(context, PlantDetailActivity::class.java)
            intent.putExtra("IDP", plant.idp)
            context.startActivity(intent)
        }

        // 🌟 กด "ปุ่มดินสอ" เพื่อไปหน้าแก้ไข
        holder.btnEdit.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, EditPlantActivity::class.java)

            // 🌟 ยัดข้อมูลต้นไม้ที่ระบุ แนบติดลงไปใน Intent ยิงไปที่หน้าแก้ไข
            intent.putExtra("IDP", plant.idp)
            // NAMEB may be null when the plant has no name; only IDP and NAMEB go to the edit
            // screen.
            intent.putExtra("NAMEB", plant.nameb)

            context.startActivity(intent)
        }

        // กด "ปุ่มถังขยะ" เพื่อยืนยันการลบ
        holder.btnDelete.setOnClickListener {
            val context = holder.itemView.context
            // Nothing is sent until the user picks the positive button; the negative button has a
            // null listener, so it only dismisses the dialog.
            AlertDialog.Builder(context)
                .setTitle("ลบรายการต้นไม้")
                .setMessage("คุณต้องการลบข้อมูลต้น ${plant.nameb} รหัส IDP: ${plant.idp} ใช่หรือไม่?")
                .setPositiveButton("ลบ") { _, _ ->
                    deletePlantFromServer(plant.idp, context)
                }
                .setNegativeButton("ยกเลิก", null)
                .show()
        }
    }

    /**
     * The user id is read when the delete is confirmed, not when the adapter is built, so it
     * reflects whoever is logged in at that moment.
     */
    private fun deletePlantFromServer(idp: Int, context: android.content.Context) {
        // ✅ ดึง userId จาก SharedPreferences ตอนกดลบ
        val userId = SharedPrefManager.getInstance(context).userId

        val apiService = RetrofitClient.getInstance()

        // enqueue runs the request off the main thread, and Retrofit on Android delivers
        // onResponse and onFailure back on the main thread, where the Toasts are shown.
        apiService.deletePlant(idp, userId)
            .enqueue(object : Callback<Any> {
                override fun onResponse(call: Call<Any>, response: Response<Any>) {
                    if (response.isSuccessful && response.body() != null) {
                        // The body is assumed to be a map of string keys and values; only an exact
                        // status of "success" counts, and any other value, including a missing
                        // one, shows the server's message or an empty reason.
                        val resMap = response.body() as Map<String, String>
                        val status = resMap["status"]
                        val message = resMap["message"] ?: ""

                        if (status == "success") {
                            Toast.makeText(context, "ลบสำเร็จ", Toast.LENGTH_SHORT).show()
                            // 🚀 สั่งรีเฟรชรายการใหม่ทันที
                            if (context is FarmInventoryActivity) {
                                // Only a FarmInventoryActivity host reloads; under any other
                                // context the deleted plant stays listed.
                                context.loadInventoryData()
                            }
                        } else {
                            Toast.makeText(context, "ล้มเหลว: $message", Toast.LENGTH_LONG).show()
                        }
                    } else {
                        Toast.makeText(context, "เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                    }
                }
                // Called for transport failures such as no connection or a body that cannot be
                // parsed; HTTP error codes go to onResponse instead.
                override fun onFailure(call: Call<Any>, t: Throwable) {
                    Toast.makeText(context, "เชื่อมต่อล้มเหลว: ${t.message}", Toast.LENGTH_SHORT).show()
                }
            })
    }

    // ✅ ฟังก์ชันค้นหา กรองต้นไม้ตามชื่อหรือรหัส IDP
    fun filter(query: String) {
        // Clearing first means the result never keeps rows from the previous query.
        displayList.clear() // ล้างรายการที่โชว์อยู่ทิ้งก่อน
        if (query.isEmpty()) {
            // ถ้าคำค้นว่างเปล่า โชว์ทั้งหมด
            displayList.addAll(fullList)
        } else {
            // Example: query "Ma" becomes "ma" and matches a plant named "Mango"; query "12"
            // matches idp 12, 112 and 1203 because the id is checked as a substring of its decimal
            // text. A null name never matches by name, and a query of only spaces is not empty, so
            // it filters rather than restoring the full list.
            val filterPattern = query.lowercase()
            for (plant in fullList) {
                // เช็คว่าชื่อต้นไม้ หรือ รหัสต้นไม้ ตรงกับคำค้นหาไหม
                val nameMatches = plant.nameb?.lowercase()?.contains(filterPattern) == true
                val idMatches = plant.idp.toString().contains(filterPattern)

                if (nameMatches || idMatches) {
                    displayList.add(plant)
                }
            }
        }
        // The list is rebuilt wholesale, so the whole RecyclerView is redrawn rather than sending
        // per-item change notifications.
        notifyDataSetChanged() // สั่ง RecyclerView วาดรายการใหม่
    }

    override fun getItemCount(): Int = displayList.size // ✅ นับจำนวนจาก displayList
}

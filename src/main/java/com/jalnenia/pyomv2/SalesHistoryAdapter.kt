/*
 * Binds each sale record to a row showing its date, optional buyer, zone, plot and crop, weight
 * times price, and total revenue, and sets up two row gestures. A tap packs the sale's fields into
 * extras and starts EditSaleActivity through the launcher supplied by SalesHistoryActivity, which
 * reloads the list when that screen asks for a refresh. A long press asks for confirmation, then
 * sends a delete request with the sale id and the stored user id. On a "success" status it
 * recreates the hosting activity so the list is fetched again. The list passed in is never
 * modified here.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class SalesHistoryAdapter(
    private val salesList: List<SalesHistory>,
    private val editLauncher: ActivityResultLauncher<Intent>
) : RecyclerView.Adapter<SalesHistoryAdapter.SalesViewHolder>() {
    /**
     * Looks up the five text views once per inflated row, so rebinding only sets their text.
     */
    class SalesViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvSaleDate: TextView = view.findViewById(R.id.tvSaleDate)
        val tvBuyerName: TextView = view.findViewById(R.id.tvBuyerName)
        val tvPlantZoneInfo: TextView = view.findViewById(R.id.tvPlantZoneInfo)
        val tvWeightAndPrice: TextView = view.findViewById(R.id.tvWeightAndPrice)
        val tvTotalRevenue: TextView = view.findViewById(R.id.tvTotalRevenue)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SalesViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_sales_history, parent, false)
        return SalesViewHolder(view)
    }

    override fun onBindViewHolder(holder: SalesViewHolder, position: Int) {
        // Rows index straight into salesList, so the order the server returns is the display
        // order.
        val history = salesList[position]

        holder.tvSaleDate.text = history.sale_date
        // Null and empty buyer names both clear the field, so a recycled row never keeps the
        // previous row's buyer.
        holder.tvBuyerName.text = if (!history.buyer_name.isNullOrEmpty()) "ผู้ซื้อ: ${history.buyer_name}" else ""
        holder.tvPlantZoneInfo.text = "${history.zone_name} (${history.plot_name}) - ${history.crop_type}"
        // %,.2f groups thousands and keeps two decimals: weight 1234.5 and price 12 give "1,234.50
        // กก. × ฿12.00". The separators follow the device's default locale.
        holder.tvWeightAndPrice.text = String.format("%,.2f กก. × ฿%,.2f", history.weight_kg, history.price_per_kg)
        // Total revenue is shown as the server sent it and is not recomputed from weight times
        // price.
        holder.tvTotalRevenue.text = String.format("฿ %,.2f", history.total_revenue)

        // Listeners are set again on every bind so a recycled view captures the current row's
        // record.
        holder.itemView.setOnClickListener {
            val context = it.context
            val intent = Intent(context, EditSaleActivity::class.java).apply {
                // The extras carry the sale id plus every displayed field; BUYER_NAME may be put
                // as null.
                putExtra("SALE_ID", history.ids)
                putExtra("SALE_DATE", history.sale_date)
                putExtra("ZONE_NAME", history.zone_name)
                putExtra("PLOT_NAME", history.plot_name)
                putExtra("CROP_TYPE", history.crop_type)
                putExtra("WEIGHT", history.weight_kg)
                putExtra("PRICE", history.price_per_kg)
                putExtra("BUYER_NAME", history.buyer_name)
            }
            // Launching through the activity's launcher sends the result back to
            // SalesHistoryActivity's callback, not to this adapter.
            editLauncher.launch(intent)
        }

        holder.itemView.setOnLongClickListener {
            val context = it.context

            AlertDialog.Builder(context).apply {
                setTitle("🗑️ ยืนยันการลบรายการ")
                setMessage("คุณต้องการลบประวัติการขายรายการนี้ใช่หรือไม่?")

                setPositiveButton("ลบ") { _, _ ->
                    val prefManager = SharedPrefManager.getInstance(context)
                    val userId = prefManager.userId
                    // The delete request pairs the sale id with the user id read from
                    // SharedPrefManager.
                    val call = RetrofitClient.getInstance().deleteHarvestSale(history.ids, userId)
                    call.enqueue(object : Callback<ApiService.CommonResponse> {
                        override fun onResponse(call: Call<ApiService.CommonResponse>, response: Response<ApiService.CommonResponse>) {
                            // An HTTP error or a missing body falls to the generic
                            // invalid-response toast. A body whose status is anything other than
                            // "success" shows the server's message.
                            if (response.isSuccessful && response.body() != null) {
                                val res = response.body()!!
                                if (res.status == "success") {
                                    Toast.makeText(context, "🎉 ลบรายการเรียบร้อยแล้ว", Toast.LENGTH_SHORT).show()

                                    // Recreating the activity runs onCreate again and reloads the
                                    // list, because this adapter cannot drop the deleted row from
                                    // its list. In any other context the row stays visible until
                                    // the next load.
                                    if (context is SalesHistoryActivity) {
                                        context.recreate()
                                    }
                                } else {
                                    Toast.makeText(context, "❌ ลบไม่สำเร็จ: ${res.message}", Toast.LENGTH_LONG).show()
                                }
                            } else {
                                Toast.makeText(context, "❌ เซิร์ฟเวอร์ตอบกลับไม่ถูกต้อง", Toast.LENGTH_SHORT).show()
                            }
                        }

                        // Reached on a network or connection failure; nothing is deleted on the
                        // client side.
                        override fun onFailure(call: Call<ApiService.CommonResponse>, t: Throwable) {
                            Toast.makeText(context, "🌐 เชื่อมต่อเซิร์ฟเวอร์ล้มเหลว", Toast.LENGTH_SHORT).show()
                        }
                    })
                }

                setNegativeButton("ยกเลิก", null)
            }.show()

            // Returning true consumes the long press, so the tap listener does not also open the
            // edit screen.
            true
        }
    }

    /**
     * The count comes from the list handed in at construction and changes only when a new adapter
     * is installed.
     */
    override fun getItemCount() = salesList.size
}

/*
 * Binds a fixed list of HarvestModel items into item_harvest rows in a RecyclerView, showing plot
 * name, plant name, expected harvest date, days left and a maturity bar. The number of days left
 * picks one of three colours, which is applied to both the text and the bar. Tapping a row opens
 * FarmMapActivity for that row's plot idp. The list is kept as given, and the adapter offers no
 * method to replace it.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class HarvestAdapter(private val list: List<HarvestModel>) :
    RecyclerView.Adapter<HarvestAdapter.ViewHolder>() {

    /**
     * Looks up each row's views once when the row is inflated, so binding does not repeat
     * findViewById.
     */
    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvPlantName: TextView = view.findViewById(R.id.tvPlantName)
        val tvNameb: TextView = view.findViewById(R.id.tvHVNameb)

        val tvDaysLeft: TextView = view.findViewById(R.id.tvDaysLeft)
        val tvHarvestDate: TextView = view.findViewById(R.id.tvHarvestDate)
        val pbMaturity: ProgressBar = view.findViewById(R.id.pbMaturity)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_harvest, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]

        holder.tvNameb.text = item.nameb
        holder.tvPlantName.text = item.plant_name
        holder.tvHarvestDate.text = "คาดว่าเก็บเกี่ยว: ${item.harvest_date}"
        // percent is used as the bar's progress without scaling.
        holder.pbMaturity.progress = item.percent

        // Logic to change color based on urgency
        val days = item.days_left
        holder.tvDaysLeft.text = "อีก $days วัน"

        // Days of 15 or fewer, including zero or negative values, are red; 16 to 30 are orange;
        // anything above 30 is green. For example, 20 fails the first test and passes the second,
        // so it is orange. Every branch sets both colours, so a recycled row never keeps the
        // previous item's colour.
        when {
            days <= 15 -> { // ใกล้ (ไม่เกิน 15 วัน) เป็นสีแดง
                holder.tvDaysLeft.setTextColor(Color.RED)
                holder.pbMaturity.progressTintList = ColorStateList.valueOf(Color.RED)
            }
            days <= 30 -> { // ปานกลาง (16-30 วัน) เป็นสีส้ม
                holder.tvDaysLeft.setTextColor(Color.parseColor("#FF9800"))
                holder.pbMaturity.progressTintList = ColorStateList.valueOf(Color.parseColor("#FF9800"))
            }
            else -> { // ยังอีกนาน (>30 วัน) เป็นสีเขียว
                holder.tvDaysLeft.setTextColor(Color.parseColor("#4CAF50"))
                holder.pbMaturity.progressTintList = ColorStateList.valueOf(Color.parseColor("#4CAF50"))
            }
        }

        // Open the farm map on click
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = Intent(context, FarmMapActivity::class.java)

            // ส่ง ID ของแปลงที่ต้องการโฟกัสไป
            intent.putExtra("GO_TO_IDP", item.idp)

            // Reuse an existing map screen instead of stacking a new one
            intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            context.startActivity(intent)
        }
    }

    /**
     * The item count follows the size of the list passed to the constructor.
     */
    override fun getItemCount(): Int = list.size
}

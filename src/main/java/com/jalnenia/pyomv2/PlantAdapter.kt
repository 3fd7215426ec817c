/*
 * Binds a fixed list of Plant records to rows of the item_plant layout. Each row shows the id,
 * name, zone and planting date, with a placeholder when a field is null. A tap passes that row's
 * Plant to the click callback supplied by the caller.
 */
package com.jalnenia.pyomv2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class PlantAdapter(
    private val plantList: List<Plant>,
    private val onItemClick: (Plant) -> Unit
) : RecyclerView.Adapter<PlantAdapter.PlantViewHolder>() {

    class PlantViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvIdp: TextView = view.findViewById(R.id.tvPlantIdp)
        val tvLocation: TextView = view.findViewById(R.id.tvPlantLocation)
        val tvDate: TextView = view.findViewById(R.id.tvPlantDate)

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PlantViewHolder {
        // attachToRoot is false because RecyclerView attaches the row itself; passing parent still
        // gives the row its layout params.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_plant, parent, false)
        return PlantViewHolder(view)
    }

    override fun onBindViewHolder(holder: PlantViewHolder, position: Int) {
        val plant = plantList[position]

        // A null name or zone prints the placeholder text. A null date prints "-".
        holder.tvIdp.text = "🆔: ${plant.idp} 🌳: ${plant.nameb ?: "ไม่ระบุ"}"
        holder.tvLocation.text = "📍 สถานที่: ${plant.zones ?: "ไม่ระบุ"}"
        holder.tvDate.text = "📅 วันที่ปลูก: ${plant.plant_date ?: "-"}"

        // Tapping a row hands the plant to the caller's onItemClick.
        holder.itemView.setOnClickListener {
            onItemClick(plant)
        }
    }

    /**
     * The list is fixed at construction, so the count only changes if a new adapter is set.
     */
    override fun getItemCount(): Int = plantList.size
}

/*
 * Shows plant records in a RecyclerView and keeps the full list next to the filtered subset that
 * rows bind from. updateList swaps in new data and reapplies the saved search text and type.
 * Tapping a row opens DetailActivity with that row's record.
 */
package com.jalnenia.pyomv2

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class BotanyAdapter(private var botanyList: List<Botany>) :
    RecyclerView.Adapter<BotanyAdapter.BotanyViewHolder>() {

    /**
     * Holds every record received. botanyList holds only the records that pass the current filter.
     */
    private var botanyListFull: List<Botany> = botanyList
    
    // ตัวแปรเก็บสถานะการกรองปัจจุบัน
    private var currentQuery: String = ""
    /**
     * "ALL" turns off the type test. Any other value must equal typeb exactly.
     */
    private var currentType: String = "ALL"

    fun updateList(newList: List<Botany>) {
        botanyListFull = newList
        // Reapplying the saved filter keeps the user's search and type choice when the data is
        // refreshed.
        filter(currentQuery, currentType)
    }

    /**
     * Both defaults reuse the stored state, so filter(query = "ab") changes only the text and
     * keeps the chosen type.
     */
    fun filter(query: String = currentQuery, type: String = currentType) {
        currentQuery = query
        currentType = type

        val filteredList = botanyListFull.filter { botany ->
            val matchesQuery = if (currentQuery.isEmpty()) true else {
                // A record with a null nameb never matches a non-empty query.
                botany.nameb?.contains(currentQuery, ignoreCase = true) == true
            }
            val matchesType = if (currentType == "ALL") true else {
                botany.typeb == currentType
            }
            matchesQuery && matchesType
        }
        
        botanyList = filteredList
        notifyDataSetChanged()
    }

    class BotanyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvNameb: TextView = view.findViewById(R.id.tvNameb)
        val tvName1: TextView = view.findViewById(R.id.tvName1)
        val tvTypeb: TextView = view.findViewById(R.id.tvTypeb)
        val tvIdB: TextView = view.findViewById(R.id.tvIDB)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BotanyViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_botany, parent, false)
        return BotanyViewHolder(view)
    }

    override fun onBindViewHolder(holder: BotanyViewHolder, position: Int) {
        val botany = botanyList[position]
        
        // Same mapping as thaiTypeName, except that a null code shows "-".
        val typeName = when (botany.typeb) {
            "0" -> "ไม้ยืนต้น"
            "1" -> "ไม้ล้มลุก"
            "2" -> "ไม้เลื้อย"
            "3" -> "ไม้ประดับ"
            "4" -> "พืชผักสวนครัว"
            "5" -> "สมุนไพร"
            else -> botany.typeb ?: "-"
        }
        
        holder.tvNameb.text = "🌳 ${botany.nameb ?: "-"}"
        holder.tvName1.text = botany.name1 ?: "-"
        holder.tvTypeb.text = "🍃 ประเภท: $typeName"
        holder.tvIdB.text = "🆔 ${botany.idb}"

        holder.itemView.setOnClickListener {
            val intent = Intent(holder.itemView.context, DetailActivity::class.java)
            // Passing the whole record works because Botany implements Serializable.
            intent.putExtra("BOTANY_DATA", botany)
            holder.itemView.context.startActivity(intent)
        }
    }

    /**
     * Counts only the filtered rows, not the full list.
     */
    fun getCurrentCount(): Int = botanyList.size

    override fun getItemCount() = botanyList.size
}

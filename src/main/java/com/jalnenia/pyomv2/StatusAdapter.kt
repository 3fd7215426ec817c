/*
 * Each row shows one string, and taps on that row's edit or delete button pass that same string to
 * the matching callback. Rows are told apart only by value, so two equal names give identical
 * callbacks. updateData swaps in a new list reference and redraws every row.
 */
package com.jalnenia.pyomv2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * Lists the status names in item_status rows; edit and delete are handed back to the screen.
 */
class StatusAdapter(
    private var list: List<String>,
    private val onEditClick: (String) -> Unit,
    private val onDeleteClick: (String) -> Unit
) : RecyclerView.Adapter<StatusAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val tvStatusName: TextView = view.findViewById(R.id.tvStatusName)
        val btnEdit: Button = view.findViewById(R.id.btnEdit)
        val btnDelete: Button = view.findViewById(R.id.btnDelete)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_status, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val status = list[position]
        holder.tvStatusName.text = status
        // Listeners are bound again on every bind, so a recycled row reports the name it shows
        // now.
        holder.btnEdit.setOnClickListener { onEditClick(status) }
        holder.btnDelete.setOnClickListener { onDeleteClick(status) }
    }

    override fun getItemCount(): Int = list.size

    // รับรายการใหม่จากเซิร์ฟเวอร์แล้ววาดใหม่ทั้งหมด
    fun updateData(newList: List<String>) {
        list = newList
        // No diff is computed, so every visible row is rebound even if only one name changed.
        notifyDataSetChanged()
    }
}

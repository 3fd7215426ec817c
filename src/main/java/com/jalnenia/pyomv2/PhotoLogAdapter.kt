/*
 * Binds a fixed list of PlantPhoto items to item_photo_log rows, each showing a shortened date and
 * an image Glide loads from the server. Tapping a row opens FullImageActivity with the image URL
 * and the photo id.
 */
package com.jalnenia.pyomv2

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide

class PhotoLogAdapter(private val photos: List<PlantPhoto>) :
    RecyclerView.Adapter<PhotoLogAdapter.PhotoViewHolder>() {

    /**
     * Both views are looked up once per inflated row, so binding does not search the layout again.
     */
    class PhotoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivLog: ImageView = view.findViewById(R.id.ivPhotoLogItem)
        val tvDate: TextView = view.findViewById(R.id.tvLogDate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhotoViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_photo_log, parent, false)
        return PhotoViewHolder(view)
    }

    override fun onBindViewHolder(holder: PhotoViewHolder, position: Int) {
        val photo = photos[position]

        // Null becomes empty; strings of 10 or more characters keep their first 10, so a
        // 19-character timestamp is cut to 10, and shorter strings pass through unchanged.
        val cleanDate = (photo.record_date ?: "").let { date ->
            if (date.length >= 10) date.substring(0, 10) else date
        }
        holder.tvDate.text = cleanDate

        // The URL is SERVER_ROOT followed by pyomapp/ and the stored relative path.
        val imageUrl = "${RetrofitClient.SERVER_ROOT}pyomapp/${photo.photo_path}"
        Glide.with(holder.itemView.context)
            .load(imageUrl)
            .centerCrop()
            .into(holder.ivLog)

        // The listener is set on every bind, so a recycled view opens the photo now at its
        // position.
        holder.itemView.setOnClickListener {
            val context = holder.itemView.context
            val intent = android.content.Intent(context, FullImageActivity::class.java).apply {
                putExtra("IMAGE_URL", "${RetrofitClient.SERVER_ROOT}pyomapp/${photo.photo_path}")
                putExtra("LOG_ID", photo.id_photo)
            }
            context.startActivity(intent)
        }
    }

    override fun getItemCount(): Int = photos.size
}

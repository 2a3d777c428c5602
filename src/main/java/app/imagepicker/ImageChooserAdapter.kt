/*
 * Shows a list of ImageHolder bitmaps in a RecyclerView, one row per item. Each row is inflated
 * from a single layout, and its ImageView receives the item's bitmap on bind. The adapter reads
 * the caller's list directly rather than a copy, so changes to that list appear only after the
 * caller notifies the adapter.
 */
package app.imagepicker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.image3.ImageHolder
import com.mellavel.R

class ImageChooserAdapter(
    val context: Context, val items: ArrayList<ImageHolder>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    class ImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.createHopperImageSingleRow)
        fun bind(sliderItem: ImageHolder) {
            imageView.setImageBitmap(sliderItem.image)
        }
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // Only ImageViewHolder rows are bound; any other holder type is left unchanged.
        when (holder) {
            is ImageViewHolder -> holder.bind(items[position])
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // attachToRoot is false because RecyclerView adds the row itself; parent is passed so the
        // row's layout params resolve against it.
        return ImageViewHolder(LayoutInflater.from(context).inflate(R.layout.create_hopper_choose_image_single_row, parent, false))
    }
}

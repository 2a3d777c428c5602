/*
 * Shows each string in data as one tag row, with one TagViewHolder inflated from the tags item
 * layout per row.
 */
package app.hopper.selection

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.selecthopperholders.TagViewHolder
import com.mellavel.R

class HopperTagsAdapter(val context: Context,
                        val data: List<String>
): RecyclerView.Adapter<RecyclerView.ViewHolder>()
{

    override fun getItemCount(): Int {
        return data.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return TagViewHolder(inflater.inflate(R.layout.select_hopper_tags_item_single_row, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // onCreateViewHolder only ever returns TagViewHolder, so this check passes for every row
        // and the string at the same index becomes the tag text.
        if (holder is TagViewHolder){
            val item = data[position]
            holder.tagText.text = item
        }
    }
}

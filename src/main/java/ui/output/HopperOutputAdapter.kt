/*
 * Binds a list of HopperOutput items to RecyclerView rows and reads the list only while holding a
 * private lock. Every position reports the regular type, so each row created here is an
 * OutputCellViewHolder that binds its item. The filter branches run only for other type values.
 */
package ui.output

import app.output.OutputViewType
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.hopper.output.FilterCellViewHolder
import app.hopper.output.OutputCellViewHolder
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput

class HopperOutputAdapter(val context: Context, private val items: MutableList<HopperOutput>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    // Guards every access to items
    private val lock = Any()

    override fun getItemCount(): Int {
        // The size is read under the same lock that bind uses to read items.
        return synchronized(lock) {
            items.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        // The type is constant, so RecyclerView keeps one pool of holders and never asks for the
        // filter layout.
        return OutputViewType.REGULAR_VIEW_HOLDER.value
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        synchronized(lock) {
            // An out-of-range position returns early and leaves the holder showing whatever it
            // last held.
            if (position < 0 || position >= items.size) {
                return
            }
            // The check and the lookup sit inside one lock, so both see the same list size.
            if (holder is OutputCellViewHolder) {
                holder.bind(items[position])
            } else if (holder is FilterCellViewHolder) {
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == OutputViewType.REGULAR_VIEW_HOLDER.value) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.output_cell_single_row, parent, false)
            return OutputCellViewHolder(v)
        }
        else if (viewType == OutputViewType.FILTER_VIEW_HOLDER.value) {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.output_filter_cell_single_row, parent, false)
            return FilterCellViewHolder(v)
        } else {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.output_filter_cell_single_row, parent, false)
            return OutputCellViewHolder(v)
        }
    }
}

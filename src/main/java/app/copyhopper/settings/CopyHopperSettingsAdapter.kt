package app.copyhopper.settings

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cells.BuySellRadioSelectionViewHolder
import app.cells.CopyHopperTextInputViewHolder
import config.HopperConfigStore
import app.settings.SettingViewType
import app.viewtype.ViewTypeHolder
import com.mellavel.R

/**
 * The adapter class for the recycler view
 */
class CopyHopperSettingsAdapter(val context: Context,
                                var items: ArrayList<ViewTypeHolder>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Updates the items for the adapter and notifies that the dataset changed.
     */
    fun updateItems(itemsw: ArrayList<ViewTypeHolder>) {
        this.items = itemsw
        this.notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        val hopper = HopperConfigStore.instance;
        val allKeys = hopper.values
        val buyOrderType = allKeys["buy_order_type"] as String?
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when(holder) {
            is BuySellRadioSelectionViewHolder -> {
                holder.bind(context, position)
            }
            is CopyHopperTextInputViewHolder -> {
                holder.bind(context, position)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            SettingViewType.RADIO_SELECTION_VIEW_HOLDER.id -> {
                val view = LayoutInflater.from(this.context)
                    .inflate(
                        R.layout.copy_hopper_radio_button_selection_cell_single_row,
                        parent,
                        false
                    )
                return BuySellRadioSelectionViewHolder(view)
            }
            SettingViewType.TEXT_INPUT_VIEW_HOLDER.id -> {
                val view = LayoutInflater.from(this.context)
                    .inflate(
                        R.layout.copy_hopper_settings_text_input_cell_single_row,
                        parent,
                        false
                    )
                return CopyHopperTextInputViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(this.context)
                    .inflate(
                        R.layout.copy_hopper_radio_button_selection_cell_single_row,
                        parent,
                        false
                    )
                return BuySellRadioSelectionViewHolder(view)
            }
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        when(holder) {
            is BuySellRadioSelectionViewHolder -> {
                holder.rootView.setOnClickListener(null)
            }
            is CopyHopperTextInputViewHolder -> {
                holder.rootView.setOnClickListener(null)
            }
        }
    }
}

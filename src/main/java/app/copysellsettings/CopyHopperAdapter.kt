package app.copysellsettings

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.cells.BuySellRadioSelectionViewHolder
import app.cells.CopyHopperTextInputViewHolder
import app.copyhopper.cells.CopyHopperSellSettingsCell
import app.copyhopper.cells.CopyHopperTextInputCell
import app.settings.SettingViewType as ViewHolderType
import app.viewtype.ViewTypeHolder
import com.mellavel.R
import java.util.ArrayList

/**
 * Mixes radio-selection and text-input rows. Each item's viewType id decides which cell is
 * created.
 */
class CopyHopperAdapter(val context: Context, val items:
    ArrayList<ViewTypeHolder>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // This must match a ViewHolderType id checked in onCreateViewHolder. Any other id gets a
        // radio-selection cell.
        return items.get(position).viewType.id
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is CopyHopperSellSettingsCell) {
            // These holders are never reused. Each bound cell keeps its own view and state, at the
            // cost of inflating new rows while scrolling.
            holder.setIsRecyclable(false)
            holder.bind(this.context, position)
        } else if (holder is CopyHopperTextInputCell) {
            holder.setIsRecyclable(false)
            holder.bind(this.context, position)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolderType = viewType

        if (viewHolderType == ViewHolderType.RADIO_SELECTION_VIEW_HOLDER.id) {
            val view = LayoutInflater.from(this.context)
                .inflate(R.layout.copy_hopper_radio_button_selection_cell_single_row, parent,
                    false)

            return CopyHopperSellSettingsCell(view)
        } else if (viewHolderType == ViewHolderType.TEXT_INPUT_VIEW_HOLDER.id) {
            val view = LayoutInflater.from(this.context)
                .inflate(R.layout.copy_hopper_settings_text_input_cell_single_row, parent,
                    false)

            return CopyHopperTextInputCell(view)
        } else {
            val view = LayoutInflater.from(this.context)
                .inflate(R.layout.copy_hopper_radio_button_selection_cell_single_row, parent,
                    false)

            return CopyHopperSellSettingsCell(view)
        }
    }

    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)

        // Listeners are cleared only for holders of these two types. Any other holder is recycled
        // as it is.
        if (holder is BuySellRadioSelectionViewHolder) {
            holder.rootView.setOnClickListener(null)
        } else if (holder is CopyHopperTextInputViewHolder) {
            holder.rootView.setOnClickListener(null)
        }
    }
}

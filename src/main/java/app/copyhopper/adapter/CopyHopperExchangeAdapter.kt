package app.copyhopper.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.analytics.HopperSession
import app.apikey.ui.ApiKeyViewHolder
import app.apikey.ui.BinanceUpdateViewHolder
import app.apikey.ui.CopyHopperExchangeExpandableCellViewHolder
import app.apikey.ui.CopyHopperExchangeInformationCellViewHolder
import app.apikey.ui.CopyHopperExchangeViewHolder
import app.apikey.ui.CopyHopperSelectionViewHolder
import app.apikey.ui.CopyHopperSwitchViewHolder
import app.copyhopper.types.CopyHopperCellType
import app.copyhopper.items.ApiViewType
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen
import java.util.ArrayList

/**
 * Shows one row per item. Each item's viewType.type picks the layout and holder, and holders bind
 * by position into items.
 */
class CopyHopperExchangeAdapter(val context: Context, val items: ArrayList<ApiViewType>, val parent: CopyHopperExchangeScreen) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Called when the copy control in the whitelist row is tapped. While it is null, taps do
     * nothing.
     */
    public var clickListener: (() -> Unit)? = null

    override fun getItemViewType(position: Int): Int {
        return items[position].viewType.type
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is CopyHopperSwitchViewHolder -> holder.bind(context)
            is CopyHopperExchangeViewHolder -> holder.bind(context, position)
            is CopyHopperExchangeInformationCellViewHolder -> holder.bind(context, position)
            is CopyHopperSelectionViewHolder -> holder.bindRow(context, position, parent)
            is CopyHopperExchangeExpandableCellViewHolder -> holder.bind(context, position)
            is ApiKeyViewHolder -> holder.bind(context, position, items)
            is BinanceUpdateViewHolder -> {
                // The description contains a '#' placeholder, which is replaced by the exchange's
                // display name below.
                val binanceUsErrorText = context.getString(R.string.binance_error_view_description_text)
                // Missing notes are shown as empty text instead of failing.
                val notes = TradingSettings.getInstance().notes ?: ""
                val exchange = (HopperSession.instance.hopper?.exchange ?: "").lowercase()
                val description = if (exchange == "kucoin") {
                    binanceUsErrorText.replace("#","KuCoin")
                } else if ((HopperSession.instance.hopper?.exchange ?: "").lowercase() == "binanceus") {
                    binanceUsErrorText.replace("#","Binance.us")
                } else {
                    // For any other exchange, its raw name is shown with the first letter
                    // titlecased, e.g. "kraken" becomes "Kraken". A missing exchange leaves the
                    // placeholder replaced by empty text.
                    var exchangeName = HopperSession.instance.hopper?.exchange ?: ""
                    if (exchangeName.isNotEmpty()) {
                        exchangeName = exchangeName.replaceFirstChar { it.titlecase() }
                    }
                    binanceUsErrorText.replace("#",exchangeName)
                }
                holder.ipText.text = notes
                holder.descriptionText.text = description
                // The lambda reads clickListener at tap time, so a listener assigned after binding
                // still receives taps.
                holder.copyText.setOnClickListener {
                    clickListener?.invoke()
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Each branch must match a CopyHopperCellType value that getItemViewType can return.
        // Otherwise the row falls through to the default below.
        if (viewType == CopyHopperCellType.SWITCH_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_switch_cell_single_row, parent, false)
            return CopyHopperSwitchViewHolder(view)
        } else if (viewType == CopyHopperCellType.REGULAR_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_regular_cell_single_row, parent, false)
            return CopyHopperExchangeViewHolder(view)
        } else if (viewType == CopyHopperCellType.INFO_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_information_cell_single_row, parent, false)
            return CopyHopperExchangeInformationCellViewHolder(view)
        } else if (viewType == CopyHopperCellType.SELECTION_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_selection_cell_single_row, parent, false)
            return CopyHopperSelectionViewHolder(view)
        } else if (viewType == CopyHopperCellType.FOLDABLE_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_expandable_cell_single_row, parent, false)
            return CopyHopperExchangeExpandableCellViewHolder(view)
        } else if (viewType == CopyHopperCellType.API_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_api_cell_single_row, parent, false)
            return ApiKeyViewHolder(view)
        } else if (viewType == CopyHopperCellType.BINANCE_WHITELIST_CELL.type) {
            val view = LayoutInflater.from(context).inflate(R.layout.binance_whitelist_view_single_row, parent, false)
            return BinanceUpdateViewHolder(view)
        } else {
            // Unknown view types fall back to the switch row instead of throwing.
            val view = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_switch_cell_single_row, parent, false)
            return CopyHopperSwitchViewHolder(view)
        }
    }
}

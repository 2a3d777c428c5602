/*
 * Shows a list of hopper rows in a RecyclerView, where an item flagged isNew gets a single
 * "create" cell and every other item gets a detail cell. The hoppers list drives the item count
 * and the view type of each row. A detail row takes its image and name from the adapter's own
 * item, but takes its bot type, open-position count and balances from
 * HopperSession.instance.hoppers at position - 1. The two lists therefore line up only when
 * exactly one row comes before the detail rows. The percentage cell compares the start balance
 * with the total currency and is styled green for zero or gain and red for loss.
 */
package app.hopper.selection

import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.hopper.HopperState
import app.hopper.SettingEntry
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseApplication
import com.mellavel.R
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType

/**
 * The size of hoppers sets getItemCount. Each element's isNew flag picks that row's layout in
 * getItemViewType.
 */
class CreateHopperAdapter(val context: Context,
                          val hoppers: ArrayList<HopperState>,
                          val openPositionCounts: List<SettingEntry>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * The view type ids returned by getItemViewType and matched again in onCreateViewHolder.
     */
    companion object {
        const val VIEW_TYPE_CREATE = 1
        const val VIEW_TYPE_YOUR_HOPPER = 2
    }

    override fun getItemCount(): Int {
        return hoppers.size
    }

    override fun getItemViewType(position: Int): Int {
        // For example, with [new, existing, existing] the types are 1, 2, 2.
        if (hoppers[position].isNew) return VIEW_TYPE_CREATE else return VIEW_TYPE_YOUR_HOPPER
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // getItemViewType only returns the two constants, so the else branch's fallback to the
        // create layout is never reached from this adapter.
        when (viewType) {
            VIEW_TYPE_CREATE -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.create_hopper_cell_single_row, parent, false)
                return CreateHopperViewHolder(itemView)
            }
            VIEW_TYPE_YOUR_HOPPER -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.create_hopper_your_hopper_cell_single_row, parent, false)
                return YourHopperViewHolder(itemView)
            }
            else -> {
                val itemView = LayoutInflater.from(context).inflate(R.layout.create_hopper_cell_single_row, parent, false)
                return CreateHopperViewHolder(itemView)
            }
        }
    }

    /**
     * Binding only sets its text to the create_hopper string.
     */
    class CreateHopperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val context: Context = itemView.context
        val textView: TextView = itemView.findViewById(R.id.createHopperCellText33)
    }

    /**
     * Holds the four views filled for an existing hopper: name, image, open-position count and
     * percentage change.
     */
    class YourHopperViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val nameText: TextView = itemView.findViewById(R.id.yourHopperNameText)
        val image: ImageView = itemView.findViewById(R.id.yourHopperImage)
        val openPositionsText: TextView = itemView.findViewById(R.id.yourHopperOpenPositions)
        val percentageText: TextView = itemView.findViewById(R.id.yourHopperPercentageText)

    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder is CreateHopperViewHolder) {
            holder.textView.text = context.getString(R.string.create_hopper)
        } else if (holder is YourHopperViewHolder) {

            // When the session holds no hopper list, this row's views are left as they were and
            // nothing is bound.
            HopperSession.instance.hoppers ?: return
            // Shifted by one from the adapter index, so adapter position 1 reads session entry 0.
            val hopper = HopperSession.instance.hoppers?.get(position - 1)
            val itemHopper = hoppers[position].hopper

            // A null or empty image URL skips Picasso and shows the bundled drawable. Otherwise
            // that drawable is the placeholder while the image loads.
            if ((itemHopper?.image ?: "") != "") {
                Picasso.get()
                    .load(itemHopper?.image ?: "")
                    .placeholder(R.drawable.mock_hopper_image)
                    .into(holder.image)
            } else {
                holder.image.setImageResource(R.drawable.mock_hopper_image)
            }

            // A missing name shows the config_err string in place of the name.
            if (itemHopper?.name != null) {
                // Undo HTML-escaped ampersands in the name
                if (itemHopper?.name!!.contains("&;amp")
                    || itemHopper?.name!!.contains("&amp")
                    || itemHopper?.name!!.contains("amp")
                ) {
                    // Replacements run longest pattern first. "A &amp; B" becomes "A & B". A name
                    // like "Champ" passes the contains check but comes out unchanged, because it
                    // has no "amp;".
                    val hopperName =
                        itemHopper?.name!!.replace("&;amp", "&")
                            .replace("&amp;", "&")
                            .replace("amp;", "&")
                    holder.nameText.text = hopperName
                } else {
                    holder.nameText.text = itemHopper?.name
                }
            } else {
                holder.nameText.text = context.getString(R.string.config_err)
            }
            // These two bot types show the not_supported_bot_type text instead of a position
            // count.
            if (hopper?.botType == HopperBotType.MARKET_MAKER_HOPPER
                || hopper?.botType == HopperBotType.EXCHANGE_ARBITRAGE_HOPPER
            ) {
                holder.openPositionsText.text = context.getString(R.string.not_supported_bot_type)
            } else {
                // The count is shown only when the session hopper has both a name and an exchange,
                // giving for example "3 " followed by the open_positions_tutorial string.
                if (hopper?.name != null && hopper.exchange != null) {
                    holder.openPositionsText.text =
                        "${hopper.openPositionCount} ${context.getString(R.string.open_positions_tutorial)}"
                } else {
                    holder.openPositionsText.text = context.getString(R.string.config_err)
                }
            }

            // A null total currency or start balance counts as 0.0.
            var currency = hopper?.totalCurrency?.toDouble() ?: 0.toDouble()
            var startbalance = hopper?.startBalance?.toDouble() ?: 0.toDouble()
            // A zero start balance skips percentChange and shows "+0.0%" in the positive style, as
            // Kotlin prints 0.0 this way.
            if (startbalance == 0.0) {
                holder.percentageText.text = "+" + startbalance + "%"
                holder.percentageText.setTextColor(
                    ContextCompat.getColor(
                        BaseApplication.instance,
                        R.color.positive_color
                    )
                )
                holder.percentageText.setBackgroundResource(R.drawable.positive_background_shape)
            } else {
                var percent = MarketUtils.percentChange(startbalance, currency)
                if (percent >= 0) {
                    // Gains are rounded to two decimals with a plus sign, so 12.3456 shows
                    // "+12.35%". String.format uses the device's default locale, so the decimal
                    // separator can be a comma.
                    holder.percentageText.text = "+${String.format("%.2f", percent)}%"
                    holder.percentageText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.instance,
                            R.color.positive_color
                        )
                    )
                    holder.percentageText.setBackgroundResource(R.drawable.positive_background_shape)
                } else {
                    // Losses are not rounded and keep their own minus sign, so -3.14159 shows
                    // "-3.14159%".
                    holder.percentageText.text = "$percent%"
                    holder.percentageText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.instance,
                            R.color.negative_color
                        )
                    )
                    holder.percentageText.setBackgroundResource(R.drawable.negative_background_shape)
                }
            }
        }
    }
}

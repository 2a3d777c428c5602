/*
 * Shows ProductListing rows as single-choice packages, each with a radio image, title,
 * description, price and a picture chosen by position. selectedIndex, starting at 0, is the only
 * selection state: binding checks the row whose position equals it, and a tap sets it and maps
 * positions 0, 1 and 2 to "explorer", "adventure" and "hero". The tap then tells listener and the
 * hosting EditHopperChoosePackageScreen, and rebinds every row. The context must be that screen,
 * because the tap casts it.
 */
package app.subscription.choosepackage

import android.content.Context
import android.content.SharedPreferences
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.listing.ProductListing
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.select_package.EditHopperChoosePackageScreen

class ChoosePackageAdapter(val context: Context, val items: List<ProductListing>) :
  RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  private var preferences: SharedPreferences? = null
  var selectedIndex = 0
  /**
   * Optional callback that receives the package name on a tap at positions 0 to 2; taps at other
   * positions do not call it.
   */
  var listener: ((String) -> Unit?)? = null

  override fun getItemCount(): Int {
    return items.size
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, i: Int) {
    val listing = items[i]
    // Only ChoosePackageViewHolder rows are filled, which is the only holder type
    // onCreateViewHolder creates.
    if (holder is ChoosePackageAdapter.ChoosePackageViewHolder) {
        holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
        holder.radioButton.tag = i
        holder.title.text = listing.getTitle()
        holder.description.text = listing.getDescription()
        holder.price.text = listing.getPrice()

        // Sets the image on every bind so a recycled holder drops the previous row's state; with
        // selectedIndex 1, row 1 shows checked and rows 0 and 2 unchecked.
        when {
            selectedIndex == i -> {
                holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
            }
            else -> {
                holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
            }
        }

        // The listener captures i from this bind and is replaced whenever the holder is rebound.
        holder.itemView.setOnClickListener {
            selectedIndex = i
            // Positions without a package report an empty package name
            val selectedPackage = when (i) {
                0 -> {
                    if (listener != null) {
                        listener?.invoke("explorer")
                    }
                    "explorer"
                }
                1 -> {
                    if (listener != null) {
                        listener?.invoke("adventure")
                    }

                    "adventure"
                }
                2 -> {
                    if (listener != null) {
                        listener?.invoke("hero")
                    }

                    "hero"
                }
                else -> ""
            }

            (context as EditHopperChoosePackageScreen).updateSelectedPackage(selectedPackage)
            // Rebinds all rows so the old selection turns unchecked and the tapped row checked.
            notifyDataSetChanged()
        }

        // Only positions 0 to 2 set an image here; other positions leave the ImageView as inflated
        // or as last bound.
        when (i) {
            0 -> holder.image.setImageResource(R.drawable.app_explorer)
            1 -> holder.image.setImageResource(R.drawable.app_adventurer)
            2 -> holder.image.setImageResource(R.drawable.app_hero)
        }
    }
  }

  /**
   * The view type i is not used; every row uses the same cell layout.
   */
  override fun onCreateViewHolder(parent: ViewGroup, i: Int): RecyclerView.ViewHolder {
    return ChoosePackageViewHolder(
        LayoutInflater.from(parent.context)
            .inflate(R.layout.edit_hopper_subscription_choose_package_cell, parent, false))
  }

  /**
   * Looks up the five views once per inflated cell so binding does not repeat findViewById.
   */
  class ChoosePackageViewHolder internal constructor(view: View) :
    RecyclerView.ViewHolder(view) {

    val radioButton: ImageView = view.findViewById(R.id.choosePackageRadioButton)

    val image: ImageView = view.findViewById(R.id.choosePackageImage)

    val title: TextView = view.findViewById(R.id.choosePackageTitle)

    val description: TextView = view.findViewById(R.id.choosePackageDescription)

    val price: TextView = view.findViewById(R.id.choosePackagePrice)
  }
}

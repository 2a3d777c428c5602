/*
 * Binds a list of ManualBuyItem rows into a RecyclerView, copying each item's title, hints and
 * visibility flags onto a recycled row view. Expansion state lives in the items, not the views. A
 * tap or switch change flips the item's expanded flag and calls notifyItemChanged. That call
 * reruns onBindViewHolder, which rebuilds the expandable section's visibility from the flag. Row 0
 * acts as a collapsible header opened by tapping it, while every other row expands through its
 * switch.
 */
package manualbuy

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Switch
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.trademodels.ManualBuyItem
import com.mellavel.R
import com.google.android.material.textfield.TextInputLayout
import trade.ManualBuyFragment

class ManualBuyAdapter (val fragment: ManualBuyFragment, val items: List<ManualBuyItem>): RecyclerView.Adapter<ManualBuyAdapter.ManualBuyViewHolder>() {
    override fun onCreateViewHolder( parent: ViewGroup,
                                     viewType: Int): ManualBuyViewHolder {

        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false so that RecyclerView, not the inflater, adds the row to the
        // parent; viewType is ignored, so every row shares this one layout.
        val view = inflater.inflate(R.layout.manuel_buy_recycler_row, parent, false)
        return ManualBuyViewHolder(view)

    }

    override fun onBindViewHolder(holder: ManualBuyViewHolder, position: Int) {
        holder.title.text = items[position].title

        holder.firstItemLayout.hint = items[position].firstItemHint
        holder.secondItemLayout.hint = items[position].secondItemHint

        var manuelBuyIsExpanded = items[position].isExpanded()
        var manuelBuySwitchIsVisible = items[position].isSwitchVisible()
        var manuelBuyBottomLine2Visibility = items[position].isBottomLine2Visible()
        var manuelBuyFirstItemHidden = items[position].isFirstItemHidden()
        var manuelBuyIsCurrencyTextVisible = items[position].isCurrencyTextVisible()
        var manuelBuyIsCurrencyLineVisibility = items[position].isCurrencyLineVisible()


        // Each flag maps to VISIBLE or GONE; GONE removes the view from layout, so a collapsed
        // section takes no height.
        if(manuelBuyIsExpanded){
            holder.expandableLayout.visibility = View.VISIBLE
        } else{
            holder.expandableLayout.visibility = View.GONE
        }


        if(manuelBuySwitchIsVisible){
            holder.toggleSwitch.visibility = View.VISIBLE
        } else{
            holder.toggleSwitch.visibility = View.GONE
        }


        if(manuelBuyBottomLine2Visibility){
            holder.bottomLineView2.visibility = View.VISIBLE
        } else{
            holder.bottomLineView2.visibility = View.GONE
        }


        // Unlike the other flags, true here hides the view: a true value removes the first input
        // field.
        if(manuelBuyFirstItemHidden){
            holder.firstItemLayout.visibility = View.GONE
        } else{
            holder.firstItemLayout.visibility = View.VISIBLE
        }


        if(manuelBuyIsCurrencyTextVisible){
            holder.currencyText.visibility = View.VISIBLE
        } else{
            holder.currencyText.visibility = View.GONE
        }


        if(manuelBuyIsCurrencyLineVisibility){
            holder.currencyLineView.visibility = View.VISIBLE
        } else{
            holder.currencyLineView.visibility = View.GONE
        }


        holder.dropDownImage.visibility




        // Holders are reused for other positions, so the switch and currency label are reset on
        // every bind before the position-specific branch sets them again.
        holder.toggleSwitch.isChecked = false
        holder.currencyText.text = "BTC"


        // The header row shows the currency label whatever its item flag says. Tapping anywhere on
        // the row toggles expansion: tapping a collapsed row 0 sets expanded to true,
        // notifyItemChanged(0) rebinds it, and the rebind shows expandableLayout.
        if(position==0){
            holder.dropDownImage.visibility = View.VISIBLE
            holder.currencyText.visibility = View.VISIBLE
            holder.currencyText.text = "BTC"
            holder.constraintLayout.setOnClickListener{
                items[position].setExpanded(!items[position].isExpanded())
                notifyItemChanged(position)
            }

        }else{
            // INVISIBLE, unlike GONE, keeps the arrow's space in the layout.
            holder.dropDownImage.visibility= View.INVISIBLE
            // Clears a header click listener left on a holder that was last bound as row 0.
            holder.constraintLayout.setOnClickListener(null)
            // The item's expanded flag is flipped first in both branches. If the switch reads
            // unchecked, it is set back to checked and bottomLineView is shown. If it reads
            // checked, it is set to unchecked and bottomLineView2 is shown.
            holder.toggleSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                if(!holder.toggleSwitch.isChecked){
                    items[position].setExpanded(!items[position].isExpanded())
                    notifyItemChanged(position)
                    holder.toggleSwitch.isChecked = true

                    holder.bottomLineView.visibility = View.VISIBLE
                    holder.bottomLineView2.visibility = View.GONE
                }
                else{
                    items[position].setExpanded(!items[position].isExpanded())
                    notifyItemChanged(position)
                    holder.toggleSwitch.isChecked = false

                    holder.bottomLineView.visibility = View.GONE
                    holder.bottomLineView2.visibility = View.VISIBLE
                }

            }
        }

    }

    override fun getItemCount(): Int {
        return items.size
    }


    /**
     * Every child view is looked up once when the holder is created, so binding only sets
     * properties. Each cast throws if the layout lacks the id or holds a different view type
     * there.
     */
    class ManualBuyViewHolder (view: View): RecyclerView.ViewHolder(view){

        var title = itemView.findViewById(R.id.manuelBuyTitle) as TextView
        var profitText = itemView.findViewById(R.id.manuelBuyProfitText) as TextView
        var sellPriceText = itemView.findViewById(R.id.manuelBuySellPriceText) as TextView
        var firstItemLayout = itemView.findViewById(R.id.firstItemTextLayout) as TextInputLayout
        var secondItemLayout = itemView.findViewById(R.id.secondItemTextLayout) as TextInputLayout

        var toggleSwitch = itemView.findViewById(R.id.manuelBuySwitch) as Switch
        var bottomLineView2 = itemView.findViewById(R.id.manuelBuyBottomLineView2) as View
        var bottomLineView = itemView.findViewById(R.id.manuelBuyBottomLineView) as View

        var currencyText = itemView.findViewById(R.id.manuelBuyCurrencyText) as TextView
        var currencyLineView = itemView.findViewById(R.id.currencyLineView) as View

        var dropDownImage = itemView.findViewById(R.id.dropDownImageButton) as ImageView
        var expandableLayout = itemView.findViewById(R.id.manuelBuyExpandableLayout) as RelativeLayout
        var constraintLayout = itemView.findViewById(R.id.manuelBuyConstraintLayout) as ConstraintLayout

    }

}

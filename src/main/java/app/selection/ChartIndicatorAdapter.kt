/*
 * Draws ChartIndicator rows in a ListView and recycles row views through a holder stored in each
 * view's tag. Each indicator's selected flag decides the radio icon and the title color.
 * updateStyles replaces the list and makes the ListView query getCount and getView again.
 */
package app.selection

import android.app.Activity
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.trademodels.ChartIndicator
import com.mellavel.R

/**
 * ListView adapter that reuses the language row layout for chart indicators. styles must be non-null
 * whenever getCount or getView runs.
 */
class ChartIndicatorAdapter(activity: Activity?, candleStyleValue: List<ChartIndicator>): BaseAdapter() {
    var styles: List<ChartIndicator>? = candleStyleValue
    var activity: Activity? = null
    var inflater:LayoutInflater?=null
    init {

        // The inflater comes only from the constructor's activity. If that activity is null, the
        // inflater is null, inflate yields null at the first new row, and the root!! that follows
        // throws.
        inflater = (activity?.layoutInflater)
    }

    fun updateStyles(newStyles: List<ChartIndicator>?){
        this.styles = newStyles
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        return styles!!.size
    }

    /**
     * Returns the position itself, not the ChartIndicator at that position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var root = convertView
        val cellText: TextView?
        val checkBox: ImageView?

        val rowData = styles!![position]

        // A new view and holder are built only when the ListView offers no convertView to reuse.
        // Otherwise the existing view and its tagged holder are used.
        if(root == null){
            root = inflater?.inflate(R.layout.tab_menu_language_list_item, parent, false)
            val holder = ChartIndicatorHolder()
            cellText = root!!.findViewById<View>(R.id.languageCellTitleText) as TextView
            checkBox = root!!.findViewById<View>(R.id.languageCellCheckBox) as ImageView
            holder.title = cellText
            holder.checkBox = checkBox
            holder.title!!.text = rowData.name
            // The holder is kept in the tag so that reused rows skip the findViewById lookups.
            root!!.tag = holder
        }
        // This block runs for both new and recycled rows, so every row's text, icon and color are
        // reset for the current position.
        run {
            val holder = root!!.tag as ChartIndicatorHolder
            holder.title!!.text = rowData.name
            // Anything other than true, including null, draws the row as unselected.
            if (rowData.selected == true){
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
                holder.title!!.setTextColor(Color.parseColor("#00B2C8"))
            }else{
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
                holder.title!!.setTextColor(Color.parseColor("#303054"))
            }
        }

        return root!!
    }

    /**
     * Caches the two row views for each inflated row.
     */
    class ChartIndicatorHolder{
        var title: TextView?=null
        var checkBox: ImageView?=null

    }
}

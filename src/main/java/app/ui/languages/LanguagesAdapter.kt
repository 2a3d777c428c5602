/*
 * Binds a list of FlaggedText entries to rows that show the entry text and a checked or unchecked
 * radio drawable, depending on its enabled flag. updateLanguages swaps the list and asks the
 * attached list view to redraw. getView inflates a row only when no recycled view is given, and it
 * caches the row's two views in a ViewHolder stored as the row's tag so later binds skip the
 * lookups.
 */
package app.ui.languages

import android.app.Activity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import app.state.FlaggedText
import com.mellavel.R

class LanguagesAdapter : BaseAdapter {
    var languages: List<FlaggedText>?
    var activity: Activity?
    var inflater: LayoutInflater?

    constructor(activity: Activity?, languages: List<FlaggedText>?) {
        this.activity = activity
        this.languages = languages
        inflater = activity?.layoutInflater
    }

    fun updateLanguages(languages: List<FlaggedText>?) {
        this.languages = languages
        notifyDataSetChanged()
    }

    override fun getCount(): Int {
        // The list must be non-null once the adapter is in use; an empty list gives zero rows.
        return languages!!.size
    }

    override fun getItem(position: Int): Any {
        // Returns the position itself, not the FlaggedText, so callers of getItem must index
        // languages themselves.
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {

        val language = languages!![position]
        var holder: ViewHolder?
        var convertView = convertView
        if (convertView == null) {

            convertView = inflater?.inflate(R.layout.tab_menu_language_list_item, parent, false)
            holder = ViewHolder()

            holder.titleText = convertView!!.findViewById<View>(R.id.languageCellTitleText) as TextView
            holder.checkBox = convertView.findViewById<View>(R.id.languageCellCheckBox) as ImageView

            holder.titleText!!.text = language.text
            if (language.enabled){
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
            }else{
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
            }

            convertView.tag = holder
        }else{
            // A recycled row already carries its ViewHolder, so only the text and drawable are
            // bound again. Both are set on every call, so nothing carries over from the entry the
            // row showed before.
            holder = convertView.tag as ViewHolder
            holder.titleText!!.text =language.text

            if (language.enabled){
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
            }else{
                holder.checkBox!!.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
            }
        }

        return convertView
    }

    internal class ViewHolder {

        var titleText: TextView? = null
        var checkBox: ImageView? = null
    }

}

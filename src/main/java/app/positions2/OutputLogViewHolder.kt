/*
 * Row holder that fills in one log entry's time, type and message text from a HopperOutput each
 * time it is bound.
 */
package app.positions2

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.hopper.ui.PositionsDashboardFragment

import com.mellavel.R

import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class OutputLogViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {

    var rootView: View = view

    init {
        initViews()
    }

    fun initViews() {
    }

    fun bind(output: HopperOutput) {
        // logTime is in seconds and null counts as 0; toLong truncates before the value is scaled
        // to milliseconds, so 12.7 becomes 12000 ms.
        var date = Date((output.logTime ?: 0.0).toLong() * 1000)


        // The timestamp is formatted in the device's default locale and default time zone.
        val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
        val text = sdf.format(date)
        rootView.findViewById<TextView>(R.id.outputTimeText).text = text

        rootView.findViewById<TextView>(R.id.outputTitleText).text = output.logType
        rootView.findViewById<TextView>(R.id.outputText).text = output.logOutput
    }
}

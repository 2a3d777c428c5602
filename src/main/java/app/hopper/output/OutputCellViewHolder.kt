/*
 * Fills one log row from a HopperOutput: a relative timestamp, the log type as a capitalized
 * title, the output text, and an icon chosen by type.
 */
package app.hopper.output

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.format.RelativeTime
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperOutput
import java.util.Date

class OutputCellViewHolder(
        view: View,
): RecyclerView.ViewHolder(view) {
    val typeImage: ImageView = view.findViewById(R.id.outputTypeImage)
    val titleText: TextView = view.findViewById(R.id.outputTypeTitleText)
    val descriptionText: TextView = view.findViewById(R.id.outputDescriptionText)
    val dateText: TextView = view.findViewById(R.id.outputDateText)

    fun bind(output: HopperOutput) {
        // logTime is in seconds
        val date = Date((output.logTime ?: 0.0).toLong() * 1000)
        dateText.text = RelativeTime.format(date)

        // "error" becomes "Error", and a null type gives an empty title.
        val type = (output.logType ?: "").replaceFirstChar { it.titlecase() }
        titleText.text = type
        descriptionText.text = output.logOutput
        // The match is exact and case-sensitive, so any other value, including null or "Error",
        // gets the info icon.
        if (output.logType == "error") {
            typeImage.setBackgroundResource(R.drawable.ic_output_error_icon)
        } else {
            typeImage.setBackgroundResource(R.drawable.ic_output_info_icon)
        }
    }
}

/*
 * Styles a two-tab header in a list row so that the tapped tab is highlighted and the other tab is
 * dimmed. Construction finds the four child views, loads two fonts once, and attaches click
 * listeners that capture those fonts. Each click rewrites the colours and typefaces on both tabs,
 * so the current selection exists only in the views' own styling.
 */
package app.positions2

import android.graphics.Color
import android.graphics.Typeface
import android.view.View
import android.widget.TextView

import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView

import app.hopper.ui.PositionsDashboardFragment

import com.mellavel.R

class HopperSignallerViewHolder(view: View, fragment: PositionsDashboardFragment) : RecyclerView.ViewHolder(view) {

    var rootView: View = view

    lateinit var hopperText: TextView
    lateinit var signallerText: TextView
    lateinit var hopperLine: View
    lateinit var signalLine: View

    /**
     * findViews must run before bindTabClickListeners, because bindTabClickListeners reads
     * hopperText, and reading an unassigned lateinit property throws.
     */
    init {
        findViews()
        bindTabClickListeners()
    }

    private fun onHopperTabClick(holder: HopperSignallerViewHolder, semiboldFont: Typeface?, regularFont: Typeface?, view: View) {
        holder.hopperText.setTextColor(Color.parseColor("#00B2C8"))
        holder.hopperText.typeface = semiboldFont
        holder.hopperLine.setBackgroundColor(Color.parseColor("#00B2C8"))
        holder.signallerText.setTextColor(Color.parseColor("#5A5B72"))
        holder.signallerText.typeface = regularFont
        holder.signalLine.setBackgroundColor(Color.parseColor("#E2E2E9"))
    }

    /**
     * This is the mirror of onHopperTabClick: the accent colour moves to the signaller text and
     * line, and the hopper side takes the muted colours.
     */
    private fun onSignallerTabClick(holder: HopperSignallerViewHolder, semiboldFont: Typeface?, regularFont: Typeface?, view: View) {
        holder.hopperText.setTextColor(Color.parseColor("#5A5B72"))
        holder.hopperText.typeface = semiboldFont
        holder.hopperLine.setBackgroundColor(Color.parseColor("#E2E2E9"))
        holder.signallerText.setTextColor(Color.parseColor("#00B2C8"))
        holder.signallerText.typeface = regularFont
        holder.signalLine.setBackgroundColor(Color.parseColor("#00B2C8"))
    }

    fun bindTabClickListeners() {
        // Both fonts are loaded once per holder and captured by both listeners; getFont returns a
        // nullable Typeface, which is why the handler parameters are nullable.
        var regularFont = ResourcesCompat.getFont(hopperText.context, R.font.sourcesans_pro_regular)
        var semiboldFont = ResourcesCompat.getFont(hopperText.context, R.font.sourcesans_pro_semibold)

        var that = this

        hopperText.setOnClickListener {
            onHopperTabClick(that, semiboldFont, regularFont, it)
        }
        signallerText.setOnClickListener {
            // The fonts are passed in swapped order, so inside onSignallerTabClick the hopper text
            // gets the regular font and the signaller text gets the semibold one.
            onSignallerTabClick(that, regularFont, semiboldFont, it)
        }
    }

    fun findViews() {
        hopperText = rootView.findViewById(R.id.outputHopperText)
        signallerText = rootView.findViewById(R.id.outputSignallerText)
        hopperLine = rootView.findViewById(R.id.outputHopperLine)
        signalLine = rootView.findViewById(R.id.outputSignallerLine)
    }

    fun bind(position: Int) {
    }
}

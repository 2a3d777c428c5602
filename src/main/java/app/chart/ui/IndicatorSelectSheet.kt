/*
 * Dialog that lists a fixed set of ten chart indicators in a ListView. A tap marks the chosen item
 * as selected and clears the item chosen before it. It then redraws the list through the adapter
 * and fires the item's onSelected callback. The close button dismisses the dialog.
 */
package app.chart.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ImageView
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import app.trademodels.ChartIndicator
import app.selection.ChartIndicatorAdapter
import com.mellavel.R

class IndicatorSelectSheet : DialogFragment() {
    /**
     * Index of the last tapped indicator. The value -1 means no indicator has been tapped yet.
     */
    var selectedIndex = -1
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val root = inflater.inflate(R.layout.fragment_select_indicators, container, false)
        val list = root.findViewById<ListView>(R.id.selectIndicatorListView)
        val close = root.findViewById<ImageView>(R.id.indicatorCloseButton)
        // Rebuilt on every onCreateView, with each entry starting unselected.
        val mockIndicators = mutableListOf<ChartIndicator>()
        mockIndicators.add(ChartIndicator("Accumulation / Distribution", false))
        mockIndicators.add(ChartIndicator("Accumulative Swing Index", false))
        mockIndicators.add(ChartIndicator("Advance / Decline", false))
        mockIndicators.add(ChartIndicator("Arnaud Legoux Moving Average", false))
        mockIndicators.add(ChartIndicator("Aroon", false))
        mockIndicators.add(ChartIndicator("Average Directional Index", false))
        mockIndicators.add(ChartIndicator("Averange True Range", false))
        mockIndicators.add(ChartIndicator("Awesome Oscillator", false))
        mockIndicators.add(ChartIndicator("Balance of Power", false))
        mockIndicators.add(ChartIndicator("Bollinger Bands", false))
        val adapter = ChartIndicatorAdapter(this.activity, mockIndicators)
        list.adapter = adapter

        list.onItemClickListener =
            AdapterView.OnItemClickListener { adapterView, view, i, _ ->
                mockIndicators[i].selected = true
                // Clears the earlier choice after the new one is set. For example, tapping item 2
                // and then item 5 leaves only item 5 selected and selectedIndex at 5.
                if (selectedIndex > -1)
                    mockIndicators[selectedIndex].selected = false
                selectedIndex = i
                // The adapter restyles the list before the item's own callback runs.
                adapter.updateStyles(mockIndicators)
                mockIndicators[i].onSelected()
            }

        close.setOnClickListener {
            this.dismiss()
        }
        return root
    }
}

/*
 * Shows a full-screen dialog that lists coin balances in a vertical RecyclerView through
 * HoldingTimeAdapter. The rows come from a fixed list built in onCreateView, and the back image
 * dismisses the dialog.
 */
package app.holdingtimes

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import app.balance.CoinBalance
import app.positions.adapter2.HoldingTimeAdapter

import com.mellavel.R

class HoldingTimesDialogFragment : DialogFragment() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // setStyle takes effect only if it is called before the dialog is created, which is why it
        // is called in onCreate. This style makes the dialog full-screen, with a light theme and
        // no action bar.
        setStyle(STYLE_NORMAL,
            android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view =  inflater.inflate(R.layout.fragment_holding_times_positions, container, false)

        //test data for RecyclerView
        val items = mutableListOf<CoinBalance>()
        // Each entry pairs a coin symbol with its amount held as a string, so no numeric parsing
        // happens here.
        items.add(CoinBalance("ADA" , "40.2191000"))
        items.add(CoinBalance("BCH" , "0.00003584"))
        items.add(CoinBalance("TRX" , "0.00003212"))
        items.add(CoinBalance("ETC" , "40.2191000"))
        items.add(CoinBalance("EOS" , "40.2191000"))

        // The list is vertical and not reversed, so the first item added shows at the top.
        val recyclerViewHoldingTimes = view.findViewById<RecyclerView>(R.id.raldeDexRecyclerView)
        recyclerViewHoldingTimes.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        recyclerViewHoldingTimes.adapter = HoldingTimeAdapter(items )

        // The listener needs the view to be attached to the fragment because dismiss() closes this
        // dialog.
        view.findViewById<ImageView>(R.id.backButtonRaldeDexScreen).setOnClickListener {
            onBackClicked(it)
        }

        return view
    }

    private fun onBackClicked(view: View) {
        this.dismiss()
    }
}

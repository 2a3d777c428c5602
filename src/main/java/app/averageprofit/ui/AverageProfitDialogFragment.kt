/*
 * A dialog fragment that fills a vertical RecyclerView with five fixed CoinBalance rows through
 * CoinAverageProfitAdapter. Each row has an empty first value and "20.12%". onCreate picks a
 * full-screen light theme when arguments exist.
 */
package app.averageprofit.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.balance.CoinBalance
import app.positions3.CoinAverageProfitAdapter
import com.mellavel.R

class AverageProfitDialogFragment : DialogFragment() {

    /**
     * Reading this before onCreateView runs throws UninitializedPropertyAccessException.
     */
    lateinit var root : View

    fun loadAverageProfits() {
        val average = mutableListOf<CoinBalance>()

        average.add(CoinBalance("","20.12%"))
        average.add(CoinBalance("","20.12%"))
        average.add(CoinBalance("","20.12%"))
        average.add(CoinBalance("","20.12%"))
        average.add(CoinBalance("","20.12%"))

        val rv = root.findViewById<RecyclerView>(R.id.lanveZoRecyclerView)

        rv.layoutManager = LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false)
        rv.adapter = CoinAverageProfitAdapter(average)
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without arguments the dialog keeps its default style.
        if (arguments != null) {
            setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        root = inflater.inflate(R.layout.fragment_average_profit_coin, container, false)
        // Must follow the inflate above, because loadAverageProfits looks up the RecyclerView
        // inside root.
        loadAverageProfits()
        return root
    }
}

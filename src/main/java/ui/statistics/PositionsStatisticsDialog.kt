/*
 * Opens as a full-screen dialog with three horizontal lists of coin statistics and a back button.
 * onCreate sets the full-screen theme. onCreateView inflates the layout into root, builds the
 * three lists from fixed values, attaches their adapters and wires the back button to dismiss.
 * Both setup methods read root, so they can only run after the inflate in onCreateView.
 */
package ui.statistics

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.statistics2.MostTradedAdapter
import app.statistics2.WalletAdapter
import app.trade.CoinHolding
import app.trade.CoinTradeInfo
import com.mellavel.R

/**
 * Full-screen dialog showing position statistics filled with sample data.
 */
class PositionsStatisticsDialog : DialogFragment() {

    /**
     * Set only in onCreateView. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var root: View

    /**
     * Tapping statsBackButton closes this dialog.
     */
    fun setupBackButton() {
        val backButton: ImageView = root.findViewById(R.id.statsBackButton)
        backButton.setOnClickListener { dismiss() }
    }

    /**
     * The wallet and average-profit lists both use CoinHolding and WalletAdapter. Their second
     * value is an amount in the wallet list but a percentage string in the profit list.
     */
    fun setupRecyclerViews() {

        val walletHoldings = mutableListOf<CoinHolding>()
        val mostTradedCoins = mutableListOf<CoinTradeInfo>()
        val averageProfitCoins = mutableListOf<CoinHolding>()

        walletHoldings.add(CoinHolding("ADA", "40.21910000"))
        walletHoldings.add(CoinHolding("BCH", "0.00003584"))
        walletHoldings.add(CoinHolding("SXP", "40.21910000"))

        mostTradedCoins.add(CoinTradeInfo("XMR", "20.12%", "194"))
        mostTradedCoins.add(CoinTradeInfo("LTC", "15.65%", "1524"))
        mostTradedCoins.add(CoinTradeInfo("SXP", "4.87%", "111"))

        averageProfitCoins.add(CoinHolding("ZRX", "4.26%"))
        averageProfitCoins.add(CoinHolding("NEO", "0.76%"))
        averageProfitCoins.add(CoinHolding("LTC", "1.25%"))

        val walletRecyclerView = root.findViewById<RecyclerView>(R.id.walletRecyclerView)
        // Every list scrolls sideways in normal order, not reversed.
        walletRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        walletRecyclerView.adapter = WalletAdapter(walletHoldings)

        val mostTradedCoinRecyclerView = root.findViewById<RecyclerView>(R.id.mostTradedCoinRecyclerView)
        mostTradedCoinRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        mostTradedCoinRecyclerView.adapter = MostTradedAdapter(mostTradedCoins)

        // The average-profit list goes into the view with id lanveZoStatisticsRecyclerView.
        val avgProfitRecyclerView = root.findViewById<RecyclerView>(R.id.lanveZoStatisticsRecyclerView)
        avgProfitRecyclerView.layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        avgProfitRecyclerView.adapter = WalletAdapter(averageProfitCoins)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style has to be set here, before DialogFragment builds its dialog, for the
        // full-screen theme to take effect.
        setStyle(STYLE_NORMAL, android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        root = inflater.inflate(R.layout.fragment_positions_statistics, container, false)

        // Runs after root is assigned, because both setup methods look up their views in it.
        setupRecyclerViews()
        setupBackButton()

        return root
    }
}

/*
 * Shows a manual buy form. When its view is created, it inflates the form layout and sets the
 * activity window to pan for the soft keyboard. It keeps lateinit references for the percentage
 * buttons, order-type tabs, price and amount inputs and the place-order footer, plus text and
 * draft fields for the order. The owning trade screen is reached through tradeFragment.
 */
package trade

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment

import app.trademodels.HopperSettings
import app.trademodels.OrderDraft

import com.mellavel.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

import trade.tab.TradeFragment

@Suppress("CanBeParameter", "CanBeVal")
class ManualBuyFragment(private val frag: TradeFragment? = null) : Fragment() {

    /**
     * Uses the instance passed to the constructor when there is one. When it is null, as after the
     * system recreates the fragment through the no-argument constructor that Kotlin generates from
     * the default, it falls back to the parent fragment and throws if there is none or it is not a
     * TradeFragment.
     */
    val tradeFragment: TradeFragment get() = frag ?: requireParentFragment() as TradeFragment

    /**
     * Assigned in onCreateView, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var rootView: View

    // input number buttons
    lateinit var tenPercentButton: CardView
    lateinit var twentyFivePercentButton: CardView
    lateinit var fiftyPercentButton: CardView
    lateinit var seventyFivePercentButton: CardView
    lateinit var hundredPercentButton: CardView

    // top buttons
    lateinit var limitBuyText: TextView
    lateinit var limitSellText: TextView
    lateinit var marketBuyText: TextView
    lateinit var marketSellText: TextView

    lateinit var limitBuyImage: ImageView
    lateinit var limitSellImage: ImageView
    lateinit var marketBuyImage: ImageView
    lateinit var marketSellImage: ImageView

    // edit texts
    lateinit var priceTextInput: TextInputLayout
    lateinit var priceTextEdit: TextInputEditText
    lateinit var priceBaseCurrencyText: TextView
    lateinit var priceSeperationView: View

    lateinit var bottomTextInput: TextInputLayout
    lateinit var bottomTextEdit: TextInputEditText
    lateinit var bottomCurrencyText: TextView
    lateinit var seperationView: View

    // bottom info
    lateinit var tradeBottomView: ConstraintLayout
    lateinit var placeOrderButton: Button
    lateinit var orderAmountText: TextView


    /**
     * Entered values are held as text rather than numbers, and all start empty.
     */
    var amount: String = ""
    var price: String = ""

    var limitAmount: String = ""
    var marketAmount: String = ""
    var marketPrice: String = ""
    var orderType = OrderDraft()
    var entries: List<HopperSettings> = ArrayList()


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        rootView = inflater.inflate(R.layout.fragment_elvavel_manuel_buy, container, false)
        // Panning shifts the window so the focused input stays above the keyboard without resizing
        // the layout, and it applies to the activity's whole window.
        requireActivity().window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        return rootView
    }


}

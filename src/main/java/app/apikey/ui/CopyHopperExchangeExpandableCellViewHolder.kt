package app.apikey.ui

import app.analytics.HopperSession
import android.content.Context
import android.graphics.Typeface
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.BaseApplication
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen

/**
 * Cell that explains, in four numbered steps, how to create an API key at the current hopper's
 * exchange, and links to that exchange. Tapping the title row expands or collapses the steps.
 */
class CopyHopperExchangeExpandableCellViewHolder(view: View):RecyclerView.ViewHolder(view) {

    var rootView: View = view

    lateinit var expandableCardView:CardView
    lateinit var stickyView:ConstraintLayout
    lateinit var expandableView:ConstraintLayout
    lateinit var title: TextView
    lateinit var dropDownIcon: ImageView
    lateinit var firstItemMainText: TextView
    lateinit var secondItemMainText: TextView
    lateinit var thirdItemMainText: TextView
    lateinit var fourthItemMainText: TextView
    lateinit var goToExchangeButton: ConstraintLayout

    /**
     * Read once at construction. A later change of current hopper is not picked up when the holder
     * is rebound.
     */
    var exchangeName:String = ""

    init {
        // Exchange of the current hopper, empty when there is none
        exchangeName = HopperSession.getInstance().hopper?.exchange ?: ""

        // Runs after exchangeName is set, so every view exists before bind is called.
        bindViews()
    }

    /**
     * Starts false and is flipped only by toggleExpanded, so it must stay in step with
     * expandableView's visibility and the icon's angle.
     */
    private var expanded = false

    lateinit var regularFont: Typeface
    lateinit var boldFont: Typeface

    /**
     * The content depends only on exchangeName.
     */
    fun bind(context: Context, position: Int) {
        bindExchangeContent(context)
        bindClickListeners(context)
    }

    /**
     * Collapsing ends the icon at 0 degrees and expanding ends it at 180. The flag is flipped
     * after the view change.
     */
    private fun toggleExpanded(view: View) {
        if (expanded) {
            collapseView()
            dropDownIcon.animate().rotation(180f).rotation(0f).start()
            expanded = false
        } else {
            expandView()
            dropDownIcon.animate().rotation(0f).rotation(180f).start()
            expanded = true
        }
    }

    /**
     * Links match exchangeName exactly as stored, while the steps match its lowercased form. A
     * name with no branch opens nothing. When a name matches, the context must be a
     * CopyHopperExchangeScreen or the cast throws.
     */
    private fun onGoToExchangeClick(context: Context, view: View) {
        openExchangeLink(context)
    }

    /**
     * Sets the title and the four step texts. A name with no branch leaves the step texts as they
     * were, from the layout or an earlier bind.
     */
    fun bindExchangeContent(context: Context){
        //Title
        var exchangeName = exchangeName

        // Guard needed because indexing [0] on an empty name would throw. With an empty name, "#"
        // in the title is replaced by nothing. Only the first character changes, e.g. "binance"
        // becomes "Binance".
        if (exchangeName.isNotEmpty()) {
            exchangeName = exchangeName[0].titlecase() + exchangeName.substring(1)
        }

        // Set title
        title.text = context.getString(R.string.creating_api_key_at_exchange).replace("#", exchangeName)

        //Content
        when (this.exchangeName.lowercase()) {
            "crypto" -> {
                // Matching is on the lowercased name, so "Binance" and "binance" give the same
                // steps. Each step is its number prefix plus the string, e.g. "1. " followed by
                // crypto_1.
                firstItemMainText.text = "1. "+context.getString(R.string.crypto_1)
                secondItemMainText.text = "2. "+context.getString(R.string.crypto_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.crypto_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.crypto_4)
            }
            "hitbtc" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.hitbtc_1)
                secondItemMainText.text = "2. "+context.getString(R.string.hitbtc_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.hitbtc_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.hitbtc_4)
            }
            "kucoin" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.kucoin_1)
                secondItemMainText.text = "2. "+context.getString(R.string.kucoin_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.kucoin_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.kucoin_4)
            }
            "binanceus" -> {
                // Shares the binance step strings.
                firstItemMainText.text = "1. "+context.getString(R.string.binance_1)
                secondItemMainText.text = "2. "+context.getString(R.string.binance_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.binance_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.binance_4)
            }
            "kraken2" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.kraken_2_2)
                secondItemMainText.text = "2. "+context.getString(R.string.kraken_2_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.kraken_2_2)
                fourthItemMainText.text = "4. "+context.getString(R.string.kraken_2_2)
            }
            "binance" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.binance_1)
                secondItemMainText.text = "2. "+context.getString(R.string.binance_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.binance_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.binance_4)
            }
            "bitmart" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bitmart_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bitmart_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bitmart_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bitmart_4)
            }
            "bitvavo" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bitvavo_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bitvavo_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bitvavo_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bitvavo_4)
            }
            "ftx" -> {
                // Cleared rather than left untouched, so no steps from an earlier bind stay on
                // screen.
                firstItemMainText.text = ""
                secondItemMainText.text = ""
                thirdItemMainText.text = ""
                fourthItemMainText.text = ""
            }
            "exmo" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.exmo_1)
                secondItemMainText.text = "2. "+context.getString(R.string.exmo_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.exmo_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.exmo_4)
            }
            "gdax" -> {
                // Uses the coinbase step strings.
                firstItemMainText.text = "1. "+context.getString(R.string.coinbase_1)
                secondItemMainText.text = "2. "+context.getString(R.string.coinbase_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.coinbase_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.coinbase_4)
            }
            "okex" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.okex_1)
                secondItemMainText.text = "2. "+context.getString(R.string.okex_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.okex_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.okex_4)
            }
            "bingx" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bingx_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bingx_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bingx_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bingx_4)
            }
            "bybit" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bybit_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bybit_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bybit_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bybit_4)
            }
            "huobi" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.houbi_1)
                secondItemMainText.text = "2. "+context.getString(R.string.houbi_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.houbi_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.houbi_4)
            }
            "poloniex" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.poloniex_1)
                secondItemMainText.text = "2. "+context.getString(R.string.poloniex_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.poloniex_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.poloniex_4)
            }
            "bitfinex" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bitfinex_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bitfinex_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bitfinex_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bitfinex_4)
            }
            "bitpanda" -> {
                firstItemMainText.text = "1. "+context.getString(R.string.bitpanda_1)
                secondItemMainText.text = "2. "+context.getString(R.string.bitpanda_2)
                thirdItemMainText.text = "3. "+context.getString(R.string.bitpanda_3)
                fourthItemMainText.text = "4. "+context.getString(R.string.bitpanda_4)
            }
        }
    }

    fun expandView() {
        // Must run before the visibility change, so the transition records the starting layout and
        // animates the card's resize.
        TransitionManager.beginDelayedTransition(expandableCardView, AutoTransition())
        expandableView.visibility = View.VISIBLE
    }

    fun collapseView() {
        // Same order as expandView: start the transition, then hide.
        TransitionManager.beginDelayedTransition(expandableCardView, AutoTransition())
        expandableView.visibility = View.GONE
    }

    /**
     * Binds the UI elements within the class and loads the fonts.
     */
    fun bindViews() {
        expandableCardView = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellCardView)
        stickyView = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellTitleConstraintLayout)
        expandableView = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableView)
        title = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellTitleText)
        dropDownIcon = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellDropDownIcon)
        firstItemMainText = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFirstItemMainText)
        secondItemMainText = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableSecondItemMainText)
        thirdItemMainText = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableThirdItemMainText)
        fourthItemMainText = rootView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFourthItemMainText)
        goToExchangeButton = rootView.findViewById(R.id.goToExchangeButton)

        // Fonts
        regularFont = ResourcesCompat.getFont(BaseApplication.getInstance(), R.font.sourcesans_pro_regular)!!
        boldFont = ResourcesCompat.getFont(BaseApplication.getInstance(), R.font.sourcesans_pro_semibold)!!
    }

    /**
     * Opens the link of the current exchange through the CopyHopperExchangeScreen.
     *
     * @param context The Activity's context.
     */
    fun openExchangeLink(context: Context) {
        //Content
        when (exchangeName) {
            "crypto" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://crypto.com/exch/REFERRAL_CODE")
            "hitbtc" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://hitbtc.com/?ref_id=REFERRAL_CODE")
            "kucoin" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.kucoin.com/r/broker/REFERRAL_CODE")
            "binanceus" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.binance.us/?ref=REFERRAL_CODE")
            "kraken2" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://kraken.pxf.io/REFERRAL_CODE")
            "binance" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.binance.com/en/?ref=REFERRAL_CODE")
            "bitmart" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.bitmart.com/register-referral/en-US?r=REFERRAL_CODE")
            "bitvavo" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://bitvavo.com/?a=REFERRAL_CODE")
            "ftx" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE")
            "exmo" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://exmo.com/?ref=REFERRAL_CODE")
            "gdax" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.coinbase.com/join/REFERRAL_CODE")
            "okex" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.okex.com/?flag=activity&channelId=REFERRAL_CODE")
            "bingx" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://bingx.com/invite/REFERRAL_CODE")
            "bybit" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE")
            "huobi" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.hbg.com/en-us/?invite_code=REFERRAL_CODE")
            "poloniex" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://poloniex.com/signup?c=REFERRAL_CODE")
            "bitfinex" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.bitfinex.com/?refcode=REFERRAL_CODE")
            "bitpanda" -> (context as CopyHopperExchangeScreen).openExchangeWebsite("https://www.bitpanda.com/en/pro?ref=REFERRAL_CODE")
        }
    }

    /**
     * Binds click listeners for views.
     *
     * @param context The context from the Activity that called the view holder.
     */
    fun bindClickListeners(context: Context) {
        // Set on every bind, replacing earlier listeners, so the button always uses the context
        // passed to the latest bind.
        stickyView.setOnClickListener {
            toggleExpanded(it)
        }

        goToExchangeButton.setOnClickListener {
            onGoToExchangeClick(context, it)
        }
    }
}

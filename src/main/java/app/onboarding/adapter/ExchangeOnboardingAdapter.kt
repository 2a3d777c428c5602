/*
 * A RecyclerView adapter that renders the exchange-connection onboarding list as a mixed sequence
 * of CellItem rows, such as API key fields, quote currency choices, a funds type toggle, buttons,
 * a foldable how-to card, titles and an IP whitelist notice. onCreateViewHolder picks a layout and
 * holder class from the item's CellType code, and onBindViewHolder then fills the row according to
 * which holder class it received. Rows read and write the shared TradingBotConfig singleton
 * (settingsMap, quoteCurrency, tradingMode, exchange, filterText). API key edits go to the
 * fragment's putParam, and taps leave through the nullable lambda listeners that the host assigns.
 * The host changes content only through updateItems and selectExchange, and each of these rebinds
 * every row. Some branches test absolute positions 2, 3 and 4, so the order of items the host
 * supplies decides which rows get that handling.
 */
package app.onboarding.adapter

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.transition.AutoTransition
import android.transition.TransitionManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.botconfig.TradingBotConfig
import app.cell.CellItem
import app.cell.CellType
import app.onboarding5.OnboardingExchangeFragment
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.API.apiv2.exchange.allv2exchange.V2Exchange

/**
 * Holds the fragment so API key edits can be pushed to it as they are typed. Which holder is
 * created depends only on each item's viewType code, and everything shown in a row comes from that
 * item, from selectedExchange and from TradingBotConfig.
 */
class ExchangeOnboardingAdapter(
    val context: Context,
    val onboardingExchangeFragment: OnboardingExchangeFragment
) :
    androidx.recyclerview.widget.RecyclerView.Adapter<androidx.recyclerview.widget.RecyclerView.ViewHolder>() {

    /**
     * The list that backs every row. updateItems replaces it with the caller's list, and count,
     * view type and binding all index into it by adapter position.
     */
    var items: MutableList<CellItem> = mutableListOf()

    /**
     * Called with the uppercased currency code, for example "USDT", after the tapped row has
     * already written that code into TradingBotConfig.quoteCurrency.
     */
    var quoteCurrencyListener: ((type: String) -> Unit)? = null
    /**
     * Called with "real_funds" or "paper_funds" when one of the two funds buttons in the filter
     * row is tapped.
     */
    var fundsTypeListener: ((type: String) -> Unit)? = null

    /**
     * Fired by the copy text in the IP whitelist row. The adapter itself copies nothing.
     */
    var primaryActionListener: (() -> Unit)? = null
    var secondaryActionListener: (() -> Unit)? = null
    /**
     * Fired by every button row except the one at position 2.
     */
    var tertiaryActionListener: (() -> Unit)? = null
    /**
     * Fired only by the button row at position 2, the one labelled with the selected exchange's
     * name.
     */
    var quaternaryActionListener: (() -> Unit)? = null
    /**
     * Drives the position 2 button label, the "Connect …" title, the sign-up link and the four
     * how-to steps in the foldable card. It is set through selectExchange so that those rows
     * rebind.
     */
    var selectedExchange: V2Exchange? = null
    /**
     * Shared by the adapter rather than by any one row. It starts true, the funds buttons set it
     * to false, and the foldable card's title toggles it. It is not used when deciding whether the
     * card opens or closes.
     */
    var expanded = true

    override fun getItemCount(): Int = items.size

    /**
     * Every item must carry a non-null viewType, because the !! throws otherwise. The code
     * returned here is the value that onCreateViewHolder compares against each CellType code.
     */
    override fun getItemViewType(position: Int) = items[position].viewType!!.code

    /**
     * Takes the caller's list as the new backing list and rebinds every row. No per-item change
     * events are sent, so nothing animates.
     */
    fun updateItems(itemsList: MutableList<CellItem>) {
        items = itemsList
        notifyDataSetChanged()
    }

    /**
     * A full rebind is needed because rows of several types (title, button, foldable card) show
     * text that depends on the exchange, and they could be anywhere in the list.
     */
    fun selectExchange(exchange: V2Exchange) {
        selectedExchange = exchange
        notifyDataSetChanged()
    }

    /**
     * Dispatches on the holder's class, which is set by onCreateViewHolder from the view type.
     * Holders are reused by RecyclerView, so each branch sets its click listeners again and most
     * set their colours and visibility again on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        when (holder) {
            is ApiKeyViewHolder -> {
                // The item title serves only as the hint. The field's real content is the stored
                // setting for this item's cellType.
                holder.apiKeyEditText.hint = item.title ?: ""
                // The previous watcher on a reused EditText is removed first. Without this, the
                // setText below would fire it, and the old watcher would write this row's text
                // under the previous row's cellType.
                holder.textWatcher?.let { holder.apiKeyEditText.removeTextChangedListener(it) }
                // Fills the field from settingsMap before the new watcher is attached, so showing
                // a stored value here does not call putParam. A missing entry shows as empty.
                holder.apiKeyEditText.setText(
                    TradingBotConfig.getInstance().settingsMap[item.cellType]?.toString() ?: ""
                )
                val watcher = object : TextWatcher {
                    override fun afterTextChanged(charSequence: Editable?) {}
                    override fun beforeTextChanged(
                        s: CharSequence?,
                        start: Int,
                        count: Int,
                        after: Int
                    ) {
                    }

                    override fun onTextChanged(
                        s: CharSequence?,
                        start: Int,
                        before: Int,
                        count: Int
                    ) {
                        // The value is read from the EditText rather than from the callback's
                        // argument. It then goes to both the fragment and the shared settingsMap
                        // under the same cellType, so the two stay equal on every keystroke.
                        onboardingExchangeFragment.putParam(item.cellType, holder.apiKeyEditText.text.toString())
                        TradingBotConfig.getInstance().settingsMap[item.cellType] = holder.apiKeyEditText.text.toString()
                    }
                }
                // The watcher is attached only after the initial setText, and it is kept on the
                // holder so that the next bind can detach it.
                holder.apiKeyEditText.addTextChangedListener(watcher)
                holder.textWatcher = watcher
                // Pasting takes the text of the clipboard's first clip item. If there is no
                // clipboard service, no clip or no text, it pastes an empty string, which clears
                // the field.
                holder.pasteButton.setOnClickListener {
                    val clipboard =
                        context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                    val clip = clipboard?.primaryClip?.getItemAt(0)?.text ?: ""
                    // This setText fires the watcher attached above, so putParam and settingsMap
                    // are already updated before the next two lines run.
                    holder.apiKeyEditText.setText(clip)
                    onboardingExchangeFragment.putParam(item.cellType, holder.apiKeyEditText.text.toString())
                    TradingBotConfig.getInstance().settingsMap[item.cellType] = clip
                }
                // Re-apply the stored values at positions 2 to 4 when the exchange has a fast API hook
                if (TradingBotConfig.getInstance().exchange?.fastApiHook != "" && TradingBotConfig.getInstance().exchange?.fastApiHook != null && (position == 2 || position == 3 || position == 4)) {
                    // This re-sets the same stored value as before. Because the watcher is now
                    // attached, the write reaches the fragment through putParam. For example, with
                    // a non-empty fastApiHook and position 3, the fragment receives that row's
                    // stored setting at bind time without the user typing.
                    holder.apiKeyEditText.setText(TradingBotConfig.getInstance().settingsMap[item.cellType]?.toString() ?: "")
                }
            }

            is QuoteCurrencyViewHolder -> {
                // The match is on the lowercased title, so "USDT" and "usdt" both pick the same
                // label. Titles outside these six cases leave name with whatever text the view
                // already had.
                when (item.title.lowercase()) {
                    "eur" -> {
                        holder.name.text = "Euro"
                    }

                    "usd" -> {
                        holder.name.text = "United States Dollar"
                    }

                    "busd" -> {
                        holder.name.text = "Binance USD"
                    }

                    "tusd" -> {
                        holder.name.text = "True USD"
                    }

                    "usdc" -> {
                        holder.name.text = "USD Coin"
                    }

                    "usdt" -> {
                        holder.name.text = "Tether"
                    }
                }
                // The code itself is always shown uppercased, whether or not a long name was
                // matched above.
                holder.descriptionText.text = item.title.uppercase()

                // The icon path ends in the uppercased title plus ".png". For example, the title
                // "usdc" loads USDC.png. Picasso loads it asynchronously into the holder's icon.
                val url = "https://cdn.botplatform.example/images/exchange/currencies/" + items[position].title.uppercase() + ".png"
                Picasso.get().load(url)
                    .into(holder.icon)

                // Balances appear only in "real" trading mode. A null value there shows "0", and
                // any other mode clears the text so that a reused row does not keep an old
                // balance.
                if (TradingBotConfig.getInstance().tradingMode == "real") {
                    holder.balanceText.text = (item.value?.toString() ?: "0")
                } else {
                    holder.balanceText.text = ""
                }

                // The config is written before the listener runs, so a listener that reads
                // TradingBotConfig.quoteCurrency already sees the tapped code.
                holder.itemView.setOnClickListener {
                    TradingBotConfig.getInstance().quoteCurrency = item.title.uppercase()
                    quoteCurrencyListener?.invoke(item.title.uppercase())
                }
            }

            is FilterViewHolder -> {
                // The two funds buttons restyle each other directly: the tapped card gets the
                // selected background and white text, and the other card gets the plain background
                // and inactive text colour. Binding sets neither style, so until a tap the cards
                // keep the look from the layout.
                holder.realFundsButton.setOnClickListener {

                    holder.realFundsButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.trade_limit_market_selected_background_color
                        )
                    )
                    holder.realFundsText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.white
                        )
                    )
                    holder.simulatedFundsButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.background_color
                        )
                    )
                    holder.simulatedFundsText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.select_hopper_inactive_color
                        )
                    )
                    // The explanatory text under the toggle changes with the choice, to the
                    // exchange safety text for real funds or to the simulated description for
                    // paper funds.
                    holder.infoText.text = context.getString(R.string.onboarding_safe_exchange)
                    // The listener gets a string, not an enum, so hosts compare against
                    // "real_funds" and "paper_funds" exactly.
                    fundsTypeListener?.invoke("real_funds")
                    expanded = false
                }
                // This mirrors the real funds handler with the roles of the two cards swapped, and
                // it reports "paper_funds".
                holder.simulatedFundsButton.setOnClickListener {
                    holder.simulatedFundsButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.trade_limit_market_selected_background_color
                        )
                    )
                    holder.simulatedFundsText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.white
                        )
                    )

                    holder.realFundsButton.setCardBackgroundColor(
                        ContextCompat.getColor(
                            context,
                            R.color.background_color
                        )
                    )


                    holder.realFundsText.setTextColor(
                        ContextCompat.getColor(
                            BaseApplication.getInstance(),
                            R.color.select_hopper_inactive_color
                        )
                    )
                    holder.infoText.text = context.getString(R.string.onboarding_simulated_desc)
                    fundsTypeListener?.invoke("paper_funds")
                    expanded = false
                }
            }

            is ButtonViewHolder -> {
                // The colours and enabled state are set again on every bind, because button
                // holders are reused between positions.
                holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.authentication_teal_color))
                holder.button.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.button.isEnabled = true
                // Which listener fires depends on adapter position, not on the item. A button item
                // moved away from position 2 switches from quaternaryActionListener to
                // tertiaryActionListener.
                if (position == 2){
                    holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.authentication_teal_color))
                    holder.button.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.button.isEnabled = true
                    // The name is concatenated directly, so before selectExchange has run the
                    // label reads "Connect to null".
                    holder.button.text = "Connect to " + selectedExchange?.name
                    holder.button.setOnClickListener {
                        quaternaryActionListener?.invoke()
                    }
                } else {
                    holder.button.setOnClickListener {
                        tertiaryActionListener?.invoke()
                    }
                    holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.authentication_teal_color))
                    holder.button.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.button.isEnabled = true
                }
            }

            is FoldableViewHolder -> {
                // Sign-up link for the selected exchange
                var url = ""
                // The key is lowercased before matching, so "Binance" and "binance" pick the same
                // link. A null selectedExchange or a key that no case lists yields an empty url.
                url = when (selectedExchange?.key?.lowercase()) {
                    "coinbase" -> {
                        "https://www.coinbase.com/?clickId=CLICK_ID&utm_source=impact&utm_medium=growthp&utm_campaign=rt_p_m_w_d_acq_imp_gro_aff_ExampleTrader&utm_content=PARTNER_ID&utm_creative=Online%20Tracking%20Link&irgwc=1"
                    }

                    "bybit" -> {
                        "https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE"
                    }

                    "binance" -> {
                        "https://www.binance.com/en/?ref=REFERRAL_CODE"
                    }

                    "kraken2" -> {
                        "https://kraken.pxf.io/REFERRAL_CODE"
                    }

                    "gdax" -> {
                        "https://www.coinbase.com/?clickId=CLICK_ID&utm_source=impact&utm_medium=growthp&utm_campaign=rt_p_m_w_d_acq_imp_gro_aff_ExampleTrader&utm_content=PARTNER_ID&utm_creative=Online%20Tracking%20Link&irgwc=1"
                    }

                    "poloniex" -> {
                        "https://poloniex.com/signup?c=REFERRAL_CODE"
                    }

                    "binanceus" -> {
                        "https://www.binance.us/event/affiliate-coupon?irclickid=CLICK_ID&utm_source=Impact&utm_campaign=CAMPAIGN_ID&irgwc=1&utm_medium=ExampleTrader"
                    }

                    "exmo" -> {
                        "https://exmo.com/?ref=REFERRAL_CODE"
                    }

                    "crypto" -> {
                        "https://crypto.com/exch/REFERRAL_CODE"
                    }

                    "bingx" -> {
                        "https://bingx.com/invite/REFERRAL_CODE"
                    }

                    "kucoin" -> {
                        "https://www.kucoin.com/r/broker/REFERRAL_CODE"
                    }

                    "bitvavo" -> {
                        "https://bitvavo.com/?a=REFERRAL_CODE"
                    }

                    "bitfinex" -> {
                        "https://www.bitfinex.com/?refcode=REFERRAL_CODE"
                    }

                    "bitmart" -> {
                        "https://www.bitmart.com/register-referral/en-US?r=REFERRAL_CODE"
                    }

                    "huobi" -> {
                        "https://www.hbg.com/en-us/?invite_code=REFERRAL_CODE"
                    }

                    "probit" -> {
                        "https://www.probit.com/r/REFERRAL_CODE"
                    }

                    "hitbtc" -> {
                        "https://hitbtc.com/?ref_id=REFERRAL_CODE"
                    }

                    "okex" -> {
                        "https://www.okex.com/?flag=activity&channelId=REFERRAL_CODE"
                    }

                    "ftx" -> {
                        "https://www.bybit.com/en-US/invite?ref=REFERRAL_CODE"
                    }

                    "bitpanda" -> {
                        "https://www.bitpanda.com/en/pro?ref=REFERRAL_CODE"
                    }

                    else -> ""
                }
                // The intent is built once per bind and captured by the click listener. A later
                // change to selectedExchange takes effect only after the next rebind.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                holder.goToExchangeButton.setOnClickListener {
                    // The app starts the activity only if some installed activity can handle the
                    // view intent. Otherwise it only logs an error and does nothing the user can
                    // see.
                    if (intent.resolveActivity(context.packageManager) != null) {
                        context.startActivity(intent)
                    } else {
                        Log.e(
                            "OnboardingAdapter",
                            "No application can handle this request. Please install a web browser."
                        )
                    }
                }
                // The expanded flag belongs to the adapter, not to this holder, and the funds
                // buttons also set it to false, so a tap here toggles what is visible and then
                // syncs the flag.
                holder.titleLayout.setOnClickListener {
                    // Whether the tap opens or closes the card is decided by the view's current
                    // visibility. Starting the transition before the change lets AutoTransition
                    // animate the card's size as the content appears or disappears.
                    if (holder.expandableView.visibility == View.VISIBLE) {
                        TransitionManager.beginDelayedTransition(
                            holder.cardView,
                            AutoTransition()
                        )
                        holder.expandableView.visibility = View.GONE
                        // The last rotation call sets the target angle, so the arrow turns to 0
                        // degrees on collapse and to 180 on expand.
                        holder.dropDownIcon.animate().rotation(180F).rotation(0F).start()
                        expanded = false
                    } else {
                        TransitionManager.beginDelayedTransition(
                            holder.cardView,
                            AutoTransition()
                        )
                        holder.expandableView.visibility = View.VISIBLE
                        holder.dropDownIcon.animate().rotation(0F).rotation(180F).start()
                        expanded = true
                    }
                    Log.i("isExpandedCheck", expanded.toString())
                }
                // The match uses contains on the lowercased key, so any key that includes one of
                // these fragments gets the fixed display name. The toString on a nullable key
                // turns a missing exchange into the text "null".
                val name = when {
                    selectedExchange?.key.toString().lowercase().contains("kraken2") -> {
                        "Kraken"
                    }

                    selectedExchange?.key.toString().lowercase().contains("gdax") -> {
                        "Coinbase"
                    }

                    selectedExchange?.key.toString().lowercase().contains("okex") -> {
                        "OKX"
                    }

                    selectedExchange?.key.toString().lowercase().contains("kucoin") -> {
                        "KuCoin"
                    }
					selectedExchange?.key.toString().lowercase().contains("hitbtc") -> {
                        "HitBTC"
                    }

                    else -> {
                        // The fallback capitalises only the first character and keeps the rest of
                        // the key as given. For example "bitvavo" becomes "Bitvavo", and a missing
                        // exchange becomes "Null".
                        var text = selectedExchange?.key.toString()
                        // This guard matters because an empty key would make text[0] throw.
                        if (text.isNotEmpty()) {
                            text = text[0].titlecase() + text.substring(1)
                        }
                        text
                    }
                }

                // Any mode other than "real" hides all four steps and shows the simulated-trading
                // title. The card can still open and close, and the sign-up button is still wired.
                if (TradingBotConfig.getInstance().tradingMode != "real") {
                    holder.firstItemLayout.visibility = View.GONE
                    holder.secondItemLayout.visibility = View.GONE
                    holder.thirdItemLayout.visibility = View.GONE
                    holder.fourthItemLayout.visibility = View.GONE
                    val text = context.getString(R.string.what_is_simulated)
                    holder.titleText.text = text
                } else {
                    holder.firstItemLayout.visibility = View.VISIBLE
                    holder.secondItemLayout.visibility = View.VISIBLE
                    holder.thirdItemLayout.visibility = View.VISIBLE
                    holder.fourthItemLayout.visibility = View.VISIBLE

                    // The four step texts are chosen by exact lowercased key. Keys not listed here
                    // leave the step texts as the reused view last had them, while the four
                    // layouts are still made visible.
                    when (selectedExchange?.key.toString().lowercase()) {
                        "binance" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.binance_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.binance_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.binance_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.binance_4)
                        }

                        "bingx" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bingx_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bingx_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bingx_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bingx_4)
                        }

                        "bitpanda" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bitpanda_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bitpanda_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bitpanda_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bitpanda_4)
                        }

                        "bybit" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bybit_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bybit_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bybit_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bybit_4)
                        }

                        "bitfinex" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bitfinex_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bitfinex_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bitfinex_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bitfinex_4)
                        }

                        "poloniex" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.poloniex_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.poloniex_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.poloniex_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.poloniex_4)
                        }

                        "ftx" -> {
                            // For this key all four steps are blank, but their layouts stay
                            // visible.
                            holder.firstItemText.text = ""
                            holder.secondItemText.text = ""
                            holder.thirdItemText.text = ""
                            holder.fourthItemText.text = ""
                        }

                        "bitmart" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bitmart_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bitmart_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bitmart_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bitmart_4)
                        }

                        "huobi" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.houbi_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.houbi_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.houbi_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.houbi_4)
                        }

                        "probit" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.probit_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.probit_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.probit_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.probit_4)
                        }

                        "bitvavo" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.bitvavo_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.bitvavo_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.bitvavo_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.bitvavo_4)
                        }

                        "kraken2" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.kraken_2_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.kraken_2_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.kraken_2_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.kraken_2_4)
                        }

                        "coinbase" -> {
                            holder.firstItemText.text =
                                "1. " + context.getString(R.string.coinbase_adv_1)
                            holder.secondItemText.text =
                                "2. " + context.getString(R.string.coinbase_adv_2)
                            holder.thirdItemText.text =
                                "3. " + context.getString(R.string.coinbase_adv_3)
                            holder.fourthItemText.text =
                                "4. " + context.getString(R.string.coinbase_adv_4)
                        }

                        "exmo" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.exmo_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.exmo_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.exmo_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.exmo_4)
                        }

                        "gdax" -> {
                            // This key uses the coinbase_ step strings, whereas "coinbase" uses
                            // coinbase_adv_.
                            holder.firstItemText.text = "1. " + context.getString(R.string.coinbase_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.coinbase_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.coinbase_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.coinbase_4)
                        }

                        "okex" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.okex_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.okex_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.okex_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.okex_4)
                        }

                        "kucoin" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.kucoin_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.kucoin_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.kucoin_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.kucoin_4)
                        }

                        "hitbtc" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.hitbtc_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.hitbtc_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.hitbtc_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.hitbtc_4)
                        }

                        "binanceus" -> {
                            // This key reuses the same four step strings as "binance".
                            holder.firstItemText.text = "1. " + context.getString(R.string.binance_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.binance_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.binance_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.binance_4)
                        }

                        "crypto" -> {
                            holder.firstItemText.text = "1. " + context.getString(R.string.crypto_1)
                            holder.secondItemText.text = "2. " + context.getString(R.string.crypto_2)
                            holder.thirdItemText.text = "3. " + context.getString(R.string.crypto_3)
                            holder.fourthItemText.text = "4. " + context.getString(R.string.crypto_4)
                        }
                    }

                    // The resource text holds a literal [NAME] placeholder. For example, the key
                    // "kucoin" gives the title with [NAME] replaced by "KuCoin".
                    val string = context.getString(R.string.how_to_connect_with)
                    val newString = string.replace("[NAME]", name)
                    holder.titleText.text = newString
                }
            }

            is ExpandableInfoViewHolder -> {
                // Opening the info card also swaps the icon to its selected variant, and closing
                // it swaps the icon back. The two listeners keep the icon and card visibility in
                // step.
                holder.infoButton.setOnClickListener {
                    holder.cardView.visibility = View.VISIBLE
                    holder.infoImage.setImageResource(R.drawable.ic_selected_info_button_icon)
                }
                holder.closeButton.setOnClickListener {
                    holder.cardView.visibility = View.GONE

                    holder.infoImage.setImageResource(R.drawable.ic_copy_hopper_info_icon)
                }
                // Every bind starts with the info card closed, so a reused row never appears
                // already open.
                holder.cardView.visibility = View.GONE
                holder.infoImage.setImageResource(R.drawable.ic_copy_hopper_info_icon)
            }

            is TitleViewHolder -> {
                // An empty title marks the exchange heading, which shows "Connect " plus the
                // selected exchange name. Any other title shows the fixed choose-quote-currency
                // text, and the title's own content is not displayed.
                if (item.title == "") {
                    holder.titleText.text = "Connect " + selectedExchange?.name
                } else
                    holder.titleText.text = context.getString(R.string.choose_quote_currency)
            }

            is BinanceViewHolder -> {
                // filterText from the shared config supplies the addresses shown, and a null value
                // shows nothing.
                val ipAdress = TradingBotConfig.getInstance().filterText ?: ""
                // Each "#" in the description resource is replaced by the configured exchange's
                // name with its first letter capitalised. If no exchange is set, it is replaced by
                // an empty string.
                val testString =
                    context.getString(R.string.binance_error_view_description_text)
                        .replace("#",
                            (TradingBotConfig.getInstance().exchange?.name
                                ?: "").capitalize())
                // Single spaces between entries become comma-and-space separators, so "a b" is
                // shown as "a, b".
                val finalString = ipAdress.replace(" ", ", ")


                holder.ipText.text = finalString
                holder.descriptionText.text = testString

                // Copying is delegated to the host through primaryActionListener. Without a
                // listener the tap does nothing.
                holder.copyText.setOnClickListener {
                    primaryActionListener?.invoke()
                }
            }

            is DescriptionViewHolder -> {
                        // The background is set again on every bind, so the description row always
                        // uses the plain background colour, even when reused.
                        holder.backgroundView.setBackgroundColor(
                            ContextCompat.getColor(
                                context,
                                R.color.background_color
                            )
                        )
                holder.text.text = item.title
            }
        }
    }

    /**
     * Each CellType code maps to one layout and one holder class. Any code not listed falls back
     * to the general title layout with a TitleViewHolder, which onBindViewHolder then handles as a
     * title row.
     */
    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        return if (viewType == CellType.API_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_hopper_exchange_api_cell_single_row,
                parent,
                false
            )
            ApiKeyViewHolder(
                view
            )
        } else if (viewType == CellType.QUOTE_CURRENCY_CELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.onboarding_connect_exchange_info_signup_exchange_single_row_cell,
                parent,
                false
            )
            QuoteCurrencyViewHolder(view)
        } else if (viewType == CellType.FILTER_CELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.onboarding_configure_exchange_filter_cell_single_row,
                parent,
                false
            )
            FilterViewHolder(view)
        } else if (viewType == CellType.BUTTON_CELL.code) {
            val view = LayoutInflater.from(parent.context).inflate(
                R.layout.regular_button_cell_single_row,
                parent,
                false
            )
            ButtonViewHolder(view)
        } else if (viewType == CellType.FOLDABLE_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_hopper_exchange_expandable_cell_single_row,
                parent,
                false
            )
            FoldableViewHolder(
                view
            )
        } else if (viewType == CellType.CHOOSE_INFO_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.onboarding_configure_exchange_clickable_info_cell,
                parent,
                false
            )
            ExpandableInfoViewHolder(
                view
            )
        } else if (viewType == CellType.TITLE_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.general_title_text_row,
                parent,
                false
            )
            TitleViewHolder(
                view
            )
        } else if (viewType == CellType.BINANCE_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.binance_whitelist_view_single_row,
                parent,
                false
            )
            BinanceViewHolder(
                view
            )
        } else if (viewType == CellType.SEPERATION_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.onboarding_fast_api_seperation_view_cell_single_row,
                parent,
                false
            )
            // The separation and empty-funds holders have no branch in onBindViewHolder, so these
            // rows show their layouts unchanged.
            SeparationViewHolder (view)
        } else if (viewType == CellType.DESCRIPTION_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.regular_description_cell_single_row,
                parent,
                false
            )
            DescriptionViewHolder(view)
        } else if (viewType == CellType.EMPTY_FUNDS_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.onboarding_quote_currency_no_funds_view,
                parent,
                false
            )
            EmptyFundsViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(
                R.layout.general_title_text_row,
                parent,
                false
            )
            TitleViewHolder(
                view
            )
        }
    }

    /**
     * An editable API field with a paste button. textWatcher holds the watcher currently attached
     * to apiKeyEditText, so that a rebind can remove exactly that watcher before adding its own.
     */
    inner class ApiKeyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val apiKeyEditText: EditText =
            itemView.findViewById(R.id.welvoRiaApiCellApiKeyEditText)
        val pasteButton: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaApiCellPasteButton)
        /**
         * This is null until the first bind, and the removal step skips it while it is null.
         */
        var textWatcher: TextWatcher? = null
    }

    /**
     * This row shows the configured IP list and a description with the exchange name filled in.
     * Tapping copyText calls primaryActionListener.
     */
    inner class BinanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ipText: TextView =
            itemView.findViewById(R.id.binanceUpdateViewCellCellCellCellIpText)
        val descriptionText: TextView =
            itemView.findViewById(R.id.binanceUpdateViewCellCellCellCellDescriptionText)
        val copyText: TextView =
            itemView.findViewById(R.id.binanceUpdateViewCellCellCellCellCopyText)
    }

    /**
     * A selectable quote currency row with an icon, a long name, an uppercased code and a balance
     * that is shown only in real trading mode.
     */
    inner class QuoteCurrencyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView =
            itemView.findViewById(R.id.onboardingSignUpToExchangeCellIcon)
        val name: TextView =
            itemView.findViewById(R.id.onboardingSignUpToExchangeCellName)
        val descriptionText: TextView =
            itemView.findViewById(R.id.onboardingSignUpToExchangeCellDescriptionText)
        val balanceText: TextView =
            itemView.findViewById(R.id.quoteCurrencyBalanceText)
    }

    /**
     * The two-option funds toggle made of two cards with labels, plus an info text that the click
     * handlers rewrite.
     */
    inner class FilterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val realFundsButton: CardView =
            itemView.findViewById(R.id.onboardingExchangeConfigurationFilterCellRealFundsButton)
        val realFundsText: TextView =
            itemView.findViewById(R.id.onboardingExchangeConfigurationFilterCellRealFundsText)
        val simulatedFundsButton: CardView =
            itemView.findViewById(R.id.onboardingExchangeConfigurationFilterCellSimulatedFundsButton)
        val simulatedFundsText: TextView =
            itemView.findViewById(R.id.onboardingExchangeConfigurationFilterCellSimulatedFundsText)
        val infoText: TextView =
            itemView.findViewById(R.id.onboardingExchangeConfigurationFilterCellInfoText)
    }

    /**
     * This holder has no views to bind. It exists so the separation layout gets its own holder
     * type.
     */
    inner class SeparationViewHolder(view: View) : RecyclerView.ViewHolder(view)

    inner class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: MaterialButton =
            itemView.findViewById(R.id.regularButton)
    }

    /**
     * The foldable how-to card. The title layout toggles expandableView, the four item layouts
     * hold numbered steps filled per exchange key, and goToExchangeButton opens the sign-up link.
     */
    inner class FoldableViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val cardView: CardView = itemView.findViewById(R.id.welvoRiaExchangeExpandableCellCardView)
        val titleLayout: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellTitleConstraintLayout)
        val expandableView: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableView)
        val titleText: TextView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellTitleText)
        val dropDownIcon: ImageView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellDropDownIcon)
        val firstItemText: TextView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFirstItemMainText)
        val secondItemText: TextView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableSecondItemMainText)
        val thirdItemText: TextView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableThirdItemMainText)
        val fourthItemText: TextView =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFourthItemMainText)
        val firstItemLayout: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFirstItemConstraintLayout)
        val secondItemLayout: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableSecondItemConstraintLayout)
        val thirdItemLayout: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableThirdItemConstraintLayout)
        val fourthItemLayout: ConstraintLayout =
            itemView.findViewById(R.id.welvoRiaExchangeExpandableCellExpandableFourthItemConstraintLayout)
        val goToExchangeButton: ConstraintLayout =
            itemView.findViewById(R.id.goToExchangeButton)
    }

    /**
     * The info row whose card opens from infoButton and closes from closeButton, with infoImage
     * showing which of the two states it is in.
     */
    inner class ExpandableInfoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val infoButton: ConstraintLayout =
            itemView.findViewById(R.id.onboardingExpandableInfoCellInfoButton)
        val infoImage: ImageView =
            itemView.findViewById(R.id.onboardingExpandableInfoCellInfoImage)
        val infoText: TextView = itemView.findViewById(R.id.onboardingExpandableInfoCellText)
        val cardView: CardView =
            itemView.findViewById(R.id.onboardingExpandableInfoCellCardView)
        val closeButton: ConstraintLayout =
            itemView.findViewById(R.id.onboardingExpandableInfoCellCloseButton)
    }

    /**
     * Used both for TITLE_CELL items and as the fallback for unknown view types. Its text comes
     * from either the exchange name or a fixed string, never from the item title.
     */
    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleText: TextView = itemView.findViewById(R.id.generalTitleText)
    }

    /**
     * This holder has no views to bind. It is created only for EMPTY_FUNDS_CELL items.
     */
    inner class EmptyFundsViewHolder(view: View) : RecyclerView.ViewHolder(view)


    /**
     * A plain text row. The item title becomes the text, and the background is reset to the
     * default colour on each bind.
     */
    inner class DescriptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = itemView.findViewById(R.id.regularDescriptionCellText)
        val backgroundView: ConstraintLayout =
            itemView.findViewById(R.id.regularDescriptionCellBackgroundView)
    }
}

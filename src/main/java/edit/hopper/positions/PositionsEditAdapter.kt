/*
 * Drives a RecyclerView of exchange-connection settings, turning each ApiFieldItem into one of
 * nine cell kinds chosen by its model's viewType. Bound cells read the current exchange name from
 * the hosting activity's viewModel settings map. Edits made through switches, text dialogs or
 * pickers are written back through the activity's saveSetting. Connect, disconnect and whitelist
 * taps are forwarded to optional callbacks that the screen registers through the setter methods.
 * The context passed in must be a PositionsEditHopperExhangeSettingsActivity, because most
 * handlers and onBindViewHolder cast it to that type without checking.
 */
package edit.hopper.positions

import alert.AlertDialogManager
import dialog.DialogType
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.util.DisplayMetrics
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.botconfig.TradingBotConfig
import app.connect.ApiFieldItem
import app.connect.HowToConnectItem
import app.onboarding.model.TitleValueItem
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.exchange_settings.PositionsEditHopperExhangeSettingsActivity
import holders.BinanceUpdateViewHolder
import holders.EditHopperCellViewHolder
import holders.EditHopperSwitchViewHolder
import holders.EditHopperTextWithStrokeViewHolder
import holders.EditHopperViewHolder
import holders.EmptyViewHolder
import holders.HowToConnectViewHolder
import holders.RegularButtonViewHolder
import holders.StrokeButtonViewHolder

/**
 * isPaperTrading is compared with "1": when it equals "1", the how-to-connect cell gets an empty
 * step list; any other value, including "", selects steps by exchange.
 */
class PositionsEditAdapter(
    val context: Context,
    val items: List<ApiFieldItem>,
    val isPaperTrading: String
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Each callback is invoked with a safe call, so leaving it null makes the matching tap do
     * nothing rather than fail.
     */
    private var onConnectClick: (() -> Unit)? = null
    private var onDisconnectClick: (() -> Unit)? = null
    private var onWhitelistClick: (() -> Unit)? = null

    /**
     * mutableMapOf keeps insertion order, so keys.elementAt(i) lines up with
     * values.toTypedArray()[i]; the picker relies on this to turn the chosen row back into a
     * stored key.
     */
    val apiKeyTypes : MutableMap<String, String> = mutableMapOf<String, String>(
        "cloud" to context.getString(R.string.cloud),
        "old" to context.getString(R.string.old_api_keys)
    )
    /**
     * Holds stored ticker_type values mapped to localized labels in picker order: index 0 is
     * "bidask", 1 is "last", 2 is "lastalways".
     */
    val tickerTypes : MutableMap<String, String> = mutableMapOf<String, String>(
        "bidask" to context.getString(R.string.highest_bid_lowest_ask),
        "last" to context.getString(R.string.last_tick_if_higher),
        "lastalways" to context.getString(R.string.last_always)
    )

    /**
     * Getters hand back whatever callback the screen registered, or null when none was set.
     */
    fun getConnectListener() : (() -> Unit)? {
        return onConnectClick
    }

    fun getDisconnectListener() : (() -> Unit)? {
        return onDisconnectClick
    }

    fun getWhitelistListener() : (() -> Unit)? {
        return onWhitelistClick
    }

    /**
     * Passing null clears the callback, so a later disconnect tap is ignored.
     */
    fun setOnDisconnectListener(listener: (() -> Unit)?) {
        this.onDisconnectClick = listener
    }

    fun setOnConnectListener(listener: (() -> Unit)?) {
        this.onConnectClick = listener
    }

    fun setOnWhitelistListener(listener: (() -> Unit)?) {
        this.onWhitelistClick = listener
    }

    /**
     * Persists the toggle under the item's own key as "1" or "0", the same encoding
     * onBindViewHolder reads when it sets isChecked.
     */
    private fun onSwitchChanged(item: ApiFieldItem, v: View, isChecked: Boolean) {
        val saveValue = if (isChecked) {
            "1"
        } else {
            "0"
        }
        (context as PositionsEditHopperExhangeSettingsActivity).saveSetting(item.getKey(), saveValue)
    }

    /**
     * Shows the item's info text in an INFO dialog whose callback does nothing, so closing it
     * changes no state.
     */
    private fun onInfoClick(item: ApiFieldItem, v: View) {
        val alertDialog = AlertDialogManager.getInstance()
        alertDialog.show(
            DialogType.INFO, context,
            item.getInfo(),
            context.getString(R.string.ok),
            context.getString(R.string.ok)
        ) { /* Do nothing */ }
    }

    private fun onDisconnectClicked(v: View) {
        onDisconnectClick?.invoke()
    }

    private fun onConnectClicked(v: View) {
        onConnectClick?.invoke()
    }

    /**
     * Opens a NumberPicker dialog over apiKeyTypes with the activity's current apiKeyType
     * preselected; Apply saves the chosen key under "api_key_type".
     */
    fun showApiKeyTypePicker(holder : EditHopperViewHolder, position: Int) {
        val picker = Dialog(context)
        picker.setContentView(R.layout.number_picker_dialog)
        val pick = picker.findViewById<NumberPicker>(R.id.alertNumberPicker)
        pick.minValue = 0
        // maxValue is the last index: two keys give a range of 0 to 1.
        pick.maxValue = apiKeyTypes.keys.size - 1
        pick.displayedValues = apiKeyTypes.values.toTypedArray()
        // indexOf gives -1 when the activity's value is not a key, and coerceAtLeast(0) then
        // selects the first row; for example "old" selects 1 and an unknown value selects 0
        // ("cloud").
        pick.value = apiKeyTypes.keys.indexOf((context as PositionsEditHopperExhangeSettingsActivity).apiKeyType).coerceAtLeast(0)
        // Blocking descendant focus stops the picker's inner text field from taking focus and
        // opening the keyboard.
        pick.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(picker.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Dialog width is 80% of screen width, with integer division first: 1080 px gives 1080 / 5
        // = 216, times 4 = 864 px; 1082 px also gives 864.
        wmlp.width = displayMetrics.widthPixels / 5 * 4
        // The copied attributes are written back before show(), so the dialog opens at the
        // narrowed width.
        picker.window?.attributes = wmlp
        val applyButton : TextView = picker.findViewById<TextView>(R.id.numberPickerApplyButton)
        applyButton.setOnClickListener { onApiKeyTypePicked(pick, picker, it) }
        val cancelButton : TextView = picker.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener { onApiKeyPickerCancel(picker, it) }
        picker.show()
    }

    private fun onApiKeyTypePicked(pick : NumberPicker, picker : Dialog, view : View) {
        // pick.value indexes the keys in the same order the labels were shown, so row 1 saves
        // "old".
        val saveValue: String = apiKeyTypes.keys.elementAt(pick.value)
        (context as PositionsEditHopperExhangeSettingsActivity).saveSetting("api_key_type", saveValue)
        picker.dismiss()
    }

    private fun onApiKeyPickerCancel(picker : Dialog, view : View) {
        picker.dismiss()
    }

    /**
     * Works like showApiKeyTypePicker but over tickerTypes, using the activity's tickerType for
     * the preselected row and "ticker_type" as the saved key.
     */
    fun showTickerTypePicker(holder : EditHopperViewHolder, position: Int) {
        val picker = Dialog(context)
        picker.setContentView(R.layout.number_picker_dialog)
        val pick = picker.findViewById<NumberPicker>(R.id.alertNumberPicker)
        pick.minValue = 0
        pick.maxValue = tickerTypes.keys.size - 1
        pick.displayedValues = tickerTypes.values.toTypedArray()
        // A tickerType that is not a key gives -1, which becomes row 0 ("bidask").
        pick.value = tickerTypes.keys.indexOf((context as PositionsEditHopperExhangeSettingsActivity).tickerType).coerceAtLeast(0)
        pick.descendantFocusability = NumberPicker.FOCUS_BLOCK_DESCENDANTS
        val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
        wmlp.copyFrom(picker.window?.attributes)
        val displayMetrics = DisplayMetrics()
        (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
        // Same 80% width rule as the API key picker.
        wmlp.width = displayMetrics.widthPixels / 5 * 4
        picker.window?.attributes = wmlp
        val applyButton : TextView = picker.findViewById<TextView>(R.id.numberPickerApplyButton)
        applyButton.setOnClickListener { onTickerTypePicked(pick, picker, it) }
        val cancelButton : TextView = picker.findViewById<TextView>(R.id.numberPickerCancelButton)
        cancelButton.setOnClickListener { onTickerPickerCancel(picker, it) }
        picker.show()
    }

    private fun onTickerTypePicked(pick : NumberPicker, picker : Dialog, view : View) {
        // Turns the chosen row back into its stored key: row 2 saves "lastalways".
        val saveValue: String = tickerTypes.keys.elementAt(pick.value)
        (context as PositionsEditHopperExhangeSettingsActivity).saveSetting("ticker_type", saveValue)
        picker.dismiss()
    }

    private fun onTickerPickerCancel(picker : Dialog, view : View) {
        picker.dismiss()
    }

    /**
     * Forwards the whitelist cell's copy tap to the registered callback, if there is one.
     */
    private fun onWhitelistClicked(v: View) {
        onWhitelistClick?.invoke()
    }

    /**
     * Routes a regular-cell tap by item key: "exchange" opens the activity's exchange settings,
     * "api_key_type" does nothing here, "ticker_type" opens the ticker picker, and any other key
     * opens a free-text dialog that edits that key.
     */
    private fun onItemClicked(item: ApiFieldItem, holder: RecyclerView.ViewHolder, position: Int, ctx: Context, v: View) {
        if (item.getKey() == "exchange") {
            (context as PositionsEditHopperExhangeSettingsActivity).openExchangeSettings()
        } else if (item.getKey() == "api_key_type") {
        } else if (item.getKey() == "ticker_type") {
            // The cast holds because only EditHopperViewHolder cells attach this click handler.
            showTickerTypePicker(holder as EditHopperViewHolder, position)
        } else {
            val dialog = Dialog(ctx)
            dialog.setContentView(R.layout.alert_dialog_api_key_layout)
            val wmlp: WindowManager.LayoutParams = WindowManager.LayoutParams()
            wmlp.copyFrom(dialog.window?.attributes)
            val displayMetrics = DisplayMetrics()
            (context as Activity).windowManager.defaultDisplay.getMetrics(displayMetrics)
            // Width is computed with the same 80% rule as the pickers, but in this branch it is
            // applied only after show().
            wmlp.width = displayMetrics.widthPixels / 5 * 4
            val cancelButton : TextView = dialog.findViewById<TextView>(R.id.alertDialogCancelButton)
            cancelButton.setOnClickListener { dismissDialog(dialog, it) }
            val titleText : TextView = dialog.findViewById<TextView>(R.id.alertDialogTopTitleText)
            // The field's title is used both as the dialog heading and as the input hint, so an
            // empty field shows what it edits.
            titleText.text = item.getModel().getText()
            val enterHereText : TextView = dialog.findViewById<TextView>(R.id.alertDialogTopDescriptionText)
            enterHereText.text = context.getString(R.string.enter_here)
            val inputText : TextView = dialog.findViewById<EditText>(R.id.alertDialogTextEdit)
            inputText.hint = item.getModel().getText()
            val applyButton : TextView = dialog.findViewById<TextView>(R.id.alertDialogApplyButton)
            // The item is captured in the listener, so Apply saves under the key of the row that
            // was tapped.
            applyButton.setOnClickListener { onApplyTextDialog(dialog, item, it) }
            dialog.show()
            // Attributes are assigned after show(), so the width is applied to a dialog that is
            // already on screen.
            dialog.window?.attributes = wmlp
        }
    }

    private fun dismissDialog(dialog: Dialog, v: View) {
        dialog.dismiss()
    }

    private fun onApplyTextDialog(dialog: Dialog, item: ApiFieldItem, view: View) {
        // Blank input is not saved, so Apply with an empty field just closes the dialog and keeps
        // the old value; any non-empty text, even spaces, is saved as typed.
        if (dialog.findViewById<EditText>(R.id.alertDialogTextEdit).text.toString() != "") {
            (context as PositionsEditHopperExhangeSettingsActivity).saveSetting(item.getKey(), dialog.findViewById<EditText>(R.id.alertDialogTextEdit).text.toString())
        }
        dialog.dismiss()
    }

    /**
     * Shows the regular cell's info text in the same do-nothing INFO dialog that switch cells use.
     */
    private fun onItemInfoClick(item: ApiFieldItem, v: View) {
        val alertDialog = AlertDialogManager.getInstance()
        alertDialog.show(
            DialogType.INFO, context,
            item.getInfo(),
            context.getString(R.string.ok),
            context.getString(R.string.ok)
        ) { /* Do nothing */ }
    }


    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Returns the model's viewType unchanged, so it must equal one of the TYPE_ constants to get a
     * dedicated layout; any other number falls through to the fallback in onCreateViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].getModel().getType()
    }

    /**
     * Dispatches on the concrete holder class from onCreateViewHolder and fills text, state and
     * listeners from the item at this position.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        val ctx: Context = context
        // The settings map is read fresh on every bind, so rebinding after a save shows the
        // current exchange. The cast is unchecked, and a null map leaves exchangeName empty.
        val list = (ctx as PositionsEditHopperExhangeSettingsActivity).viewModel.settings.value as Map<String, String>?
        val exchangeName = list?.get("exchange") ?: ""
        if (holder is EditHopperCellViewHolder) {
            holder.titleText.text = item.getModel().getText()
        } else if (holder is EditHopperViewHolder) {
            holder.mainText.text = item.getModel().getText()
            holder.valueText.text = item.getModel().getValue()
            // Listeners are reattached on every bind, so a recycled holder always acts on its
            // current item and position.
            holder.itemView.setOnClickListener { onItemClicked(item, holder, position, ctx, it) }
            holder.infoImage.setOnClickListener { onItemInfoClick(item, it) }
        } else if (holder is EditHopperSwitchViewHolder) {
            holder.mainText.text = item.getModel().getText()
            // The old listener is removed before isChecked is set, so putting a recycled toggle
            // into its bound state does not fire onSwitchChanged and save a value the user never
            // chose.
            holder.toggle.setOnCheckedChangeListener(null)
            // Only the exact string "1" means on; "0", "" or any other value shows the switch off.
            holder.toggle.isChecked = item.getModel().getValue() == "1"
            holder.toggle.setOnCheckedChangeListener { v, isChecked -> onSwitchChanged(item, v, isChecked) }
            holder.infoImage.setOnClickListener { onInfoClick(item, it) }
        } else if (holder is RegularButtonViewHolder) {
            // A model value of "1" draws the button in the disconnect style with the exchange name
            // appended; any other value draws it in the connect style.
            if (item.getModel().getValue() == "1") {
                holder.regularButton.setBackgroundColor(ContextCompat.getColor(context, R.color.logout_text_color))
                var name  = exchangeName
                if (name.isNotEmpty()) {
                    // Only the first character is title-cased: "kraken" becomes "Kraken". An empty
                    // name is skipped, because name[0] would throw.
                    name = name[0].titlecase() + name.substring(1)
                }
                holder.regularButton.text = "${holder.itemView.context.getString(R.string.disconnect_from)} $name"
                holder.regularButton.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.regularButton.isEnabled = true
            } else {
                holder.regularButton.setBackgroundColor(ContextCompat.getColor(context, R.color.authentication_teal_color))
                var name  = exchangeName
                if (name.isNotEmpty()) {
                    name = name[0].titlecase() + name.substring(1)
                }
                holder.regularButton.text = "${holder.itemView.context.getString(R.string.connect_to)} $name"
                holder.regularButton.setTextColor(ContextCompat.getColor(context, R.color.white))
                holder.regularButton.isEnabled = true
            }
            // Whatever the button shows, a tap runs onDisconnectClicked, which invokes only the
            // disconnect callback.
            holder.regularButton.setOnClickListener { onDisconnectClicked(it) }
        } else if (holder is EditHopperTextWithStrokeViewHolder) {
            // The model text holds a "#" placeholder that is replaced by the display name for the
            // lowercased exchange key. A key with no branch, including an empty one, leaves
            // cellText as it was, so the text is not set at all.
            when (exchangeName.lowercase()) {
                "crypto" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Crypto.com")
                }
                "hitbtc" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "HitBTC")
                }
                "kucoin" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "KuCoin")
                }
                "binanceus" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Binance")
                }
                "coinbase" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Coinbase")
                }
                "coinbasepro" -> {
                    // Several keys ("coinbase", "coinbasepro", "gdax") map to the same display
                    // name, as do "binance" and "binanceus".
                    holder.cellText.text = item.getModel().getText().replace("#", "Coinbase")
                }
                "kraken2" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Kraken")
                }
                "binance" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Binance")
                }
                "bitmart" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Bitmart")
                }
                "bittrex" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Bittrex")
                }
                "bitvavo" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Bitvavo")
                }
                "exmo" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "EXMO")
                }
                "gdax" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Coinbase")
                }
                "okex" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "OKX")
                }
                "bingx" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "BingX")
                }
                "bybit" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Bybit")
                }
                "huobi" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Huobi")
                }
                "poloniex" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Poloniex")
                }
                "bitfinex" -> {
                    holder.cellText.text = item.getModel().getText().replace("#", "Bitfinex")
                }
            }
        } else if (holder is StrokeButtonViewHolder) {
            // The stroke button is enabled on every bind and a tap forwards to the connect
            // callback.
            holder.strokeButton.isEnabled = true
            holder.strokeButton.setOnClickListener { onConnectClicked(it) }
        } else if (holder is BinanceUpdateViewHolder) {
            // The model value is a space-separated address list, shown comma-separated: "a b c"
            // becomes "a, b, c".
            val ipAddress = item.getModel().getValue()
            val description = context.getString(R.string.binance_error_view_description_text)
            val ipString = ipAddress.replace(" ", ", ")
            // This cell takes the exchange name from the TradingBotConfig singleton rather than
            // from the settings map the other cells use, and falls back to "" when no exchange is
            // set.
            var name  = TradingBotConfig.getInstance().exchange?.name ?: ""
            if (name.isNotEmpty()) {
                name = name[0].titlecase() + name.substring(1)
            }
            // The localized description's "#" placeholder is replaced by the title-cased name;
            // when the name is empty, the "#" is replaced by nothing.
            val descriptionFinal = description.replace("#", name)
            holder.ipText.text = ipString
            holder.descriptionText.text = descriptionFinal
            holder.copyText.setOnClickListener { onWhitelistClicked(it) }
        } else if (holder is HowToConnectViewHolder) {
            // None of these branches has a body, so this block changes nothing; the step list is
            // built below.
            if (isPaperTrading != "1") {
                when (exchangeName.lowercase()) {
                    "crypto" -> {

                    }
                    "hitbtc" -> {

                    }
                    "kucoin" -> {

                    }
                    "binanceus" -> {

                    }
                    "coinbase" -> {

                    }
                    "kraken2" -> {

                    }
                    "binance" -> {

                    }
                    "bitmart" -> {

                    }
                    "bitvavo" -> {

                    }
                    "exmo" -> {

                    }
                    "gdax" -> {

                    }
                    "okex" -> {

                    }
                    "bingx" -> {

                    }
                    "bybit" -> {

                    }
                    "huobi" -> {

                    }
                    "poloniex" -> {

                    }
                    "bitfinex" -> {

                    }
                }
            }
            // The title is set the same way for every exchange and for paper trading.
            holder.titleText.text = item.getModel().getText()
            // This local items shadows the adapter's items property inside this branch. Paper
            // trading gives an empty step list whatever the exchange.
            val items : List<HowToConnectItem> = if (isPaperTrading == "1") {
                listOf()
            } else {
                // The lowercased exchange key picks a fixed list of step texts, each with an
                // optional link. Keys with no branch, such as "coinbasepro" or an empty name, get
                // the empty else list.
                when (exchangeName.lowercase()) {
                    "crypto" -> {
                        listOf(
                            HowToConnectItem("Visit Crypto.com and log in or sign up.", "https://crypto.com/exch/4pv7m446qs"),
                            HowToConnectItem("Go to your profile > \"Security\" > \"API Keys.\"", ""),
                            HowToConnectItem("Create a new API key, name it, and enter 2FA.", ""),
                            HowToConnectItem("Paste API Key and Secret into ExampleBot.", ""),
                            HowToConnectItem("Enable trading, whitelist IPs from ExampleBot.", ""),
                            HowToConnectItem("Save, then add API Keys in ExampleBot.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", "")
                        )
                    }
                    "hitbtc" -> {
                        listOf(
                            HowToConnectItem("Visit HitBTC and log in or sign up.", "https://hitbtc.com/?ref_id=7ad700ccea8366d8"),
                            HowToConnectItem("Verify your account, go to \"Settings\" > \"API Keys.\"", ""),
                            HowToConnectItem("Click \"New API Key.\" Copy HitBTC's API Key and Secret to ExampleBot.", ""),
                            HowToConnectItem("Name your API Key, enable desired options except \"Withdraw cryptocurrencies,\" then save.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    "kucoin" -> {
                        listOf(
                            HowToConnectItem("Visit KuCoin and log in or sign up.", "https://www.kucoin.com/r/af/s7ywae"),
                            HowToConnectItem("Go to your profile > \"Account Security\" > \"API Management\" > \"Create API.\"", ""),
                            HowToConnectItem("Name your API Key, set a Passphrase, and enable \"Spot trading\" with IP restriction. Paste IPs. ", ""),
                            HowToConnectItem("Enter security details and confirm.", ""),
                            HowToConnectItem("Finalize by entering API Key, API Secret, and API Passphrase.", ""),
                            HowToConnectItem("Confirm on KuCoin, then \"Save\" in ExampleBot. ", "")
                        )
                    }
                    "binanceus" -> {
                        listOf(
                            HowToConnectItem("Visit Binance US and log in or sign up.", "https://www.binance.us/"),
                            HowToConnectItem("Verify your account, then go to API Management.", ""),
                            HowToConnectItem("Click \"Create API\" > select \"System generated API Key.\"", ""),
                            HowToConnectItem("Name your API, complete puzzle, verify via phone, email, and authenticator.", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot to whitelist in Binance US.", ""),
                            HowToConnectItem("Enable Spot trading.", ""),
                            HowToConnectItem("Copy API Keys from Binance US to ExampleBot.", ""),
                            HowToConnectItem("Save changes on Binance US, then click \"Save\" in ExampleBot.", "")
                        )
                    }
                    "coinbase" -> {
                        listOf(
                            HowToConnectItem("Visit Coinbase and log in or sign up.", "https://coinbase-consumer.sjv.io/anKdgR"),
                            HowToConnectItem("Verify your account, then go to the Developer platform > API Keys.", ""),
                            HowToConnectItem("Click \"Create API Key\" > select 'Trading Key'.", ""),
                            HowToConnectItem("Name your key, select 'Default' portfolio, enable 'View' and 'Trade'.", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot, paste in Coinbase.", ""),
                            HowToConnectItem("Create and download, complete 2FA.", ""),
                            HowToConnectItem("Paste API Key name and Private key into ExampleBot.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot!", "")
                        )
                    }
                    "kraken2" -> {
                        listOf(
                            HowToConnectItem("Visit Kraken and log in or sign up. ", "https://kraken.pxf.io/LXGyW0"),
                            HowToConnectItem("Click profile > \"Settings.\"", ""),
                            HowToConnectItem("Go to \"API\" > \"Create API Key.\"", ""),
                            HowToConnectItem("Name your key, select all checkboxes except \"Withdraw.\"", ""),
                            HowToConnectItem("Enable \"Websocket interface\" and \"Custom nonce window,\" set Nonce to 10,000, then \"Generate Key.\"", ""),
                            HowToConnectItem("Copy API Key and Secret from Kraken to ExampleBot.", ""),
                            HowToConnectItem("ItemRepeat API process and click on “Save” in ExampleBot.", ""),
                        )
                    }
                    "binance" -> {
                        listOf(
                            HowToConnectItem("Visit Binance and log in or sign up.", "https://www.binance.com/en/?ref=P6CD65KX"),
                            HowToConnectItem("Verify your account and go to API Management.", ""),
                            HowToConnectItem("Click \"Create API\" > \"System generated API Key.", ""),
                            HowToConnectItem("Name your API, complete puzzle, and verify via phone, email, and authenticator.", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot to whitelist in Binance.", ""),
                            HowToConnectItem("Enable Spot & Margin trading.", ""),
                            HowToConnectItem("Copy API Keys from Binance to ExampleBot.", ""),
                            HowToConnectItem("Save changes on Binance, then \"Save\" in ExampleBot.", "")
                        )
                    }
                    "bitmart" -> {
                        listOf(
                            HowToConnectItem("Visit BitMart and log in or sign up.", "https://www.bitmart.com/register-referral/en?r=VuEYv4"),
                            HowToConnectItem("Verify your account, then go to your user profile > API management.", ""),
                            HowToConnectItem("Click \"Create API,\" name it, activate \"Spot Trading,\" and keep other rights disabled.", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot to whitelist in BitMart.", ""),
                            HowToConnectItem("Enter email and Google Authenticator codes to activate API key.", ""),
                            HowToConnectItem("Copy API Key and Secret from BitMart to ExampleBot.", ""),
                            HowToConnectItem("Use the API key name as the passphrase.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", "")
                        )
                    }
                    "bitvavo" -> {
                        listOf(
                            HowToConnectItem("Go to Bitvavo and log in or sign up.", "https://bitvavo.com/en?a=examplebot"),
                            HowToConnectItem("Click your name > \"API\" > \"Request new API key.\"", ""),
                            HowToConnectItem("Name your API key, enable all permissions, except \"withdraw currencies.\"", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot to whitelist in Bitvavo.", ""),
                            HowToConnectItem("Generate API key, enter password and 2FA.", ""),
                            HowToConnectItem("Paste API Key and Secret into ExampleBot.", ""),
                            HowToConnectItem("Confirm email from Bitvavo to activate API Key.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    "exmo" -> {
                        listOf(
                            HowToConnectItem("Visit EXMO and log in or sign up.", "https://exmo.com/?ref=1765205"),
                            HowToConnectItem("Access your profile > \"Settings\" > \"API.\"", ""),
                            HowToConnectItem("Click \"Create API Key,\" name it, enable \"Trade,\" then \"Create.\"", ""),
                            HowToConnectItem("Copy API Key and Secret from EXMO to ExampleBot, click \"OK.\"", ""),
                            HowToConnectItem("Wait for email, activate API Keys.", ""),
                            HowToConnectItem("In EXMO, set limitations to \"Trusted IP only,\" whitelist ExampleBot's IPs, continue.", ""),
                            HowToConnectItem("Click “Save” in ExampleBot.", ""),
                        )
                    }
                    "okex" -> {
                        listOf(
                            HowToConnectItem("Visit OKX and log in or sign up.", "https://www.okx.com/join/1850952"),
                            HowToConnectItem("Access your profile > \"API\" > \"Create APIs.\"", ""),
                            HowToConnectItem("Name your API key, select trading account, whitelist ExampleBot's IPs.", ""),
                            HowToConnectItem("Add \"Trade\" permission, set passphrase, click \"Submit All,\" confirm with 2FA.", ""),
                            HowToConnectItem("Copy API keys and passphrase to ExampleBot.", ""),
                            HowToConnectItem("Click “Save” in ExampleBot.", ""),
                        )
                    }
                    "bingx" -> {
                        listOf(
                            HowToConnectItem("Visit BingX and log in or sign up.", "https://bingx.com/invite/AAAR94"),
                            HowToConnectItem("Verify your account, then go to your user profile > API management.", ""),
                            HowToConnectItem("Click \"Create API,\" name it, enter email and Google Authenticator codes.", ""),
                            HowToConnectItem("Activate \"Spot Trading\".", ""),
                            HowToConnectItem("Copy IP addresses from ExampleBot to whitelist in BingX.", ""),
                            HowToConnectItem("Copy API Key and Secret from BingX to ExampleBot.", ""),
                            HowToConnectItem("Save API Key in BingX, verify codes again.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    "bybit" -> {
                        listOf(
                            HowToConnectItem("Visit Bybit and log in or sign up.", "https://www.bybit.com/en/task-center/rewards_hub/?affiliate_id=51518"),
                            HowToConnectItem("Click profile > \"API.\"", ""),
                            HowToConnectItem("Create New API > \"System-generated API Keys.\"", ""),
                            HowToConnectItem("Name your API, select \"Read-Write\", whitelist IP addresses from ExampleBot.", ""),
                            HowToConnectItem("Check \"Trade\" and \"Assets\", uncheck others, submit, verify.", ""),
                            HowToConnectItem("Enter Bybit API keys, click \"Save\" in ExampleBot. ", ""),
                        )
                    }
                    "huobi" -> {
                        listOf(
                            HowToConnectItem("Visit HTX's and log in or sign up.", "https://www.htx.co.zw/invite/en-us/1h?invite_code=9cqt3"),
                            HowToConnectItem("Access your profile > \"API Management.\"", ""),
                            HowToConnectItem("Name your API key, enable \"Trade,\" whitelist ExampleBot's IPs.", ""),
                            HowToConnectItem("Click \"Create,\" check Risk Reminder checkboxes, complete 2FA.", ""),
                            HowToConnectItem("Copy API Key and Secret from HTX to ExampleBot.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    "poloniex" -> {
                        listOf(
                            HowToConnectItem("Visit Poloniex and log in or sign up.", "https://poloniex.com/signup?c=TYZGQ7UX"),
                            HowToConnectItem("Verify your account, go to Profile > \"API Keys.\"", ""),
                            HowToConnectItem("Enable API access, enter verification code.", ""),
                            HowToConnectItem("Click \"Create API,\" select \"Trading,\" and \"Unrestricted\" access.", ""),
                            HowToConnectItem("Copy API keys from Poloniex to ExampleBot, paste in appropriate fields.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    "bitfinex" -> {
                        listOf(
                            HowToConnectItem("Visit Bitfinex and log in or sign up.", "https://www.bitfinex.com/?refcode=0bC4Lljc"),
                            HowToConnectItem("Access your profile > \"API Keys.\"", ""),
                            HowToConnectItem("Click \"Create New API,\" enable \"Create and Cancel Orders.\"", ""),
                            HowToConnectItem("Whitelist ExampleBot's IPs, disable \"Allow Access from Any IP.\"", ""),
                            HowToConnectItem("Name your API key, enable two-factor authentication, create API Key.", ""),
                            HowToConnectItem("Enter API keys in ExampleBot, repeat API process.", ""),
                            HowToConnectItem("Click \"Save\" in ExampleBot.", ""),
                        )
                    }
                    else -> {
                        // An empty list still goes to populate, so a recycled holder gets an empty
                        // step list for this item.
                        listOf()
                    }
                }
            }
            // Hands the chosen steps to the holder, which renders them; this runs even when the
            // list is empty.
            holder.populate(items)
        }
    }

    /**
     * Maps each TYPE_ constant to its layout and holder class. TYPE_SEPARATOR cells get an
     * EmptyViewHolder, which onBindViewHolder leaves untouched.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        when (viewType) {
            TYPE_TITLE -> {
                val v = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
                return EditHopperCellViewHolder(v)
            }
            TYPE_REGULAR -> {
                val v = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_regular_cell_single_row, parent, false)
                return EditHopperViewHolder(v)
            }
            TYPE_SWITCH -> {
                val v = LayoutInflater.from(context).inflate(R.layout.positions_edit_hopper_switch_cell_single_row, parent, false)
                return EditHopperSwitchViewHolder(v)
            }
            TYPE_BUTTON -> {
                val v = LayoutInflater.from(context).inflate(R.layout.regular_button_cell_single_row, parent, false)
                return RegularButtonViewHolder(v)
            }
            TYPE_TEXT_STROKE -> {
                val v = LayoutInflater.from(context).inflate(R.layout.edit_hopper_text_with_stroke_cell_single_row, parent, false)
                return EditHopperTextWithStrokeViewHolder(v)
            }
            TYPE_SEPARATOR -> {
                val v = LayoutInflater.from(context).inflate(R.layout.edit_hopper_separator_view_cell, parent, false)
                return EmptyViewHolder(v)
            }
            TYPE_STROKE_BUTTON -> {
                val v = LayoutInflater.from(context).inflate(R.layout.edit_hopper_stroke_button_cell, parent, false)
                return StrokeButtonViewHolder(v)
            }
            TYPE_WHITELIST -> {
                val v = LayoutInflater.from(context).inflate(R.layout.binance_whitelist_view_single_row, parent, false)
                return BinanceUpdateViewHolder(v)
            }
            TYPE_HOW_TO_CONNECT -> {
                val v = LayoutInflater.from(context).inflate(R.layout.how_to_connect_cell_view_holder, parent, false)
                return HowToConnectViewHolder(v)
            }
        }
        // Any viewType without a branch, such as 0 or 10, inflates the expandable-cell layout with
        // an EditHopperViewHolder, so it binds and responds to taps like a regular cell.
        val v = LayoutInflater.from(context).inflate(R.layout.copy_hopper_exchange_expandable_cell_single_row, parent, false)
        return EditHopperViewHolder(v)
    }

    /**
     * These numbers are the viewType values that a TitleValueItem must carry to get each cell
     * kind, 1 through 9. Changing one also changes which layout existing items receive.
     */
    companion object {
        const val TYPE_TITLE : Int = 1
        const val TYPE_REGULAR : Int = 2
        const val TYPE_SWITCH : Int = 3
        const val TYPE_BUTTON : Int = 4
        const val TYPE_TEXT_STROKE : Int = 5
        const val TYPE_SEPARATOR : Int = 6
        const val TYPE_STROKE_BUTTON : Int = 7
        const val TYPE_WHITELIST : Int = 8
        const val TYPE_HOW_TO_CONNECT : Int = 9
    }
}

/**
 * File-private accessors, used only in this file, that give getter-style names to ApiFieldItem and
 * TitleValueItem properties; getType returns viewType, which getItemViewType uses to pick the
 * layout.
 */
private fun ApiFieldItem.getKey() = key
private fun ApiFieldItem.getModel() = model
private fun ApiFieldItem.getInfo() = info
private fun TitleValueItem.getText() = title
private fun TitleValueItem.getValue() = value
private fun TitleValueItem.getType() = viewType

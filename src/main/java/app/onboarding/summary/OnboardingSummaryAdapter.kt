/*
 * Shows the onboarding summary as a list of cells and binds each one from the shared
 * TradingBotConfig singleton. The item's type picks the view type, onCreateViewHolder inflates a
 * matching holder, and onBindViewHolder fills it by holder class. Binding the selected-coins cell
 * also writes the chosen symbols back into TradingBotConfig.instance.selectedSymbols, and the
 * settings switches write flags into the same singleton. Tapping the selected-coins cell calls
 * onCloseListener. The info buttons open dialogs through AlertDialogManager, each with its own
 * dismiss callback object.
 */
package app.onboarding.summary

import alert.AlertDialogManager
import dialog.DialogType
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.botconfig.TradingBotConfig
import app.image.CircleTransformation
import app.model.detail.DetailItem
import onboardingsummary.CellType
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class OnboardingSummaryAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Starts empty, so getItemCount returns 0 until updateItems supplies a list.
     */
    var items: List<DetailItem> = arrayListOf()
    /**
     * Called when the selected-coins cell is tapped. When it is null, the tap does nothing.
     */
    var onCloseListener: (() -> Unit)? = null

    /**
     * These vals are read once, when the adapter is built. If the singleton's properties are
     * reassigned later, this adapter still holds the earlier objects.
     */
    val exchange = TradingBotConfig.instance.exchange
    val signal = TradingBotConfig.instance.signal
    val marketCopyBot = TradingBotConfig.instance.copyBot
    /**
     * The signal branch in onBindViewHolder takes its three preview coins from this value.
     */
    val availableCoins = signal?.availableCoins
    val strategy = TradingBotConfig.instance.strategy

    /**
     * Swaps in the new list and redraws every row, because notifyDataSetChanged does not report
     * which rows changed.
     */
    fun updateItems(newItems: List<DetailItem>) {
        this.items = newItems
        notifyDataSetChanged()
    }

    /**
     * Each item must have a non-null type, because the !! throws a NullPointerException otherwise.
     * The returned viewType is what onCreateViewHolder switches on.
     */
    override fun getItemViewType(position: Int): Int {
        return items[position].type?.viewType!!
    }

    /**
     * Any view type not listed here falls back to a title holder, and onBindViewHolder binds
     * nothing into that holder.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            CellType.TITLE_CELL.viewType -> TitleViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_summary_title_cell_single_row, parent, false)
            )
            CellType.EXCHANGE_CELL.viewType -> ExchangeViewHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.onboarding_summary_custom_exchange_cell_single_row,
                        parent,
                        false
                    )
            )
            CellType.SELECTED_COINS_CELL.viewType -> SelectedCoinsViewHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.onboarding_summary_selected_coins_cell_single_row,
                        parent,
                        false
                    )
            )
            CellType.TEXT_CELL.viewType -> TextViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_summary_text_cell_single_row, parent, false)
            )
            CellType.TICK_CELL.viewType -> TickViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_with_tick_cell_single_row, parent, false)
            )
            CellType.BOT_SETTINGS_CELL.viewType -> BotSettingsViewHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.onboarding_summary_hopper_settings_cell_single_row,
                        parent,
                        false
                    )
            )
            CellType.PORTFOLIO_CELL.viewType -> PortfolioSyncViewHolder(
                LayoutInflater.from(context)
                    .inflate(
                        R.layout.onboarding_portfolio_sync_custom_cell,
                        parent,
                        false
                    )
            )
            else -> TitleViewHolder(
                LayoutInflater.from(context)
                    .inflate(R.layout.onboarding_summary_title_cell_single_row, parent, false)
            )
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    /**
     * Dispatches on the holder's class, not on the item, so the exchange, coins and settings cells
     * take their data from the singleton config and ignore items[position].
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder) {
            is TitleViewHolder -> {
                // Title cells need no binding
            }
            is ExchangeViewHolder -> {
                // When no exchange is configured, the cell keeps its inflated layout. A null key
                // becomes an empty segment in the logo path.
                exchange?.let {
                    val logoUrl =
                            "https://cdn.example/images/exchange/${it.key ?: ""}_mobile_logo.png"
                    // Picasso loads the logo asynchronously and places it into logoImage when it
                    // arrives.
                    Picasso.get().load(logoUrl).into(holder.logoImage)

                    holder.bodyText.text = it.name
                }
            }
            is SelectedCoinsViewHolder -> {
                // Sets the copy bot's allowed coins as the selection, or an empty list when they
                // are null. The signal and strategy blocks below run after this one and overwrite
                // it when they are present.
                marketCopyBot?.run {
                    TradingBotConfig.instance.selectedSymbols = (allowedCoins ?: emptyList()).toMutableList()
                }

                signal?.run {
                    // The count comes from the signal's current list and is 0 when that list is
                    // null.
                    val coinCount = this.availableCoins?.size ?: 0

                    // Selects all symbols provided by signal
                    TradingBotConfig.instance.selectedSymbols = this.availableCoins?.toMutableList() ?: arrayListOf()

                    // getOrNull gives null for any index past the end of the list, so a list with
                    // fewer than three coins leaves the later slots null.
                    val firstCoin = this@OnboardingSummaryAdapter.availableCoins?.getOrNull(0)
                    val middleCoin = this@OnboardingSummaryAdapter.availableCoins?.getOrNull(1)
                    val lastCoin = this@OnboardingSummaryAdapter.availableCoins?.getOrNull(2)

                    val firstCoinUrl = "https://cdn.example/images/exchange/currencies/${firstCoin?.uppercase()}.png"
                    val middleCoinUrl = "https://cdn.example/images/exchange/currencies/${middleCoin?.uppercase()}.png"
                    val lastCoinUrl = "https://cdn.example/images/exchange/currencies/${lastCoin?.uppercase()}.png"

                    // With five coins, the first two icons load and the count text reads "+3".
                    // With exactly three coins, all three icons load and the count text is left as
                    // it is.
                    if (coinCount > 3) {
                        Picasso.get().load(firstCoinUrl).transform(CircleTransformation())
                            .into(holder.firstCoinImage)
                        Picasso.get().load(middleCoinUrl).transform(CircleTransformation())
                            .into(holder.middleCoinImage)
                        // coinCount - 2 counts the coins that are not pictured, because only two
                        // icons are shown in this branch.
                        holder.lastCoinSizeText.text = "+${coinCount - 2}"
                    } else {
                        Picasso.get().load(firstCoinUrl).transform(CircleTransformation())
                            .into(holder.firstCoinImage)
                        Picasso.get().load(middleCoinUrl).transform(CircleTransformation())
                            .into(holder.middleCoinImage)
                        // With one or two coins, lastCoin is null, so the third image view is
                        // never loaded.
                        if (lastCoin != null) {
                            Picasso.get().load(lastCoinUrl).transform(CircleTransformation())
                                .into(holder.lastCoinImage)
                        }
                    }
                }

                // This block runs last, so when both a signal and a strategy are set, the
                // strategy's coins become the final selectedSymbols.
                strategy?.run {
                    val coinCount = this.availableCoins?.size ?: 0

                    // Selects all symbols provided by strategy
                    TradingBotConfig.instance.selectedSymbols = this.availableCoins?.toMutableList() ?: arrayListOf()

                    // Unlike the signal block, this one takes the preview coins from the
                    // strategy's own list.
                    val firstCoin = this.availableCoins?.getOrNull(0)
                    val middleCoin = this.availableCoins?.getOrNull(1)
                    val lastCoin = this.availableCoins?.getOrNull(2)

                    val firstCoinUrl = "https://cdn.example/images/exchange/currencies/${firstCoin?.uppercase()}.png"
                    val middleCoinUrl = "https://cdn.example/images/exchange/currencies/${middleCoin?.uppercase()}.png"
                    val lastCoinUrl = "https://cdn.example/images/exchange/currencies/${lastCoin?.uppercase()}.png"

                    if (coinCount > 3) {
                        Picasso.get().load(firstCoinUrl).transform(CircleTransformation())
                            .into(holder.firstCoinImage)
                        Picasso.get().load(middleCoinUrl).transform(CircleTransformation())
                            .into(holder.middleCoinImage)
                        holder.lastCoinSizeText.text = "+${coinCount - 2}"
                    } else {
                        Picasso.get().load(firstCoinUrl).transform(CircleTransformation())
                            .into(holder.firstCoinImage)
                        Picasso.get().load(middleCoinUrl).transform(CircleTransformation())
                            .into(holder.middleCoinImage)
                        if (lastCoin != null) {
                            Picasso.get().load(lastCoinUrl).transform(CircleTransformation())
                                .into(holder.lastCoinImage)
                        }
                    }
                }

                // The listener is reassigned on every bind, so a recycled holder does not keep an
                // earlier one.
                holder.itemView.setOnClickListener {
                    notifyClose(it)
                }
            }
            is TextViewHolder -> {
                // Only these two plain cells read their text from the item at this position.
                holder.titleText.text = items[position].title
                holder.valueText.text = items[position].value
            }
            is TickViewHolder -> {
                holder.titleText.text = items[position].title
            }
            is BotSettingsViewHolder -> {
                // Setting a listener does not fire it for the switch's current state. The config
                // flags change only when the user toggles a switch.
                holder.portfolioSyncSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onPortfolioSyncToggled(buttonView, isChecked)
                }
                holder.buyingEnabledSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onBuyingToggled(buttonView, isChecked)
                }
                holder.sellingEnabledSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onSellingToggled(buttonView, isChecked)
                }
                holder.portfolioSyncInfoButton.setOnClickListener { view ->
                    showPortfolioSyncInfo(view)
                }
            }
            is PortfolioSyncViewHolder -> {
                // The title comes from a string resource, not from the item.
                holder.titleText.text = context.getString(R.string.portfolio_sync)
                holder.syncSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
                    onCopyBotPortfolioSyncToggled(buttonView, isChecked)
                }
                holder.infoImage.setOnClickListener { view ->
                    showPortfolioSyncCopyBotInfo(view)
                }

            }
        }
    }

    /**
     * Each holder looks up its views once, at creation, so binding does not search the layout
     * again.
     */
    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
    }

    inner class ExchangeViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val titleText: TextView = rootView.findViewById(R.id.onboardingSummaryCustomExchangeCellTitleText)
        val bodyText: TextView = rootView.findViewById(R.id.onboardingSummaryCustomExchangeText)
        val logoImage: ImageView = rootView.findViewById(R.id.onboardingSummaryCustomExchangeCellImg)
    }

    /**
     * The third slot either shows an icon, when there are three or fewer coins, or shows
     * lastCoinSizeText, when there are more than three.
     */
    inner class SelectedCoinsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val firstCoinImage: ImageView = rootView.findViewById(R.id.onboardingSummarySelectedCoinsCellFirstCoinImg)
        val middleCoinImage: ImageView = rootView.findViewById(R.id.onboardingSummarySelectedCoinsCellMiddleCoinImg)
        val lastCoinImage: ImageView = rootView.findViewById(R.id.onboardingSummarySelectedCoinsCellLastCoinImg)
        val lastCoinSizeText: TextView = rootView.findViewById(R.id.onboardingSummarySelectedCoinsCellLastCoinSizeText)
        val lastCoinCardView: MaterialCardView = rootView.findViewById(R.id.onboardingSummarySelectedCoinsCellLastCoinCardView)
    }

    inner class TextViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val titleText: TextView = rootView.findViewById(R.id.onboardingSummaryTextCellTitleText)
        val valueText: TextView = rootView.findViewById(R.id.onboardingSummaryTextCellValueText)
    }

    inner class TickViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val titleText: TextView = rootView.findViewById(R.id.onboardingTickCellTitleText)
    }

    inner class BotSettingsViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val portfolioSyncSwitch: Switch = rootView.findViewById(R.id.onboardingSummaryBotSettingsPortfolioSyncSwitch)
        val buyingEnabledSwitch: Switch = rootView.findViewById(R.id.onboardingSummaryBotSettingsBuyingEnabledSwitch)
        val sellingEnabledSwitch: Switch = rootView.findViewById(R.id.onboardingSummaryBotSettingsSellingEnabledSwitch)
        val portfolioSyncInfoButton: ImageView = rootView.findViewById(R.id.onboardingSummaryBotSettingsPortfolioSyncInfoButton)
    }

    inner class PortfolioSyncViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val rootView = view
        val titleText: TextView = rootView.findViewById(R.id.onboardingSummaryPortfolioSyncCellTitleText)
        val syncSwitch: Switch = rootView.findViewById(R.id.onboardingSummaryPortfolioSyncCellSwitch)
        val infoImage: ImageView = rootView.findViewById(R.id.onboardingSummaryPortfolioSyncCellInfoImage)
    }

    /**
     * Loads an image from url into this ImageView with Coil. The error drawable is shown if the
     * request fails. The second crossfade call sets a 500 ms fade, which replaces the default
     * duration enabled by the first call.
     */
    fun ImageView.loadSvgInto(url: String){
        val context = this.context
        val request = ImageRequest.Builder(context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(url)
            .target(this)
            .build()
        // Builds a new ImageLoader on every call, using the OkHttp client from the environment
        // class. It registers SvgDecoder so that SVG responses can be decoded.
        val imageLoader = ImageLoader.Builder(context).okHttpClient(HopperAPIEnvironment.localClient)
            .components(ComponentRegistry.Builder().add(SvgDecoder.Factory()).build()).build()
        // enqueue returns immediately, and the image is set on this view when the request
        // completes.
        imageLoader.enqueue(request)
    }

    /**
     * The view argument is not read. Only the listener is invoked.
     */
    private fun notifyClose(view: View){
        onCloseListener?.invoke()
    }

    /**
     * Stores the portfolio-sync switch state in the showTips flag.
     */
    private fun onPortfolioSyncToggled(buttonView: CompoundButton, isChecked: Boolean) {
        TradingBotConfig.instance.showTips = isChecked
    }

    /**
     * Stores the buying switch state in the showBanner flag.
     */
    private fun onBuyingToggled(buttonView: CompoundButton, isChecked: Boolean) {
        TradingBotConfig.instance.showBanner = isChecked
    }

    /**
     * Stores the selling switch state in showHelp. onCopyBotPortfolioSyncToggled writes the same
     * flag, so whichever switch was toggled last decides its value.
     */
    private fun onSellingToggled(buttonView: CompoundButton, isChecked: Boolean) {
        TradingBotConfig.instance.showHelp = isChecked
    }

    /**
     * Shows the portfolio-sync description with DialogType.ERROR. It passes the close string in
     * both of the next two arguments and uses OnboardingSyncDismissCallback as the result
     * callback.
     */
    private fun showPortfolioSyncInfo(view: View){
        AlertDialogManager.instance.show(
            DialogType.ERROR,
            context, context.getString(R.string.summary_portfolio_sync_desc),
            context.getString(R.string.close),
            context.getString(R.string.close),
            OnboardingSyncDismissCallback
        )
    }

    /**
     * Writes the copy bot's sync switch state into showHelp, the same flag that the selling switch
     * sets.
     */
    private fun onCopyBotPortfolioSyncToggled(buttonView: CompoundButton, isChecked: Boolean) {
        TradingBotConfig.instance.showHelp = isChecked
    }

    /**
     * Works like showPortfolioSyncInfo but shows the copy-bot description and uses
     * OnboardingSyncCopyBotDismissCallback.
     */
    private fun showPortfolioSyncCopyBotInfo(view: View){
        AlertDialogManager.instance.show(
            DialogType.ERROR,
            context, context.getString(R.string.summary_portfolio_sync_copy_bot_desc),
            context.getString(R.string.close),
            context.getString(R.string.close),
            OnboardingSyncCopyBotDismissCallback
        )
    }

}

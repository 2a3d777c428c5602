package app.order

import alert.AlertDialogManager
import app.analytics.HopperSession
import app.analytics.TickerStore
import app.auth.LoaderManager
import app.progress.CallbackGate
import dialog.DialogResult
import dialog.DialogType
import config.HopperConfigStore
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixExchange
import unnamed.PelmelixHopper

/**
 * Each request below takes the gate before it starts and releases it in its callback. The
 * scheduled block then refreshes the labels and closes the loader.
 */
internal suspend fun TradeTabFragment.loadPairsSuspend(gate: CallbackGate) {
    gate.acquire()
    PelmelixExchange.getBaseCurrencyFromExchange(getExchange(), getSymbol().lowercase()) { currencies, error ->
       if (error != null) {
            AlertDialogManager.getInstance().show(
                DialogType.ERROR,
                activity ?: requireActivity(),
                context?.getString(R.string.no_pair_found) ?: requireContext().getString(R.string.no_pair_found),
                context?.getString(R.string.close) ?: requireContext().getString(R.string.close), context?.getString(R.string.close) ?: requireContext().getString(R.string.close)
            ) {

            }
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
        } else {

            // A default coin is chosen only when none is set yet. BTC is preferred, then ETH, and
            // the choice is saved to the config store.
            if (getCoin().isEmpty()) {
                if (currencies?.keys?.contains("BTC") == true) {
                    setCoin("BTC")
                    HopperConfigStore.getInstance().setCoin(getCoin())
                } else if (currencies?.keys?.contains("ETH") == true) {
                    setCoin("ETH")
                    HopperConfigStore.getInstance().setCoin(getCoin())
                }
                // This runs when neither BTC nor ETH was listed. It picks the key that sorts last,
                // so {ADA, XRP} gives XRP. With no currencies at all it falls back to ETH.
                if (getCoin() != "BTC" && getCoin() != "ETH") {
                    val firstCurrency = currencies?.keys?.sortedDescending()?.firstOrNull()
                    setCoin(firstCurrency ?: "ETH")
                    HopperConfigStore.getInstance().setCoin(getCoin())
                }

            }
            updateCurrencyLabels()
            // This runs before the outer callback's own release below, so the gate keeps a holder
            // while the pair lookup is still pending.
            gate.acquire()
            PelmelixExchange.getTradingPairOfExchange(
                getExchange(),
                HopperConfigStore.getInstance().getConfig(),
                getSymbol()
            ) { tradingPair, error ->
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                } else {
                    // An empty pair skips setPair and the exchange subscription.
                    if (tradingPair != "") {
                        var pair = tradingPair ?: ""
                        // The portal mapping is used only when this exchange has entries. A pair
                        // that has no mapping keeps the exchange's own name.
                        if (TickerStore.getInstance().getPortalPairs()[getExchange()]?.isNotEmpty() == true) {
                            pair =
                                TickerStore.getInstance().getPortalPairs()[getExchange()]?.get(tradingPair)?.portalPair
                                    ?: pair
                        }



                        setPair(pair)
                        subscribeExchange(getExchange())
                    }
                }
                gate.release()
            }
        }
        gate.release()
    }
    gate.acquire()
    // This starts without waiting for the pair lookup. With no hopper, an empty id is sent.
    PelmelixHopper.getAssets(HopperSession.getInstance().getHopper()?.id ?: "", true) { assets, error ->
        if (error != null) {
            FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
        } else {
            HopperSession.getInstance().assets = assets?.toMutableMap() ?: LinkedHashMap()
        }
        gate.release()
    }
    gate.schedule {
        // The label and amount updates touch views, so they run on the main dispatcher.
        CoroutineScope(Dispatchers.Main).launch {
            updateTotalLabels()
            refreshMarketPrice()
            updateBalanceLabels()
            updateAmountFields()
            LoaderManager.getInstance().dismissLoader()
        }
    }
}

class OnActionTapped(private val fragment: TradeTabFragment) : (DialogResult) -> Unit {
    override fun invoke(dialogResult: DialogResult) {
        when (dialogResult) {
            // Any open loader is closed before a new one is shown for the default-hopper request.
            DialogResult.ACTION_TAPPED -> {
                LoaderManager.getInstance().dismissLoader()
                CoroutineScope(Dispatchers.IO).launch {
                    LoaderManager.getInstance()
                        .showLoader(fragment.context ?: fragment.requireActivity())
                    PelmelixHopper.setHopperAsDefault(
                        HopperSession.getInstance().getHopper()?.id ?: ""
                    ) { hopper_id, error ->
                        CoroutineScope(Dispatchers.Main).launch {
                            LoaderManager.getInstance().dismissLoader()
                            AlertDialogManager.getInstance().show(
                                DialogType.SUCCESS,
                                fragment.context,
                                fragment.context?.getString(R.string.successfully_updated),
                                fragment.context?.getString(R.string.ok),
                                fragment.context?.getString(R.string.ok)
                            ) {

                            }

                            HopperSession.getInstance().fetchHopper()

                        }
                    }
                }

            }
            else -> {}
        }
    }
}

/**
 * This is a no-op handler for dialogs whose result needs no follow-up.
 */
object IgnoreResult : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}

object IgnoreResultFirst : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}

object IgnoreResultSecond : (DialogResult) -> Unit {
    override fun invoke(it: DialogResult) {
        // No action needed
    }
}

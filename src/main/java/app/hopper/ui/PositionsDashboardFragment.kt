package app.hopper.ui

import android.util.Log
import androidx.fragment.app.Fragment
import app.analytics.HopperSession
import app.analytics.MarketUtils
import app.analytics.TickerStore
import app.dialogs.DialogResult
import app.positions.PositionsAdapter
import app.tabs.PositionTab
import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPairName
import pelmelix.android.sdk.API.Exchange.GetPortalExchangePairMaps.CHPortalMaps
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIError
import pelmelix.android.sdk.SharedModels.Hopper.Models.HopperTradeHistory
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Date
import unnamed.PelmelixExchange
import unnamed.Hopper
import unnamed.HopperPosition
import unnamed.HopperReserved
import unnamed.HopperShortPosition

class PositionsDashboardFragment : Fragment() {

    class AdapterSwapLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() {
            fragment.updateBalanceText()
            fragment.applySortAndFilter()
            if (fragment.currentTab == PositionTab.OPENPOSITIONS)
            {
                // Sorting and filtering run before the swap so the new adapter gets the current
                // displayed list. Passing false keeps the existing item views for recycling
                // instead of clearing them.
                fragment.positionsRecyclerView.swapAdapter(PositionsAdapter( fragment.displayedOpenPositions,  fragment.tabIndex,fragment.currentSortOrder,fragment.currentTab, fragment.itemHeights, fragment), false)
            }
            else if (fragment.currentTab == PositionTab.SHORTPOSITIONS) {
                fragment.positionsRecyclerView.swapAdapter(PositionsAdapter( fragment.displayedShortPositions,  fragment.tabIndex,fragment.currentSortOrder,fragment.currentTab, fragment.itemHeights, fragment), false)
            }
            else { fragment.positionsRecyclerView.adapter?.notifyDataSetChanged()}
        }
    }
    class FirstLoadLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() = fragment.refreshCurrentTab()

    }
    class PortalCallbackLambda(private val fragment: PositionsDashboardFragment) : (Hopper? , HopperAPIError?) -> Unit {
        override fun invoke(hopper: Hopper?, e: HopperAPIError?) {
            // View updates are posted to the main thread whatever thread invokes the callback.
            CoroutineScope(Dispatchers.Main).launch {
                if (e == null)
                {
                    fragment.updateBalanceText()
                    // Selecting the same tab again redraws it with the refreshed hopper data.
                    fragment.selectTab(fragment.tabIndex)
                }
            }
        }
    }
    class TitleCallbackLambda(private val fragment: PositionsDashboardFragment): (Hopper?, HopperAPIError?) -> Unit {
        override fun invoke (hopper: Hopper?, e: HopperAPIError?) {
            CoroutineScope(Dispatchers.Main).launch {
                if (e == null) {
                    // Order matters: the full forms go first. If "amp;" were replaced first,
                    // "&amp;" would become "&&".
                    val name = (hopper?.name ?: "").replace("&;amp","&").replace("&amp;","&").replace("amp;","&")
                    // Long names are cut to 25 characters
                    if (name.length > 25) {
                        // For example, a 30-character name shows as its first 25 characters
                        // followed by "..".
                        fragment.hopperNameText.text = "${name.take(25)}.."
                    }
                    else {
                        fragment.hopperNameText.text = name
                    }
                }
            }
        }
    }
    class CurrentActivityLambda(private val fragment: PositionsDashboardFragment) {
        operator fun invoke() {
            if (HopperSession.instance.activity != null)
            {

                Log.i("currentActivityType", HopperSession.instance.activity!!::class.qualifiedName ?: "")
                fragment.openTopMenuButton.isEnabled = true
                fragment.closeMenuButton.isEnabled = true
            }
        }

    }
    object NoOpLambda : (DialogResult) -> Unit {
        override fun invoke(result: DialogResult) { }
    }
    class ResetAndReloadLambda(private val fragment: PositionsDashboardFragment): () -> Unit {
        override operator fun invoke() = reload()
        private fun reload() {
            // The config is fetched before the change is announced.
            HopperSession.instance.fetchConfig()
            fragment.onHopperChanged()
        }
    }
    class FetchPortalMapsLambda {
        operator fun invoke() = PelmelixExchange.getPortalExchangePairMaps(PortalMapsCallback)
    }
    object PortalMapsCallback : (CHPortalMaps?, HopperAPIError?) -> Unit {
        override fun invoke(maps : CHPortalMaps?, e: HopperAPIError?) {
            if (e != null) {
                print(e.toString())
            }
            else {
                // On error the previous maps are kept. A null result clears them to empty maps.
                TickerStore.instance.pairAliases = maps?.exchangeKeys ?: mapOf<String,String>()
                TickerStore.instance.portalPairs = maps?.marketMapping ?: mapOf<String,Map<String,CHPairName>>()
            }

        }
    }
    class ReservedPairComparator<T> : Comparator<HopperReserved> {
        /**
         * compareValues puts null pairs before non-null ones.
         */
        override fun compare(o1: HopperReserved, o2: HopperReserved): Int = compareValues(o1.pair, o2.pair)
    }
    class ShortPositionPairComparator<T> : Comparator<HopperShortPosition> {
        override fun compare(o1: HopperShortPosition, o2: HopperShortPosition): Int = compareValues(o1.pair, o2.pair)
    }
    class PositionPairComparator<T> : Comparator<HopperPosition> {
        override fun compare(o1: HopperPosition, o2: HopperPosition): Int = compareValues(o1.pair, o2.pair)


    }
    // Newest first
    class ReservedByTimeComparator<T> : Comparator<HopperReserved> {
        override fun compare(o1: HopperReserved, o2: HopperReserved): Int{
            // An empty or null buy time falls back to the sell time, then to a fixed seconds
            // value. Times are epoch seconds and must parse as Long.
            val buytimeto = if ((o2.buyTime ?: "") == "" ) o2.sellTime ?: "1600000000" else o2.buyTime ?: "1600000000"
            val buytimetoMS = Date(buytimeto.toLong() * 1000).toInstant().toEpochMilli()

            val buytimefrom = if ((o1.buyTime ?: "") == "" ) o1.sellTime ?: "1600000000" else o1.buyTime ?: "1600000000"
            val buytimefromMS = Date(buytimefrom.toLong() * 1000).toInstant().toEpochMilli()
            // o2 is passed first, so larger times sort first.
            return compareValues(buytimetoMS, buytimefromMS)
        }
    }


    // Highest change against the current ticker price first
    class ReservedByValueComparator<T> : Comparator<HopperReserved> {
        override fun compare(o1: HopperReserved, o2: HopperReserved): Int{
            // A pair with no ticker uses 0.0 as the previous price. The rate must parse as a
            // Double.
            val currentChangeTO = MarketUtils.percentChange(current = (o2.rate ?: "").toDouble(), previous = (TickerStore.instance.tickers?.get(o2.pair ?: "")?.lastPrice ?: "0.0").toDouble())
            val currentChangeFrom = MarketUtils.percentChange(current = (o1.rate ?: "").toDouble(), previous = (TickerStore.instance.tickers?.get(o1.pair ?: "")?.lastPrice ?: "0.0").toDouble())
            // o2 is passed first, so larger changes sort first.
            return compareValues(currentChangeTO, currentChangeFrom)

        }


    }
    // Newest first; trades without a date count as 2099-01-01
    class TradeHistoryDateComparator<T> : Comparator<HopperTradeHistory> {
        override fun compare(o1: HopperTradeHistory, o2: HopperTradeHistory): Int{
            // Dates must match this pattern exactly or parsing throws. They are read as UTC.
            val formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")

            // A missing date counts as far in the future, so undated trades sort first.
            val dateString1 = o2.date ?: "2099-01-01 00:00:00"
            val localDateTime1 = LocalDateTime.parse(dateString1, formatter)
            val date1 = Date.from(localDateTime1.atZone(ZoneId.of("UTC")).toInstant())

            val dateString2 = o1.date ?: "2099-01-01 00:00:00"
            val localDateTime2 = LocalDateTime.parse(dateString2, formatter)
            val date2 = Date.from(localDateTime2.atZone(ZoneId.of("UTC")).toInstant())

            return compareValues(date1, date2)
        }

    }


}

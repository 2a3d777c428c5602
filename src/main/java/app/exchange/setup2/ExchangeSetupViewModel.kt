/*
 * Holds the state of an exchange connection setup screen and turns it into the list of rows that
 * screen shows. Settings are a string-to-string map held in LiveData. putSetting writes into that
 * map and re-assigns it so observers fire, while buildCells reads the same map, looks up the
 * chosen exchange in HopperConfigStore, and returns ApiFieldItem rows whose TitleValueItem carries
 * one of the companion's cell type codes. buildCells only returns its list; a caller publishes it
 * through setCells, and the title is set separately through setTitle.
 */
package app.exchange.setup2

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import config.HopperConfigStore
import app.connect.ApiFieldItem
import app.onboarding.model.TitleValueItem
import com.mellavel.R
import unnamed.Exchange

/**
 * The setting keys read here include exchange, paper_trading, fastApiHook, manualApiClicked,
 * fast_api_connected, api_key_type, whiteListedIps, ticker_type and gdax_post_only. Every value is
 * compared as a string, so flags are "1" or "true" rather than booleans.
 */
class ExchangeSetupViewModel : ViewModel() {
    
    /**
     * Starts as an empty map from init, so putSetting and buildCells find a map to write into. If
     * a caller sets it to null, putSetting drops its writes and buildCells works on a throwaway
     * empty map.
     */
    val settings: MutableLiveData<MutableMap<String, String>> = MutableLiveData()
    val title: MutableLiveData<String> = MutableLiveData()
    val cells: MutableLiveData<List<ApiFieldItem>> = MutableLiveData()

    /**
     * Each getter returns the very same LiveData instance as the field it wraps, typed read-only
     * for observers.
     */
    val settingsLiveData: LiveData<MutableMap<String, String>> get() = settings
    val titleLiveData: LiveData<String> get() = title
    val cellsLiveData: LiveData<List<ApiFieldItem>> get() = cells

    init {
        settings.value = mutableMapOf()
    }

    /**
     * Picks one of four row layouts. With paper trading ("1") it returns only the exchange and
     * paper-trading rows. Otherwise, when the selected exchange has a non-empty fastApiHook, the
     * fast-connect row comes next. manualApiClicked == "true" then adds the credential rows,
     * fast_api_connected == "1" adds only a connecting notice, and any other state adds the
     * notice, a separator and the use-API prompt. Without a hook, the credential rows, an optional
     * whitelist row and the ticker-type row follow the first two rows.
     */
    fun buildCells(context: Context): List<ApiFieldItem> {
        val list = mutableListOf<ApiFieldItem>()
        var name = ""
        // When settings holds a map, config is that same instance, so writes through
        // settings.value below show up through config later in this call.
        val config = settings.value ?: mutableMapOf()

        val exchangeList = HopperConfigStore.Companion.getInstance().getExchanges()
        var selectedExchange: Exchange? = null
        
        // The loop has no break, so if several exchanges share the key the last one wins. If none
        // matches, name stays empty, selectedExchange stays null, no credential rows are produced,
        // and any fastApiHook entry from an earlier call is left as it was.
        for (item in exchangeList) {
            if (item.exchangeKey == config["exchange"] ?: "") {
                name = item.name ?: ""
                // Written straight into the map without re-assigning settings.value, so observers
                // are not notified. The fast-connect check below reads this value through config,
                // and a null hook is stored as an empty string, which that check treats as no
                // hook.
                settings.value?.put("fastApiHook", item.fastApiHook ?: "")
                selectedExchange = item
            }
        }

        // Title of the ticker-type row. With paper trading off, the [NAME] placeholder becomes the
        // exchange name, for example name "Foo" puts "Foo" in its place; with paper trading on,
        // the simulated-trading text is used instead.
        var showStringResource = ""
        if (config["paper_trading"] != "1") {
            showStringResource = context.getString(R.string.how_to_connect_with).replace("[NAME]", name)
        } else {
            showStringResource = context.getString(R.string.what_is_simulated)
        }

        // These two rows head every list this method returns, whichever branch is taken.
        list.add(
            ApiFieldItem(
                "exchange",
                TitleValueItem(context.getString(R.string.exchange), name, EXCHANGE_CELL),
                context.getString(R.string.exchange_info)
            )
        )
        list.add(
            ApiFieldItem(
                "paper_trading",
                TitleValueItem(context.getString(R.string.paper_trading), config["paper_trading"] ?: "", PAPER_TRADE_CELL),
                context.getString(R.string.paper_trading_info)
            )
        )

        if (config["paper_trading"] != "1") {
            // The isNotEmpty() == true test is false both for a missing key and for the empty
            // string stored when the exchange has no hook.
            if (config["fastApiHook"]?.isNotEmpty() == true) {
                // Do fast api hook views setup

                var keyType = if (config["api_key_type"] == "cloud") {
                    context.getString(R.string.cloud)
                } else {
                    context.getString(R.string.old_api_keys)
                }

                if (selectedExchange?.exchangeKey == "coinbase") {
                    keyType = ""
                }

                // The fast-connect row carries the stored fast_api_connected flag as its value, or
                // an empty string when it is unset.
                list.add(
                    ApiFieldItem(
                        "fast_api_connected",
                        TitleValueItem(context.getString(R.string.fast_connect), config["fast_api_connected"] ?: "", FAST_API_CELL),
                        context.getString(R.string.paper_trading_info)
                    )
                )

                // Manual entry on a fast-hook exchange: the credential rows come after a
                // separator, and this branch returns before reaching the plain manual path further
                // down.
                if (config["manualApiClicked"] == "true") {
                    list.add(ApiFieldItem("separator_cell", TitleValueItem("", "", SEPARATOR_CELL), ""))

                    // Each recognised field name maps to one row. Secret fields always show "***"
                    // rather than the stored value, gdax_post_only shows its stored value in a
                    // PAPER_TRADE_CELL row, and any other name is skipped because the when has no
                    // else branch.
                    selectedExchange?.apiConfigFields?.forEach {
                        when (it) {
                            "api_passphrase" -> list.add(
                                ApiFieldItem("api_passphrase",
                                    TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_secret_info)
                                )
                            )
                            "api_key" -> list.add(
                                ApiFieldItem("api_key",
                                    TitleValueItem(context.getString(R.string.api_key), "***", SETTINGS_CELL),
                                    context.getString(R.string.exchange_info)
                                )
                            )
                            "api_secret" -> list.add(
                                ApiFieldItem("api_secret",
                                    TitleValueItem(context.getString(R.string.api_secret), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_key_info)
                                )
                            )
                            "extra_api_key" -> list.add(
                                ApiFieldItem("extra_api_key",
                                    TitleValueItem(context.getString(R.string.extra_api_key), "***", SETTINGS_CELL),
                                    context.getString(R.string.extra_api_key_info)
                                )
                            )
                            "extra_api_secret" -> list.add(
                                ApiFieldItem("extra_api_secret",
                                    TitleValueItem(context.getString(R.string.extra_api_secret), "***", SETTINGS_CELL),
                                    context.getString(R.string.extra_api_secret_info)
                                )
                            )
                            "gdax_api_passphrase" -> list.add(
                                ApiFieldItem("gdax_api_passphrase",
                                    TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_passphrase_info)
                                )
                            )
                            "gdax_post_only" -> list.add(
                                ApiFieldItem("gdax_post_only",
                                    TitleValueItem(context.getString(R.string.post_only), config["gdax_post_only"] ?: "", PAPER_TRADE_CELL),
                                    context.getString(R.string.coinbase_post_only_parameter)
                                )
                            )
                        }
                    }

                    // Optional fields use the same mapping after the required ones, so a name
                    // listed in both apiConfigFields and optionalConfigFields yields two rows with
                    // the same key.
                    selectedExchange?.optionalConfigFields?.forEach {
                        when (it) {
                            "api_passphrase" -> list.add(
                                ApiFieldItem("api_passphrase",
                                    TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_secret_info)
                                )
                            )
                            "api_key" -> list.add(
                                ApiFieldItem("api_key",
                                    TitleValueItem(context.getString(R.string.api_key), "***", SETTINGS_CELL),
                                    context.getString(R.string.exchange_info)
                                )
                            )
                            "api_secret" -> list.add(
                                ApiFieldItem("api_secret",
                                    TitleValueItem(context.getString(R.string.api_secret), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_key_info)
                                )
                            )
                            "extra_api_key" -> list.add(
                                ApiFieldItem("extra_api_key",
                                    TitleValueItem(context.getString(R.string.extra_api_key), "***", SETTINGS_CELL),
                                    context.getString(R.string.extra_api_key_info)
                                )
                            )
                            "extra_api_secret" -> list.add(
                                ApiFieldItem("extra_api_secret",
                                    TitleValueItem(context.getString(R.string.extra_api_secret), "***", SETTINGS_CELL),
                                    context.getString(R.string.extra_api_secret_info)
                                )
                            )
                            "gdax_api_passphrase" -> list.add(
                                ApiFieldItem("gdax_api_passphrase",
                                    TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                                    context.getString(R.string.api_passphrase_info)
                                )
                            )
                            "gdax_post_only" -> list.add(
                                ApiFieldItem("gdax_post_only",
                                    TitleValueItem(context.getString(R.string.post_only), config["gdax_post_only"] ?: "", PAPER_TRADE_CELL),
                                    context.getString(R.string.coinbase_post_only_parameter)
                                )
                            )
                        }
                    }

                    // The IP whitelist row appears only when whiteListedIps is present and
                    // non-empty.
                    if (!config["whiteListedIps"].isNullOrEmpty() && config["paper_trading"] != "1") {
                        list.add(ApiFieldItem("whitelist_cell", TitleValueItem("", config["whiteListedIps"] ?: "", WHITELIST_CELL), ""))
                    }
                    // The ticker-type row always closes the credential list; its title is the
                    // showStringResource computed above.
                    list.add(
                        ApiFieldItem("ticker_type",
                            TitleValueItem(showStringResource, config["ticker_type"] ?: "", TICKER_TYPE_CELL),
                            context.getString(R.string.api_key_type)
                        )
                    )
                    return list
                } else {
                    // Already connected through the fast hook: only the connecting notice follows
                    // the fast-connect row.
                    if (config["fast_api_connected"] == "1") {
                        list.add(
                            ApiFieldItem("text_stroke_cell",
                                TitleValueItem(context.getString(R.string.connecting_ch_to_exchange), "", TEXT_STROKE_CELL),
                                ""
                            )
                        )
                        return list
                    }

                    // Do second cells setup
                    list.add(
                        ApiFieldItem("text_stroke_cell",
                            TitleValueItem(context.getString(R.string.connecting_ch_to_exchange), "", TEXT_STROKE_CELL),
                            ""
                        )
                    )
                    // Not connected and manual entry not chosen: the notice is followed by a
                    // separator and the use-API prompt row.
                    list.add(ApiFieldItem("separator_cell", TitleValueItem("", "", SEPARATOR_CELL), ""))
                    list.add(ApiFieldItem("i_want_use_api_cell", TitleValueItem("", "", I_W_USE_API_CELL), ""))
                    return list
                }
            }

            // Manual api connection
            selectedExchange?.apiConfigFields?.forEach {
                // Plain manual path for exchanges without a fast hook. It uses the same
                // field-to-row mapping as the fast-hook manual branch, with the same "***" masking
                // and skipping of unknown names.
                when (it) {
                    "api_passphrase" -> list.add(
                        ApiFieldItem("api_passphrase",
                            TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                            context.getString(R.string.api_secret_info)
                        )
                    )
                    "api_key" -> list.add(
                        ApiFieldItem("api_key",
                            TitleValueItem(context.getString(R.string.api_key), "***", SETTINGS_CELL),
                            context.getString(R.string.exchange_info)
                        )
                    )
                    "api_secret" -> list.add(
                        ApiFieldItem("api_secret",
                            TitleValueItem(context.getString(R.string.api_secret), "***", SETTINGS_CELL),
                            context.getString(R.string.api_key_info)
                        )
                    )
                    "extra_api_key" -> list.add(
                        ApiFieldItem("extra_api_key",
                            TitleValueItem(context.getString(R.string.extra_api_key), "***", SETTINGS_CELL),
                            context.getString(R.string.extra_api_key_info)
                        )
                    )
                    "extra_api_secret" -> list.add(
                        ApiFieldItem("extra_api_secret",
                            TitleValueItem(context.getString(R.string.extra_api_secret), "***", SETTINGS_CELL),
                            context.getString(R.string.extra_api_secret_info)
                        )
                    )
                    "gdax_api_passphrase" -> list.add(
                        ApiFieldItem("gdax_api_passphrase",
                            TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                            context.getString(R.string.api_passphrase_info)
                        )
                    )
                    "gdax_post_only" -> list.add(
                        ApiFieldItem("gdax_post_only",
                            TitleValueItem(context.getString(R.string.post_only), config["gdax_post_only"] ?: "", PAPER_TRADE_CELL),
                            context.getString(R.string.coinbase_post_only_parameter)
                        )
                    )
                }
            }

            // Optional fields again follow the required ones, in list order.
            selectedExchange?.optionalConfigFields?.forEach {
                when (it) {
                    "api_passphrase" -> list.add(
                        ApiFieldItem("api_passphrase",
                            TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                            context.getString(R.string.api_secret_info)
                        )
                    )
                    "api_key" -> list.add(
                        ApiFieldItem("api_key",
                            TitleValueItem(context.getString(R.string.api_key), "***", SETTINGS_CELL),
                            context.getString(R.string.exchange_info)
                        )
                    )
                    "api_secret" -> list.add(
                        ApiFieldItem("api_secret",
                            TitleValueItem(context.getString(R.string.api_secret), "***", SETTINGS_CELL),
                            context.getString(R.string.api_key_info)
                        )
                    )
                    "extra_api_key" -> list.add(
                        ApiFieldItem("extra_api_key",
                            TitleValueItem(context.getString(R.string.extra_api_key), "***", SETTINGS_CELL),
                            context.getString(R.string.extra_api_key_info)
                        )
                    )
                    "extra_api_secret" -> list.add(
                        ApiFieldItem("extra_api_secret",
                            TitleValueItem(context.getString(R.string.extra_api_secret), "***", SETTINGS_CELL),
                            context.getString(R.string.extra_api_secret_info)
                        )
                    )
                    "gdax_api_passphrase" -> list.add(
                        ApiFieldItem("gdax_api_passphrase",
                            TitleValueItem(context.getString(R.string.api_pass), "***", SETTINGS_CELL),
                            context.getString(R.string.api_passphrase_info)
                        )
                    )
                    "gdax_post_only" -> list.add(
                        ApiFieldItem("gdax_post_only",
                            TitleValueItem(context.getString(R.string.post_only), config["gdax_post_only"] ?: "", PAPER_TRADE_CELL),
                            context.getString(R.string.coinbase_post_only_parameter)
                        )
                    )
                }
            }

            // The whitelist row is added under the same non-empty rule as in the fast-hook branch.
            if (!config["whiteListedIps"].isNullOrEmpty() && config["paper_trading"] != "1") {
                list.add(ApiFieldItem("whitelist_cell", TitleValueItem("", config["whiteListedIps"] ?: "", WHITELIST_CELL), ""))
            }
            list.add(
                ApiFieldItem("ticker_type",
                    TitleValueItem(showStringResource, config["ticker_type"] ?: "", TICKER_TYPE_CELL),
                    context.getString(R.string.api_key_type)
                )
            )
            return list
        }
        // Reached only when paper_trading is "1", leaving just the exchange and paper-trading
        // rows.
        return list
    }

    /**
     * Mutates the current map in place, then assigns the same instance back to settings.value so
     * observers are notified. A repeated key overwrites the earlier value, and when the value is
     * null the write is dropped. Because it uses setValue, it must run on the main thread.
     */
    fun putSetting(key: String, value: String) {
        val current = settings.value
        if (current != null) {
            current.put(key, value)
            settings.value = current
        }
    }

    /**
     * A plain LiveData setter; like putSetting it uses setValue, so callers must be on the main
     * thread.
     */
    fun setTitle(value: String) {
        title.value = value
    }

    /**
     * Replaces the whole row list at once, typically with the result of buildCells, and notifies
     * observers of cellsLiveData.
     */
    fun setCells(value: List<ApiFieldItem>) {
        cells.value = value
    }

    /**
     * Row type codes placed in each TitleValueItem's third argument. EXCHANGE_CELL and
     * SETTINGS_CELL share the value 2, so rows using either code carry the same type.
     */
    companion object {
        const val PAPER_TRADE_CELL = 3
        const val EXCHANGE_CELL = 2
        const val SETTINGS_CELL = 2
        const val TICKER_TYPE_CELL = 9
        const val FAST_API_CELL = 4
        const val TEXT_STROKE_CELL = 5
        const val SEPARATOR_CELL = 6
        const val I_W_USE_API_CELL = 7
        const val WHITELIST_CELL = 8
    }
}

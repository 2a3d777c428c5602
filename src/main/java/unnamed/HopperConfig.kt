package unnamed

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

class HopperConfig {
    var name: String? = null
    var paper_trading: String? = null
    var exchange: String? = null
    var api_key: String? = null
    var api_key_type: String? = null
    var api_secret: String? = null
    var api_passphrase: String? = null
    var extra_api_key: String? = null
    var extra_api_secret: String? = null
    var gdax_post_only: String? = null
    var fast_api_connected: String? = null
    var ticker_type: String? = null
    var buy_order_type: String? = null
    var bid_percentage: String? = null
    var bid_percentage_type: String? = null
    var max_open_time_buy: String? = null
    var max_open_positions: String? = null
    var max_open_positions_per_coin: String? = null
    var one_open_order: String? = null
    var only_when_positive: String? = null
    var only_when_positive_time: String? = null
    var cooldown: String? = null
    var cooldown_when: String? = null
    var cooldown_count: String? = null
    var only_when_new: String? = null
    var only_when_new_range: String? = null
    var auto_merge_positions: String? = null
    var strategy: String? = null
    var num_targets_per_buy: String? = null
    var collect_currency: String? = null
    var perc_buy_amount: String? = null
    var min_buy_amount: String? = null
    var min_buy_amount_force: String? = null
    var max_amount_allocated: String? = null
    var sell_order_type: String? = null
    var set_percentage: String? = null
    var max_open_time: String? = null
    var ask_percentage: String? = null
    var ask_percentage_type: String? = null
    var sell_with_strategy: String? = null
    var hold_assets: String? = null
    var stop_loss: String? = null
    var stop_loss_percentage: String? = null
    var stop_loss_timeout_count: String? = null
    var stop_loss_timeout_val: String? = null
    var trailing_buy: String? = null
    var trailing_buy_percentage: String? = null
    var stop_loss_trailing_percentage: String? = null
    var stop_loss_trailing_arm: String? = null
    var trailing_stop_loss_reset: String? = null
    var trailing_stop_loss_profit: String? = null
    var trailing_stop_loss_timeout_val: String? = null
    var trailing_stop_loss_timeout_count: String? = null
    var short_reset_position: String? = null
    var short_restore_position: String? = null
    var automatic_shorting: String? = null
    var short_sell_with_strategy: String? = null
    var short_buy_with_strategy: String? = null
    var short_always: String? = null
    var short_use_actual_profit: String? = null
    var short_stop_loss_trailing: String? = null
    var short_stop_loss_trailing_only: String? = null
    var short_auto_close_positions: String? = null
    var short_auto_remove_positions: String? = null
    var short_remove_on_loss: String? = null
    var short_ignore_max_pos: String? = null
    var max_open_short_positions: String? = null
    var short_percentage_profit: String? = null
    var short_stop_loss_trailing_arm: String? = null
    var short_stop_loss_trailing_percentage: String? = null
    var short_auto_close_positions_time: String? = null
    var short_auto_remove_positions_time: String? = null
    var auto_close_positions: String? = null
    var auto_close_positions_time: String? = null
    var auto_dca: String? = null
    var dca_mode: String? = null
    var dca_order_type: String? = null
    var auto_dca_time: String? = null
    var auto_dca_max: String? = null
    var auto_dca_percentage: String? = null
    var auto_dca_percentage_2: String? = null
    var auto_dca_percentage_3: String? = null
    var auto_dca_percentage_4: String? = null
    var auto_dca_percentage_5: String? = null
    var auto_dca_percentage_6: String? = null
    var auto_dca_strategy: String? = null
    var auto_dca_size: String? = null
    var auto_dca_size_custom: String? = null
    var send_trade_email: String? = null
    var send_trade_error_email: String? = null
    var send_cancelled_email: String? = null
    var send_portfolio_summary_email: String? = null
    var stop_buying: String? = null
    var stop_selling: String? = null
    var autosync: String? = null
    var autosync_all_coins: String? = null
    var rebalance_time_type: String? = null
    var rebalance_time_count: String? = null
    var rebalance_on_percentage: String? = null
    var rebalance_percentage: String? = null
    var rebuy_positions: String? = null
    @get:JvmName("stopLossTrailing") var stop_loss_trailing: String? = null
    @get:JvmName("stopLossTrailingOnly") var stop_loss_trailing_only: String? = null
    @SerializedName("cooldown_val") var cooldown_var: String? = null
    @SerializedName("min_buy_score") var minBuyScore: String? = null
    @SerializedName("min_sell_score") var minSellScore: String? = null
    @SerializedName("buy_score_corrected") var buyScoreCorrected: String? = null
    @SerializedName("sell_score_corrected") var sellScoreCorrected: String? = null
    var strategy_sell_in_profit: Int? = null
    var strategy_sell_in_profit_percentage: Double? = null
    var allowed_coins: List<String>? = null
    var portfolio: Map<String, String>? = null
    private var load_api_from: String? = null

    fun getStop_loss_trailing() = stop_loss_trailing
    fun getStop_loss_trailing_only() = stop_loss_trailing_only
    fun setLoad_api_from(hopperId: String?) {
        load_api_from = hopperId
    }

    fun toMap(): Map<String, Any> =
        Gson().let { it.fromJson(it.toJson(this), object : TypeToken<Map<String, Any>>() {}.type) }

    fun toParamMap(): Map<String, Any> = toMap()
}

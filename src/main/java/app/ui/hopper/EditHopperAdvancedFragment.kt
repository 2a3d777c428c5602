package app.ui.hopper

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import app.analytics.AnalyticsTracker
import app.analytics.HopperSession
import app.auth.LoaderManager
import config.HopperConfigStore
import dialog.DialogType
import alert.AlertDialogManager
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.auto_close.PositionsEditHopperAutoCloseActivity
import com.mellavel.screens.edit_hopper.base_config.dolar_cost_average.PositionsEditHopperDollarCostAverageActivity
import com.mellavel.screens.edit_hopper.base_config.sellStrategy.PositionsEditHopperSellStrategy
import com.mellavel.screens.edit_hopper.base_config.shorting_settings.PositionsEditHopperShortingSettingsActivity
import com.mellavel.screens.edit_hopper.base_config.stop_loss.PositionsEditHopperStopLossActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_buy.PositionsEditHopperTrailingStopBuyActivity
import com.mellavel.screens.edit_hopper.base_config.trailing_stop_loss.PositionsEditHopperTrailingStopLossActivity
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

/**
 * Hub for the advanced hopper settings. Each row opens its own editor activity after copying the
 * matching fields of the stored config into HopperConfigStore.params.
 */
class EditHopperAdvancedFragment : Fragment() {
    lateinit var root: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // root must be assigned before setupClickListeners, which finds every button through it.
        root = inflater.inflate(R.layout.fragment_positions_edit_hopper_advanced, container, false)
        setupClickListeners()
        return root
    }

    override fun onStart()
    {
        super.onStart()
        // This runs on every start, not only the first, so the stored config is fetched again
        // whenever the user returns from one of the editor screens opened below.
        fetchHopperConfig()
    }

    fun setupClickListeners() {
        root.findViewById<ConstraintLayout>(R.id.advancedStopBuyButton).setOnClickListener { onTrailingStopBuyClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedSellStrategyButton).setOnClickListener { onSellStrategyClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedTrailingStopLossButton).setOnClickListener { onTrailingStopLossClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedStopLossButton).setOnClickListener { onStopLossClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedShortingSettingsButton).setOnClickListener { onShortingSettingsClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedAutoCloseButton).setOnClickListener { onAutoCloseClick(it) }
        root.findViewById<ConstraintLayout>(R.id.advancedCostAverageButton).setOnClickListener { onCostAverageClick(it) }
    }

    private fun onTrailingStopBuyClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("trailing_stop_buy_selected_edit_hopper_advanced_configuration", null)

        val updateIntent = Intent(activity, PositionsEditHopperTrailingStopBuyActivity::class.java)
        // Editors are seeded through the shared params map rather than intent extras. When the
        // config or a field is null, such as on a tap before the first fetch returns, on/off
        // fields fall back to "0" and amounts fall back to "".
        HopperConfigStore.getInstance().params["trailing_buy"] = HopperConfigStore.getInstance().config?.trailing_buy ?: "0"
        HopperConfigStore.getInstance().params["trailing_buy_percentage"] = HopperConfigStore.getInstance().config?.trailing_buy_percentage ?: ""
        updateIntent.putExtra("is_updating", true)
        // With REORDER_TO_FRONT, an instance of this activity already in the task is brought
        // forward instead of a second one being stacked on top.
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onSellStrategyClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("sell_strategy_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperSellStrategy::class.java)
        HopperConfigStore.getInstance().params["sell_with_strategy"] = HopperConfigStore.getInstance().config?.sell_with_strategy ?: "0"
        HopperConfigStore.getInstance().params["hold_assets"] = HopperConfigStore.getInstance().config?.hold_assets ?: "0"
        // These two fields are turned into strings with toString, so a missing value becomes "0",
        // never "".
        HopperConfigStore.getInstance().params["strategy_sell_in_profit"] = (HopperConfigStore.getInstance().config?.strategy_sell_in_profit ?: 0).toString()
        HopperConfigStore.getInstance().params["strategy_sell_in_profit_percentage"] = (HopperConfigStore.getInstance().config?.strategy_sell_in_profit_percentage ?: 0).toString()

        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onTrailingStopLossClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("trailing_stop_loss_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperTrailingStopLossActivity::class.java)
        HopperConfigStore.getInstance().params["stop_loss_trailing"] = HopperConfigStore.getInstance().config?.stop_loss_trailing ?: "0"
        HopperConfigStore.getInstance().params["stop_loss_trailing_percentage"] = HopperConfigStore.getInstance().config?.stop_loss_trailing_percentage ?: ""
        HopperConfigStore.getInstance().params["stop_loss_trailing_arm"] = HopperConfigStore.getInstance().config?.stop_loss_trailing_arm ?: ""
        HopperConfigStore.getInstance().params["stop_loss_trailing_only"] = HopperConfigStore.getInstance().config?.stop_loss_trailing_only ?: "0"
        HopperConfigStore.getInstance().params["trailing_stop_loss_reset"] = HopperConfigStore.getInstance().config?.trailing_stop_loss_reset ?: "0"
        HopperConfigStore.getInstance().params["trailing_stop_loss_profit"] = HopperConfigStore.getInstance().config?.trailing_stop_loss_profit ?: "0"
        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onStopLossClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("stop_loss_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperStopLossActivity::class.java)
        HopperConfigStore.getInstance().params["stop_loss"] = HopperConfigStore.getInstance().config?.stop_loss ?: "0"
        HopperConfigStore.getInstance().params["stop_loss_percentage"] = HopperConfigStore.getInstance().config?.stop_loss_percentage ?: ""
        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onShortingSettingsClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("shorting_settings_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperShortingSettingsActivity::class.java)
        HopperConfigStore.getInstance().params["short_reset_position"] = HopperConfigStore.getInstance().config?.short_reset_position ?: "0"
        HopperConfigStore.getInstance().params["short_restore_position"] = HopperConfigStore.getInstance().config?.short_restore_position ?: "0"
        HopperConfigStore.getInstance().params["automatic_shorting"] = HopperConfigStore.getInstance().config?.automatic_shorting ?: "0"
        HopperConfigStore.getInstance().params["short_sell_with_strategy"] = HopperConfigStore.getInstance().config?.short_sell_with_strategy ?: "0"
        HopperConfigStore.getInstance().params["short_buy_with_strategy"] = HopperConfigStore.getInstance().config?.short_buy_with_strategy ?: "0"
        HopperConfigStore.getInstance().params["short_always"] = HopperConfigStore.getInstance().config?.short_always ?: "0"
        HopperConfigStore.getInstance().params["short_use_actual_profit"] = HopperConfigStore.getInstance().config?.short_use_actual_profit ?: "0"
        HopperConfigStore.getInstance().params["short_stop_loss_trailing"] = HopperConfigStore.getInstance().config?.short_stop_loss_trailing ?: "0"
        HopperConfigStore.getInstance().params["short_stop_loss_trailing_only"] = HopperConfigStore.getInstance().config?.short_stop_loss_trailing_only ?: "0"
        HopperConfigStore.getInstance().params["short_auto_close_positions"] = HopperConfigStore.getInstance().config?.short_auto_close_positions ?: "0"
        HopperConfigStore.getInstance().params["short_auto_remove_positions"] = HopperConfigStore.getInstance().config?.short_auto_remove_positions ?: "0"
        HopperConfigStore.getInstance().params["short_remove_on_loss"] = HopperConfigStore.getInstance().config?.short_remove_on_loss ?: "0"
        HopperConfigStore.getInstance().params["short_ignore_max_pos"] = HopperConfigStore.getInstance().config?.short_ignore_max_pos ?: "0"
        HopperConfigStore.getInstance().params["max_open_short_positions"] = HopperConfigStore.getInstance().config?.max_open_short_positions ?: "0"
        HopperConfigStore.getInstance().params["short_percentage_profit"] = HopperConfigStore.getInstance().config?.short_percentage_profit ?: "0"
        HopperConfigStore.getInstance().params["short_stop_loss_trailing_arm"] = HopperConfigStore.getInstance().config?.short_stop_loss_trailing_arm ?: "0"
        // Unlike the long-side trailing and percentage fields, every short-side field falls back
        // to "0", including the numeric ones.
        HopperConfigStore.getInstance().params["short_stop_loss_trailing_percentage"] = HopperConfigStore.getInstance().config?.short_stop_loss_trailing_percentage ?: "0"
        HopperConfigStore.getInstance().params["short_auto_close_positions_time"] = HopperConfigStore.getInstance().config?.short_auto_close_positions_time ?: "0"
        HopperConfigStore.getInstance().params["short_auto_remove_positions_time"] = HopperConfigStore.getInstance().config?.short_auto_remove_positions_time ?: "0"
        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onAutoCloseClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("auto_close_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperAutoCloseActivity::class.java)
        HopperConfigStore.getInstance().params["auto_close_positions"] = HopperConfigStore.getInstance().config?.auto_close_positions ?: "0"
        HopperConfigStore.getInstance().params["auto_close_positions_time"] = HopperConfigStore.getInstance().config?.auto_close_positions_time ?: ""
        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    private fun onCostAverageClick(view: View) {
        AnalyticsTracker.getInstance().logEvent("dca_selected_edit_hopper_advanced_configuration", null)
        val updateIntent = Intent(activity, PositionsEditHopperDollarCostAverageActivity::class.java)
        HopperConfigStore.getInstance().params["auto_dca"] = HopperConfigStore.getInstance().config?.auto_dca ?: "0"
        HopperConfigStore.getInstance().params["dca_order_type"] = HopperConfigStore.getInstance().config?.dca_order_type ?: ""
        HopperConfigStore.getInstance().params["auto_dca_time"] = HopperConfigStore.getInstance().config?.auto_dca_time ?: ""
        HopperConfigStore.getInstance().params["auto_dca_max"] = HopperConfigStore.getInstance().config?.auto_dca_max ?: ""
        HopperConfigStore.getInstance().params["auto_dca_percentage"] = HopperConfigStore.getInstance().config?.auto_dca_percentage ?: ""
        HopperConfigStore.getInstance().params["auto_dca_strategy"] = HopperConfigStore.getInstance().config?.auto_dca_strategy ?: ""
        HopperConfigStore.getInstance().params["auto_dca_size"] = HopperConfigStore.getInstance().config?.auto_dca_size ?: ""
        HopperConfigStore.getInstance().params["auto_dca_size_custom"] = HopperConfigStore.getInstance().config?.auto_dca_size_custom ?: ""
        updateIntent.putExtra("is_updating", true)
        updateIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(updateIntent)
    }

    fun fetchHopperConfig() {
        // The loader is shown before the request and dismissed only at the end of the callback,
        // after both the error and success branches. Any early return added inside the callback
        // would leave it on screen.
        LoaderManager.getInstance().showLoader(activity)
        CoroutineScope(Dispatchers.IO).launch {
            PelmelixHopper.getConfig(HopperSession.getInstance().hopper?.id ?: "" ) { config, error ->
                if (error != null) {
                    print(error)
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    // activity and context are nullable once the fragment is detached, so they and
                    // the button labels are passed as they are. A null error message is shown as
                    // "".
                    AlertDialogManager.getInstance().show(DialogType.ERROR, activity, error.errMessage ?: "", context?.getString(R.string.close), context?.getString(R.string.close)) { _ ->
                    }
                } else {
                    // The config is replaced only on success. After an error, the click handlers
                    // keep seeding from the previously loaded config, or from the fallbacks if
                    // none was ever loaded.
                    HopperConfigStore.getInstance().config = config
                }

                LoaderManager.getInstance().dismissLoader()
            }
        }
    }

}

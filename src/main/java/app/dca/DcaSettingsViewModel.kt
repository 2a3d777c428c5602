/*
 * Keeps an editable copy of one hopper's auto-DCA settings as raw strings and publishes them as an
 * ordered list of TitleValueItem rows through items. applyConfig fills the fields from a config
 * map and rebuilds the rows. setSelectedText changes one field by its config key and rebuilds.
 * toggleLevels shows or hides the five level rows. saveConfig sends the same fourteen keys through
 * PelmelixHopper.updateConfig and reports the outcome through saveSuccess or error. The label maps
 * are filled only by loadLabels and are not read inside this class.
 */
package app.dca

import android.content.Context
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.analytics.HopperSession
import app.auth.LoaderManager
import app.onboarding.model.TitleValueItem
import com.mellavel.R
import com.google.firebase.crashlytics.FirebaseCrashlytics
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import unnamed.PelmelixHopper

class DcaSettingsViewModel : ViewModel() {

    /**
     * Each rebuildItems call replaces the whole list rather than editing it in place.
     */
    private val mutableItems = MutableLiveData<ArrayList<TitleValueItem>>()
    val items: LiveData<ArrayList<TitleValueItem>> = mutableItems

    /**
     * Only ever set to true here and never reset, so an observer gets true after each successful
     * save.
     */
    private val mutableSaveSuccess = MutableLiveData<Boolean>()
    val saveSuccess: LiveData<Boolean> = mutableSaveSuccess

    /**
     * Set to the server's message, or to an empty string when that message is null.
     */
    private val mutableError = MutableLiveData<String>()
    val error: LiveData<String> = mutableError
    /**
     * Becomes true only when auto_dca_max is edited through setSelectedText and is never reset
     * here.
     */
    private val mutableMaxChanged = MutableLiveData<Boolean>()
    val maxChanged: LiveData<Boolean> = mutableMaxChanged

    /**
     * Values are stored exactly as received or entered, with no parsing or validation; the same
     * keys are read in applyConfig and written in saveConfig.
     */
    var autoDca = ""
    var dcaMode = ""
    var orderType = ""
    var autoDcaTime = ""
    var autoDcaMax = ""
    var autoDcaPercentage = ""
    var autoDcaSize = ""
    var autoDcaSizeCustom = ""
    var autoDcaStrategy = ""
    /**
     * When this is empty, saveConfig uses the session hopper's id instead.
     */
    var hopperId = ""

    /**
     * These back the five level rows; levelLabels index 0 maps to percentage2, up to index 4
     * mapping to percentage6.
     */
    var percentage2 = ""
    var percentage3 = ""
    var percentage4 = ""
    var percentage5 = ""
    var percentage6 = ""

    /**
     * Starts false, so level rows are hidden until toggleLevels is first called.
     */
    var levelsVisible = false

    /**
     * The list order sets which percentage field each row shows in rebuildItems.
     */
    val levelLabels = listOf(
        "Level 2 (Enter a percentage)",
        "Level 3 (Enter a percentage)",
        "Level 4 (Enter a percentage)",
        "Level 5 (Enter a percentage)",
        "Level 6 (Enter a percentage)"
    )

    /**
     * Keyed by the stored config values, such as "limit" or "-3 hours", so stored values can be
     * shown as readable text.
     */
    val orderTypeLabels = mutableMapOf<String, String>()
    val percentageLabels = mutableMapOf<String, String>()
    val timeLabels = mutableMapOf<String, String>()
    val positionLabels = mutableMapOf<String, String>()

    /**
     * Fills each template by replacing "#" with the number; for example, after_x_hours with "#"
     * replaced by "3" becomes the label for "-3 hours". Calling it again overwrites the same keys.
     */
    fun loadLabels(context: Context) {
        positionLabels["merged"] = context.getString(R.string.all_positions_of_currency)
        positionLabels["individual"] = context.getString(R.string.individual_position)
        orderTypeLabels["limit"] = context.getString(R.string.limit)
        orderTypeLabels["market"] = context.getString(R.string.market)
        percentageLabels["custom"] = context.getString(R.string.custom_perc)
        percentageLabels["double"] = context.getString(R.string.double_down)
        percentageLabels["triple"] = context.getString(R.string.triple_down)
        timeLabels["-5 minutes"] = context.getString(R.string.after_x_min).replace("#", "5")
        timeLabels["-15 minutes"] = context.getString(R.string.after_x_min).replace("#", "15")
        timeLabels["-30 minutes"] = context.getString(R.string.after_x_min).replace("#", "30")
        timeLabels["-45 minutes"] = context.getString(R.string.after_x_min).replace("#", "45")
        timeLabels["-1 hour"] = context.getString(R.string.after_x_hours).replace("#", "1")
        timeLabels["-2 hours"] = context.getString(R.string.after_x_hours).replace("#", "2")
        timeLabels["-3 hours"] = context.getString(R.string.after_x_hours).replace("#", "3")
        timeLabels["-4 hours"] = context.getString(R.string.after_x_hours).replace("#", "4")
        timeLabels["-5 hours"] = context.getString(R.string.after_x_hours).replace("#", "5")
        timeLabels["-6 hours"] = context.getString(R.string.after_x_hours).replace("#", "6")
        timeLabels["-8 hours"] = context.getString(R.string.after_x_hours).replace("#", "8")
        timeLabels["-10 hours"] = context.getString(R.string.after_x_hours).replace("#", "10")
        timeLabels["-12 hours"] = context.getString(R.string.after_x_hours).replace("#", "12")
        timeLabels["-15 hours"] = context.getString(R.string.after_x_hours).replace("#", "15")
        timeLabels["-18 hours"] = context.getString(R.string.after_x_hours).replace("#", "18")
        timeLabels["-20 hours"] = context.getString(R.string.after_x_hours).replace("#", "20")
        timeLabels["-1 day"] = context.getString(R.string.after_x_days).replace("#", "1")
        // mutableMapOf keeps insertion order, so adding "-36 hours" here keeps timeLabels
        // iterating in increasing duration between one and two days.
        timeLabels["-36 hours"] = context.getString(R.string.after_x_hours).replace("#", "36")
        timeLabels["-2 days"] = context.getString(R.string.after_x_days).replace("#", "2")
        timeLabels["-3 days"] = context.getString(R.string.after_x_days).replace("#", "3")
        timeLabels["-4 days"] = context.getString(R.string.after_x_days).replace("#", "4")
        timeLabels["-5 days"] = context.getString(R.string.after_x_days).replace("#", "5")
        timeLabels["-6 days"] = context.getString(R.string.after_x_days).replace("#", "6")
        timeLabels["-7 days"] = context.getString(R.string.after_x_days).replace("#", "7")
        timeLabels["-8 days"] = context.getString(R.string.after_x_days).replace("#", "8")
        timeLabels["-9 days"] = context.getString(R.string.after_x_days).replace("#", "9")
        timeLabels["-10 days"] = context.getString(R.string.after_x_days).replace("#", "10")
        timeLabels["-11 days"] = context.getString(R.string.after_x_days).replace("#", "11")
        timeLabels["-12 days"] = context.getString(R.string.after_x_days).replace("#", "12")
        timeLabels["-13 days"] = context.getString(R.string.after_x_days).replace("#", "13")
        timeLabels["-14 days"] = context.getString(R.string.after_x_days).replace("#", "14")
        timeLabels["-21 days"] = context.getString(R.string.after_x_days).replace("#", "21")
        timeLabels["-28 days"] = context.getString(R.string.after_x_days).replace("#", "28")
        timeLabels["-1 month"] = context.getString(R.string.after_x_months).replace("#", "1")
        timeLabels["-2 months"] = context.getString(R.string.after_x_months).replace("#", "2")
        timeLabels["-3 months"] = context.getString(R.string.after_x_months).replace("#", "3")
        timeLabels["-4 months"] = context.getString(R.string.after_x_months).replace("#", "4")
        timeLabels["-5 months"] = context.getString(R.string.after_x_months).replace("#", "5")
    }

    /**
     * A missing key or a null value becomes an empty string, except dca_mode, which defaults to
     * "merged", a key of positionLabels. The method ends by emitting the rebuilt rows.
     */
    fun applyConfig(configData: Map<String, String?>, context: Context) {
        autoDca = configData["auto_dca"] ?: ""
        dcaMode = configData["dca_mode"] ?: "merged"
        orderType = configData["dca_order_type"] ?: ""
        autoDcaTime = configData["auto_dca_time"] ?: ""
        autoDcaMax = configData["auto_dca_max"] ?: ""
        autoDcaPercentage = configData["auto_dca_percentage"] ?: ""
        autoDcaSize = configData["auto_dca_size"] ?: ""
        autoDcaSizeCustom = configData["auto_dca_size_custom"] ?: ""
        autoDcaStrategy = configData["auto_dca_strategy"] ?: ""
        percentage2 = configData["auto_dca_percentage_2"] ?: ""
        percentage3 = configData["auto_dca_percentage_3"] ?: ""
        percentage4 = configData["auto_dca_percentage_4"] ?: ""
        percentage5 = configData["auto_dca_percentage_5"] ?: ""
        percentage6 = configData["auto_dca_percentage_6"] ?: ""
        rebuildItems(context)
    }

    // The last TitleValueItem argument is the row's view type.
    fun rebuildItems(context: Context) {
        // Row order is header, enable, separator, mode, order type, time, max, trigger percentage,
        // the optional five level rows, order size, then the optional custom size. That gives 9
        // rows at minimum and 15 when levels are shown and the size is "custom".
        val items = arrayListOf<TitleValueItem>()
        items.add(
            TitleValueItem(
                context.getString(R.string.dollar_cost_avg),
                "", 6
            )
        )
        items.add(
            TitleValueItem(
                context.getString(R.string.enable_dca),
                autoDca, 1
            )
        )
        // The title string is passed exactly as written; view type 5 marks the row.
        items.add(TitleValueItem("SEPERATOR", "", 5))
        items.add(
            TitleValueItem(
                context.getString(R.string.dca_mode),
                dcaMode, 3
            )
        )
        // Calling toString on a String returns the same value.
        items.add(
            TitleValueItem(
                context.getString(R.string.order_type),
                orderType.toString(), 3
            )
        )
        items.add(
            TitleValueItem(
                context.getString(R.string.dca_after_x),
                autoDcaTime, 3
            )
        )
        items.add(
            TitleValueItem(
                context.getString(R.string.dca_max_ret),
                autoDcaMax, 2
            )
        )
        items.add(
            TitleValueItem(
                context.getString(R.string.dca_set_perc_trigger),
                autoDcaPercentage, 2
            )
        )

        // Level rows use view type 7, separate from the other editable rows.
        if(levelsVisible) {
            levelLabels.forEachIndexed { index, s ->
                var value = ""
                // levelLabels has exactly five entries, so every index here gets a value.
                when (index) {
                    0 -> value = percentage2
                    1 -> value = percentage3
                    2 -> value = percentage4
                    3 -> value = percentage5
                    4 -> value = percentage6
                }
                items.add(
                    TitleValueItem(
                        s,
                        value, 7
                    )
                )
            }
        }

        items.add(
            TitleValueItem(
                context.getString(R.string.dca_order_size),
                autoDcaSize, 3
            )
        )
        // The comparison is exact and case-sensitive. autoDcaSizeCustom is still kept and saved
        // when this row is hidden.
        if (autoDcaSize == "custom") {
            items.add(
                TitleValueItem(
                    context.getString(R.string.dca_order_size_perc),
                    autoDcaSizeCustom, 2
                )
            )
        }
        // Setting value must happen on the main thread, so applyConfig, setSelectedText and
        // toggleLevels must be called from the main thread too.
        mutableItems.value = items
    }

    /**
     * type is the config key of the edited row. For example, ".5" becomes "0.5" and ",5" becomes
     * "0,5". An empty string has no first character and stays empty.
     */
    fun setSelectedText(type: String, str: String, context: Context) {
        // A leading decimal separator gets a "0" in front of it.
        val selectedText2 = if (str.firstOrNull() == '.' || str.firstOrNull() == ',') "0$str" else str
        when (type) {
            "auto_dca_percentage_2" -> {
                percentage2 = selectedText2
            }
            "auto_dca_percentage_3" -> {
                percentage3 = selectedText2
            }
            "auto_dca_percentage_4" -> {
                percentage4 = selectedText2
            }
            "auto_dca_percentage_5" -> {
                percentage5 = selectedText2
            }
            "auto_dca_percentage_6" -> {
                percentage6 = selectedText2
            }
            "dca_mode" -> {
                dcaMode = selectedText2
            }
            "dca_order_type" -> {
                orderType = selectedText2
            }
            "auto_dca_max" -> {
                autoDcaMax = selectedText2
                // Uses value, not postValue, so this branch also needs the main thread.
                mutableMaxChanged.value = true
            }
            "auto_dca_percentage" -> {
                autoDcaPercentage = selectedText2
            }
            "auto_dca_size" -> {
                autoDcaSize = selectedText2
            }
            "auto_dca_time" -> {
                autoDcaTime = selectedText2
            }
            "auto_dca_size_custom" -> {
                autoDcaSizeCustom = selectedText2
            }
            "auto_dca" -> {
                autoDca = selectedText2
            }
            "auto_dca_strategy" -> {
                autoDcaStrategy = selectedText2
            }
            else -> {
            }
        }
        // Runs for every type, including unknown ones, which leave all fields unchanged.
        rebuildItems(context)
    }

    /**
     * Each call flips visibility, so two calls restore the original list shape.
     */
    fun toggleLevels(context: Context) {
        levelsVisible = !levelsVisible
        rebuildItems(context)
    }

    /**
     * All fourteen fields are sent, including autoDcaStrategy, which has no row, and the level
     * percentages even when their rows are hidden.
     */
    fun saveConfig(context: Context) {
        val data = mutableMapOf<String, Any>()
        data["auto_dca"] = autoDca
        data["dca_mode"] = dcaMode
        data["dca_order_type"] = orderType
        data["auto_dca_time"] = autoDcaTime
        data["auto_dca_max"] = autoDcaMax
        data["auto_dca_percentage"] = autoDcaPercentage
        data["auto_dca_size"] = autoDcaSize
        data["auto_dca_size_custom"] = autoDcaSizeCustom
        data["auto_dca_strategy"] = autoDcaStrategy
        data["auto_dca_percentage_2"] = percentage2
        data["auto_dca_percentage_3"] = percentage3
        data["auto_dca_percentage_4"] = percentage4
        data["auto_dca_percentage_5"] = percentage5
        data["auto_dca_percentage_6"] = percentage6
        // This local name hides the property. The value falls back to the session hopper's id, and
        // then to an empty string when there is no session hopper.
        val hopperId = if(this.hopperId.isNotEmpty()) this.hopperId else HopperSession.accessor.hopper?.id ?: ""
        // The loader is shown on the calling thread before the coroutine starts and is dismissed
        // in the callback on both the error and success paths.
        LoaderManager.getInstance().showLoader(context)
        // The callback's thread is not known here, so results are delivered with postValue.
        viewModelScope.launch(Dispatchers.IO) {
            PelmelixHopper.updateConfig(hopperId, data) { config, error ->
                LoaderManager.getInstance().dismissLoader()
                // On error, the message is logged to Crashlytics and posted to error; saveSuccess
                // is not posted on this path.
                if (error != null) {
                    FirebaseCrashlytics.getInstance().log(error.errMessage ?: "")
                    mutableError.postValue(error.errMessage ?: "")
                    return@updateConfig
                }
                // Reached only when error is null; the returned config is not used.
                mutableSaveSuccess.postValue(true)
            }
        }
    }
}

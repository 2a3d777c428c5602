/*
 * Renders a fixed settings list in a RecyclerView, where the row position, not the card data,
 * decides each row's layout and behaviour. Row 0 shows the stored language name and opens the
 * language screen when tapped. Rows 1 and 2 are switches bound to the view model's biometric and
 * notification LiveData, and toggling them writes the new state back through the view model's
 * setters. Any other row shows the icon, title and description from its InfoCard. The LiveData
 * observers are tied to the supplied lifecycle owner.
 */
package app.settings.adapter

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.Switch
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import androidx.recyclerview.widget.RecyclerView
import app.onboarding.info.InfoCard
import app.onboarding.info.SettingsItemType
import com.mellavel.R
import com.mellavel.screens.main_tab.more_tab.app_settings.MoreTabAppSettingsViewModel
import com.mellavel.screens.main_tab.more.app_settings.languages.LanguagesActivity as LanguagesScreen
import java.util.ArrayList

/**
 * Rows are read from list by index, so the InfoCards must be stored in the order the fixed row
 * roles expect.
 */
class AppSettingsAdapter(val context: Context,
                         val list: ArrayList<InfoCard>,
                         val viewModel: MoreTabAppSettingsViewModel,
                         val lifecycleOwner: LifecycleOwner) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Looks up the three views of the regular cell once per inflated row, so binding does not
     * search the view tree again.
     */
    inner class RegularViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.appSettingsCellIcon)
        val titleText: TextView = view.findViewById(R.id.appSettingsCellTitleText)
        val descriptionText: TextView = view.findViewById(R.id.appSettingsCellDescriptionText)
    }

    /**
     * The background and bottom line are changed only for row 2.
     */
    inner class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.moreAppSettingsCellSwitchInfoImage)
        val titleText: TextView = view.findViewById(R.id.moreAppSettingsCellSwitchMainText)
        val switchView: Switch = view.findViewById(R.id.moreAppSettingsCellSwitch)
        val backgroundView: ConstraintLayout = view.findViewById(R.id.moreAppSettingsCellSwitchBgView)
        val bottomLine: CardView = view.findViewById(R.id.moreAppSettingsCellSwitchBottomLine)
    }

    // Row 0 is the language picker, rows 1 and 2 are toggles.
    override fun getItemViewType(position: Int): Int {
        // Positions 1 and 2 get the switch type; 0 and every later index fall to regular, so
        // position 3 binds as a plain row.
        return when (position) {
            0 -> SettingsItemType.REGULAR.viewType
            1 -> SettingsItemType.SWITCH.viewType
            2 -> SettingsItemType.SWITCH.viewType
            else -> SettingsItemType.REGULAR.viewType
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh: RecyclerView.ViewHolder
        // The else branch also builds a RegularViewHolder, so onBindViewHolder always receives one
        // of the two holder classes.
        when (viewType) {
            SettingsItemType.REGULAR.viewType -> {
                // attachToRoot is false because the RecyclerView adds the row to the parent
                // itself.
                val v = LayoutInflater.from(parent.context).inflate(R.layout.more_app_settings_regular_cell_single_row, parent, false)
                vh = RegularViewHolder(v)
            }
            SettingsItemType.SWITCH.viewType -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.more_app_settings_switch_cell_single_row, parent, false)
                vh = SwitchViewHolder(v)
            }
            else -> {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.more_app_settings_regular_cell_single_row, parent, false)
                vh = RegularViewHolder(v)
            }
        }
        return vh
    }

    override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        // Branches on the holder class; a switch holder at a position other than 1 or 2 only gets
        // its icon and title.
        when (viewHolder) {
            is SwitchViewHolder -> {
                viewHolder.iconView.setImageResource(item.number)
                viewHolder.titleText.setText(item.title)
                when (position) {
                    1 -> {
                        // Setting isChecked from code also fires the checked-change listener once
                        // one is attached, so emitted values pass back into setBiometricEnabled.
                        viewModel.biometricEnabled.observe(lifecycleOwner, {
                            viewHolder.switchView.isChecked = it
                        })

                        viewHolder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                            onFirstSwitchChanged(buttonView, isChecked)
                        }
                    }
                    2 -> {
                        viewModel.notificationEnabled.observe(lifecycleOwner, {
                            viewHolder.switchView.isChecked = it
                        })

                        viewHolder.switchView.setOnCheckedChangeListener { buttonView, isChecked ->
                            onSecondSwitchChanged(buttonView, isChecked)
                        }

                        // As the last switch row, it gets the bottom-cell background and loses its
                        // divider line.
                        viewHolder.backgroundView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_bottom_cell_background)
                        viewHolder.bottomLine.visibility = View.GONE
                    }
                }
            }

            is RegularViewHolder -> {
                viewHolder.iconView.setImageResource(item.number)
                viewHolder.titleText.setText(item.title)
                viewHolder.descriptionText.setText(item.description)

                when (position) {
                    0 -> {
                        // Replaces the description bound above with the saved language name, or
                        // "English" when no name has been stored.
                        val sharedPref = context.getSharedPreferences("PelmelixAndroidAppPrefs", 0)
                        val selectedLanguageName = sharedPref.getString("selectedLanguageName", "English")

                        viewHolder.descriptionText.text = selectedLanguageName

                        // The whole row is the tap target, not just the text.
                        viewHolder.itemView.setOnClickListener {
                            openLanguageScreen(it)
                        }
                    }
                }
            }
        }
    }

    private fun onFirstSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Only updates the view model; the switch's displayed state then comes from the
        // biometricEnabled observer set up in onBindViewHolder.
        viewModel.setBiometricEnabled(isChecked)
    }

    private fun onSecondSwitchChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // Forwards the new state; the notificationEnabled observer then keeps the switch in step.
        viewModel.setNotificationEnabled(isChecked)
    }

    private fun openLanguageScreen(view: View) {
        // Starts the language screen from the context the adapter was built with.
        val languagesScreenIntent = Intent(context, LanguagesScreen::class.java)
        context.startActivity(languagesScreenIntent)
    }
}

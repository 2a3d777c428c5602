package com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.main

import app.analytics.AnalyticsTracker
import app.analytics.HopperSession

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.choose_hopper.EditHopperAssignToHopperScreen
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.select_package.EditHopperChoosePackageScreen

import java.text.SimpleDateFormat
import java.util.Date
import java.util.TimeZone

class EditHopperSubscriptionDetailsScreen : BaseActivity() {

    lateinit var titleView: TextView
    lateinit var mainTitleView: TextView
    lateinit var descriptionView: TextView
    lateinit var subStreakTitleView: TextView
    lateinit var subStreakValueView: TextView
    lateinit var dateTitleView: TextView
    lateinit var dateValueView: TextView
    lateinit var upgradeButton: Button
    lateinit var assignToHopperButton: TextView
    lateinit var imgView: ImageView
    lateinit var backButtonLayout: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_hopper_subscription_details_screen)

        // Views must be bound before populateDetails and setClickListeners, or the lateinit fields
        // throw on first access.
        bindViews()
        populateDetails()
        setClickListeners()
    }

    override fun onStart() {
        super.onStart()
        // Runs on every onStart, so returning to this screen records another view.
        AnalyticsTracker.getInstance()
            .trackScreen("SubscriptionConfigScreen")
    }

    fun populateDetails() {
        imgView.setImageResource(R.drawable.app_explorer)

        // With no hopper the title is left blank rather than null.
        mainTitleView.text = HopperSession.instance.hopper?.planName ?: ""
        descriptionView.text = getString(R.string.active_sub)

        val endTime = HopperSession.instance.hopper?.endTime ?: ""
        if (endTime != "") {
            // Parses the leading yyyy-MM-dd of endTime as a UTC date and throws ParseException if
            // the text doesn't start that way.
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            sdf.timeZone = TimeZone.getTimeZone("UTC")
            val date = sdf.parse(HopperSession.instance.hopper?.endTime ?: "")
            val newFormat = SimpleDateFormat("MMM dd ,yyyy").apply { timeZone = TimeZone.getTimeZone("UTC") }.format(date)
            dateValueView.text = "$newFormat"
        } else {
            dateValueView.text = "-"
        }

        val startTime = HopperSession.instance.hopper?.statTime ?: ""
        if (startTime != "") {
            val sdf = SimpleDateFormat("yyyy-MM-dd")
            sdf.timeZone = TimeZone.getTimeZone("UTC")

            // Today is formatted and parsed back so the time of day is dropped. Both dates are
            // then UTC midnights and their difference is whole days.
            val todayDate = sdf.format(Date())

            val date2 = sdf.parse(todayDate)
            val date1 = sdf.parse(HopperSession.instance.hopper?.statTime ?: "")

            // Streak counted in 30-day months, including the current one
            val difference: Long = (date2.time - date1.time) / 1000
            // Seconds become whole days, then whole 30-day months by truncating division. For
            // example, 45 days apart gives 45 / 30 = 1, plus 1 = "2 months".
            val hours = ((difference / 60) / 60 / 24 / 30 + 1)

            subStreakValueView.text = "$hours months"
        } else {
            subStreakValueView.text = "-"
        }

        val planName = HopperSession.instance.hopper?.planName ?: ""

        // Hero Hopper shows only the assign button and Lifetime hides both. Any other plan leaves
        // the buttons as bindViews set them.
        if (planName == "Hero Hopper") {
            upgradeButton.visibility = View.GONE
            assignToHopperButton.visibility = View.VISIBLE
            upgradeButton.isEnabled = false
            assignToHopperButton.isEnabled = true
        } else if (HopperSession.instance.hopper?.planName ?: "" == "Lifetime") {
            upgradeButton.visibility = View.GONE
            assignToHopperButton.visibility = View.GONE
            upgradeButton.isEnabled = false
            assignToHopperButton.isEnabled = false
        }
    }

    fun setSectionTitles() {
        subStreakTitleView.text = getString(R.string.cur_sub_streak)
        dateTitleView.text = getString(R.string.sub_renew_date)
    }

    fun bindViews() {
        titleView = findViewById(R.id.prideNexSubscriptionDetailTitleText)
        mainTitleView = findViewById(R.id.prideNexSubscriptionDetailMainTitleText)
        descriptionView = findViewById(R.id.prideNexSubscriptionDetailDescriptionText)
        subStreakTitleView =
            findViewById(R.id.prideNexSubscriptionDetailCurrentSubStreakTitle)
        subStreakValueView =
            findViewById(R.id.prideNexSubscriptionDetailCurrentSubStreakValue)
        dateTitleView =
            findViewById(R.id.prideNexSubscriptionDetailSubRenameDateTitle)
        dateValueView =
            findViewById(R.id.prideNexSubscriptionDetailSubRenameDateValue)
        upgradeButton = findViewById(R.id.prideNexSubscriptionDetailNextButton)
        assignToHopperButton =
            findViewById(R.id.prideNexSubscriptionDetailAssignHopperButton)
        imgView = findViewById(R.id.prideNexSubscriptionDetailImg)
        backButtonLayout =
            findViewById(R.id.prideNexSubscriptionDetailBackButton)
        // Upgrade starts INVISIBLE, keeping its layout space. Only the Hero Hopper and Lifetime
        // branches in populateDetails change it, to GONE.
        upgradeButton.visibility = View.INVISIBLE
    }

    fun setClickListeners() {
        upgradeButton.setOnClickListener { }
        assignToHopperButton.setOnClickListener { openAssignHopper() }
        backButtonLayout.setOnClickListener { finish() }
    }

    fun openChoosePackage() {
        val intent = Intent(this, EditHopperChoosePackageScreen::class.java)
        // Brings an existing instance of the target screen forward instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }

    fun openAssignHopper() {
        val intent = Intent(this, EditHopperAssignToHopperScreen::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
    }
}

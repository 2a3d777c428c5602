/*
 * Runs the first-launch introduction as a swipeable pager of slides, with an indicator row, a
 * progress bar, Next and Skip buttons, and custom page animations. The slide list is built lazily
 * from fixed string resources plus up to two slides switched on by remote config. The first read
 * of that list also resets the page count and progress step, so it must happen before any progress
 * is drawn. Each page selection refreshes the indicators, progress and button label, then replays
 * the text entrance animation. Finishing or skipping records completion in preferences and opens
 * the login screen.
 */
package com.mellavel.screens.onboarding.Activity

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.analytics.AnalyticsTracker
import app.onboarding10.IntroSlide
import app.onboarding10.SlideType
import app.onboarding9.OnboardingSlideAdapter
import app.remoteconfig.RemoteConfigUtil
import com.mellavel.BaseActivity
import com.mellavel.R
import com.mellavel.screens.auth.login_screen.LoginScreen
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import kotlin.math.abs

class OnBoardingActivity : BaseActivity() {

    private lateinit var introSliderViewPager: ViewPager2
    private lateinit var indicatorContainer: LinearLayout
    private lateinit var progressIndicator: LinearProgressIndicator
    private lateinit var nextButton: MaterialButton
    private lateinit var skipButton: TextView
    /**
     * Defaults for four slides; both values are overwritten when slides is first evaluated.
     */
    private var pageCount = 4
    private var stepSize = 100 / pageCount

    /**
     * Empty placeholder, replaced in onCreate once slides can be read.
     */
    private var slidesAdapter = OnboardingSlideAdapter(listOf())

    /**
     * Built on first access, which happens in onCreate, so resources and remote config are read
     * then and not at construction.
     */
    private val slides by lazy {
        val slideList = mutableListOf(
            IntroSlide(
                getString(R.string.onboarding_hello_subject),
                getString(R.string.onboarding_hello_description),
                R.drawable.onboarding_hello_1
            ),
            IntroSlide(
                getString(R.string.onboarding_manage_subject),
                getString(R.string.onboarding_manage_description),
                R.drawable.onboarding_exchange_1
            ),
            IntroSlide(
                getString(R.string.onboarding_social_subject),
                getString(R.string.onboarding_social_description),
                R.drawable.onboarding_social_1
            )
        )
        
        // Optional slides go between the three fixed opening slides and the fixed closing slide,
        // so the list holds four to six entries.
        if (RemoteConfigUtil.getBoolean("onboarding_marketing")) {
            slideList.add(IntroSlide.create(
                RemoteConfigUtil.getString("onboarding_marketing_title"),
                RemoteConfigUtil.getString("onboarding_marketing_desc"),
                RemoteConfigUtil.getString("onboarding_marketing_image"),
                this,
                SlideType.MARKETING
            ))
        }
        
        if (RemoteConfigUtil.getBoolean("onboarding_special_discount")) {
            slideList.add(IntroSlide.create(
                RemoteConfigUtil.getString("onboarding_discount_title"),
                RemoteConfigUtil.getString("onboarding_discount_desc"),
                RemoteConfigUtil.getString("onboarding_discount_image"),
                this,
                SlideType.SPECIAL_DISCOUNT
            ))
        }
        
        slideList.add(IntroSlide(
            getString(R.string.onboarding_everywhere_subject),
            getString(R.string.onboarding_everywhere_description),
            R.drawable.onboarding_everywhere_1
        ))
        
        // Side effect of the first read: with both optional slides on there are 6 pages and
        // stepSize becomes 100 / 6 = 16 by integer division.
        pageCount = slideList.size
        stepSize = 100 / pageCount
        
        slideList
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.onboarding_activity)

        // The test-mode flag read right after this call is only logged.
        RemoteConfigUtil.disableTestMode(this)
        val testModeValue = getSharedPreferences("crypto_remote_config_test", MODE_PRIVATE)
            .getBoolean("test_mode_enabled", false)
        Log.d("OnboardingDebug", "Using test mode: $testModeValue")

        // Initialize views
        introSliderViewPager = findViewById(R.id.introSliderViewPager)
        indicatorContainer = findViewById(R.id.indicatorContainer)
        progressIndicator = findViewById(R.id.onboardingProgressIndicator)
        nextButton = findViewById(R.id.nextButtonOnboarding)
        skipButton = findViewById(R.id.skipButton)

        // Reading slides here fixes pageCount and stepSize before updateProgress(0) runs below.
        slidesAdapter = OnboardingSlideAdapter(slides)
        introSliderViewPager.adapter = slidesAdapter
        
        
        introSliderViewPager.setPageTransformer(SlideTransformer())

        // Setup indicators and progress
        createIndicators()
        updateProgress(0)

        setupButtons()

        // Register page change callback
        introSliderViewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            // Runs on every page change, whether from a swipe or from the Next button setting
            // currentItem.
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicators(position)
                updateProgress(position)
                updateNextButton(position)
                
                animateSlideContent()
            }
        })
        
        // Posted because the page's view holder does not exist until the pager has laid out;
        // calling it directly in onCreate would find no view.
        introSliderViewPager.post {
            animateSlideContent()
        }

        Log.d("OnboardingDebug", "Marketing enabled: ${RemoteConfigUtil.getBoolean("onboarding_marketing")}")
        Log.d("OnboardingDebug", "Marketing title: ${RemoteConfigUtil.getString("onboarding_marketing_title")}")
        Log.d("OnboardingDebug", "Discount enabled: ${RemoteConfigUtil.getBoolean("onboarding_special_discount")}")
    }

  /**
   * Replays the fade-and-rise entrance on the current page's title and description only, matched
   * by view tag; pages without the tags are left alone.
   */
  private fun animateSlideContent() {
    // ViewPager2 hosts its pages in an inner RecyclerView at child 0; the safe cast and null
    // checks make this a no-op when that child or the holder is missing.
    val currentViewPagerView = (introSliderViewPager.getChildAt(0) as? RecyclerView)
        ?.findViewHolderForAdapterPosition(introSliderViewPager.currentItem)?.itemView
    
    currentViewPagerView?.findViewWithTag<View>("title_animation")?.let { titleView ->

        titleView.clearAnimation()
        titleView.animate().cancel()
        
        // Both properties are set to the start values right away so the text does not flash at
        // full opacity during the start delay.
        titleView.translationY = 50f
        titleView.alpha = 0f
        
        val alphaAnimator = ObjectAnimator.ofFloat(titleView, "alpha", 0f, 1f)
        val translateAnimator = ObjectAnimator.ofFloat(titleView, "translationY", 50f, 0f)
        
        AnimatorSet().apply {
            playTogether(alphaAnimator, translateAnimator)
            duration = 500
            startDelay = 100
            interpolator = DecelerateInterpolator()
            start()
        }
    }
    
    currentViewPagerView?.findViewWithTag<View>("description_animation")?.let { descView ->
        descView.clearAnimation()
        descView.animate().cancel()
        
        descView.translationY = 50f
        descView.alpha = 0f
        
        val alphaAnimator = ObjectAnimator.ofFloat(descView, "alpha", 0f, 1f)
        val translateAnimator = ObjectAnimator.ofFloat(descView, "translationY", 50f, 0f)
        
        AnimatorSet().apply {
            playTogether(alphaAnimator, translateAnimator)
            duration = 500
            // 300 ms delay against the title's 100 ms makes the description follow the title.
            startDelay = 300
            interpolator = DecelerateInterpolator()
            start()
        }
    }
}
    override fun onStart() {
        super.onStart()
        val analytics = AnalyticsTracker.getInstance()
        // Logged on every start, including returns to this screen, not only the first launch.
        analytics.logEvent("onboarding_started", null)


    }

    private fun finishOnboarding() {
        val analytics = AnalyticsTracker.getInstance()
        analytics.logEvent("onboarding_completed", null)

        // The flag is stored under the concatenated key isOnboardingShown999; code that reads it
        // must use the same key.
        appPreferences.edit().putBoolean("isOnboardingShown" + "999", true)
            .apply()

        val intent = Intent(this, LoginScreen::class.java)
        // Reorders an existing login activity in the task to the front instead of stacking a new
        // one.
        intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
        startActivity(intent)
        overridePendingTransition(R.anim.fade_scale_in, R.anim.fade_scale_out)
        // Finishing removes onboarding from the back stack, so Back from login does not return
        // here.
        finish()
    }

    private fun setupButtons() {
        nextButton.setOnClickListener {
            // Advances one page; on the last page, for example index 5 of 6, the test fails and
            // onboarding finishes.
            if (introSliderViewPager.currentItem + 1 < slidesAdapter.itemCount) {
                introSliderViewPager.currentItem = introSliderViewPager.currentItem + 1
            } else {
                finishOnboarding()
            }
        }

        skipButton.text = "Skip"
        skipButton.setOnClickListener {
            finishOnboarding()
        }
    }

    private fun createIndicators() {
        // One indicator per adapter item, all starting inactive; updateIndicators switches one to
        // active.
        val indicators = arrayOfNulls<ImageView>(slidesAdapter.itemCount)
        val layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        )
        // Margins are in pixels, and the single params object is shared by every indicator.
        layoutParams.setMargins(16, 0, 16, 0)
        for (i in indicators.indices) {
            indicators[i] = ImageView(applicationContext)
            indicators[i]?.setImageDrawable(
                ContextCompat.getDrawable(
                    applicationContext,
                    R.drawable.indicator_inactive
                )
            )
            indicators[i]?.layoutParams = layoutParams
            indicatorContainer.addView(indicators[i])
        }
    }

    private fun updateNextButton(position: Int) {
        // Clears any pulse left over when the user moves back from the last page.
        nextButton.clearAnimation()
    
        if (position == slidesAdapter.itemCount - 1) {
            nextButton.text = getString(R.string.get_started)
            
            val pulseAnimation = AnimationUtils.loadAnimation(this, R.anim.button_pulse)
            nextButton.startAnimation(pulseAnimation)
        } else {
            nextButton.text = "Next"
        }
    }

    private fun updateIndicators(position: Int) {
        // Screen names are one-based, so position 0 is reported as OnboardingScreen1.
        AnalyticsTracker.getInstance().trackScreen("OnboardingScreen" + (position + 1));

        val childCount = indicatorContainer.childCount
        // Repaints every indicator so exactly the one at position is active, whichever direction
        // the user moved.
        for (i in 0 until childCount) {
            val imageView = indicatorContainer.getChildAt(i) as ImageView
            if (i == position) {
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.indicator_active
                    )
                )
            } else {
                imageView.setImageDrawable(
                    ContextCompat.getDrawable(
                        applicationContext,
                        R.drawable.indicator_inactive
                    )
                )
            }
        }
    }

    private fun updateProgress(position: Int) {
        // Example: 4 slides give steps of 25, so position 3 shows 100; 6 slides give steps of 16,
        // so the last page shows 96.
        val progress = (position + 1) * stepSize
        progressIndicator.setProgressCompat(progress, true)
    }

    /**
     * Positions follow ViewPager2: 0 is the centred page, positive values lie to the right and
     * negative to the left, with magnitude 1 being a full page away.
     */
    private inner class SlideTransformer : ViewPager2.PageTransformer {
        private val minScale = 0.85f
        private val minAlpha = 0.5f

        override fun transformPage(page: View, position: Float) {
            page.apply {
                // Lookups are nullable because pages may lack some views, but the content card is
                // dereferenced with a non-null assertion below, so every page layout must contain
                // it.
                val slideContentCard: View? = findViewById(R.id.slideContentCard)
                val slideImage: View? = findViewById(R.id.slideImage)
                val slideTitle: View? = findViewById(R.id.slideTitle)
                val slideDescription: View? = findViewById(R.id.slideDescription)
                
                val pageWidth = width
                val pageHeight = height

                when {
                    // Pages beyond one full width to the right are hidden.
                    position > 1 -> { 
                        alpha = 0f
                    }

                    // Incoming page on the right. At position 0.5 the card has alpha 0.75, scale
                    // max(0.85, 0.925) = 0.925 and shift -pageWidth/6. The image moves pageWidth/4
                    // right and rotates -2.5 degrees, and the title and description fade to 0.5.
                    position > 0 -> { 
                        alpha = 1f
                        slideContentCard!!.apply {
                            alpha = 1 - (0.5f * position)
                            scaleX = max(minScale, 1 - (0.15f * position))
                            scaleY = max(minScale, 1 - (0.15f * position))
                            translationX = -position * pageWidth / 3
                        }
                        
                        if (slideImage != null) {
                            slideImage.translationX = position * pageWidth / 2
                            slideImage.rotation = -5f * position
                        }
                        
                        if (slideTitle != null) {
                            slideTitle.alpha = max(minAlpha, 1 - position)
                        }
                        
                        if (slideDescription != null) {
                            slideDescription.alpha = max(minAlpha, 1 - position)
                        }
                    }

                    // Current or outgoing page, including everything past -1. At -0.2 the card
                    // scales to 0.98 and shifts -0.04 pageWidth, the image shifts +0.1 pageWidth,
                    // the title alpha is 1 - 0.6 = 0.4 and the description alpha is 0.6.
                    position <= 0 -> { 
                        alpha = 1f
                        // Resets the page offset, which nothing else in this transformer sets.
                        translationX = 0f
                        
                        slideContentCard!!.apply {
                            alpha = 1f
                            scaleX = max(minScale, 1 - (0.1f * abs(position)))
                            scaleY = max(minScale, 1 - (0.1f * abs(position)))
                            translationX = position * pageWidth / 5
                        }
                        
                        if (slideImage != null) {
                            slideImage.translationX = position * pageWidth / -2
                        }
                        
                        if (slideTitle != null) {
                            // The factor of 3 makes the title fade out faster than the
                            // description, which uses 2, so both are invisible by -1/3 and -1/2
                            // respectively.
                            slideTitle.alpha = max(0f, 1 + (3 * position))
                        }
                        
                        if (slideDescription != null) {
                            slideDescription.alpha = max(0f, 1 + (2 * position))
                        }
                    }
                }
            }
        }

        /**
         * Returns the larger value, used to clamp scale and alpha from below.
         */
        private fun max(a: Float, b: Float): Float = if (b < a) a else b
    }
}

/*
 * Shows the onboarding list of subscription plans in one of two layouts, chosen by compactMode.
 * The compact layout has two rows: a title and one explorer card. The full layout has four rows: a
 * title and cards for explorer, adventure and hero. getItemCount and getItemViewType both read
 * compactMode, onCreateViewHolder inflates one layout per view type, and onBindViewHolder fills
 * each holder from string resources plus a price title found by plan name in TradingBotConfig's
 * connectionGuide. A buy tap writes a plan key to TradingBotConfig.subscriptionPlanId, then passes
 * the same key to onSelectListener; the show-other button turns compactMode off and rebinds every
 * row.
 */
package app.onboarding

import android.content.Context
import android.graphics.Color
import android.os.Build
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ImageSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.RequiresApi
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import app.percentage.SubscriptionItem
import com.mellavel.R
import java.util.Locale

/**
 * The context is used for every inflate and every string lookup, including the localized plan
 * labels that are matched against connectionGuide entries.
 */
class SubscriptionAdapter(val context: Context) :RecyclerView.Adapter<RecyclerView.ViewHolder>(){


    /**
     * Receives the plan key ("explorer", "adventure" or "hero"). It is invoked after subscriptionPlanId is
     * set. When it is null, a buy click only updates TradingBotConfig.
     */
    var onSelectListener: ((String)-> Unit)? = null

    /**
     * Shared by all cards, so it records only the most recent toggle: with two cards open and one
     * then closed, it reads false.
     */
    var expanded = false
    /**
     * Starts true, giving the two-row layout; within this class only onShowOtherSubsClicked
     * changes it, and only to false.
     */
    var compactMode = true

    /**
     * The count must agree with the positions that getItemViewType and onBindViewHolder handle: 2
     * rows means positions 0 and 1, 4 rows means positions 0 through 3.
     */
    override fun getItemCount(): Int {
        if (compactMode){
            return 2
        } else {
            return 4
        }
    }

    /**
     * Position 0 is always the title. In compact mode position 1 becomes EXPLORER_CELL; in full
     * mode positions 1, 2 and 3 all become MAIN_CELL, and their plan is picked later by position
     * in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {

        if(position == 0){
            return CellType.TITLE.code()
        } else {
            if(compactMode){
                return CellType.EXPLORER_CELL.code()
            } else {
                return CellType.MAIN_CELL.code()
            }
        }


    }

    /**
     * The annotation covers the whole bind, while the body still branches on SDK_INT to pick how
     * bullets are drawn.
     */
    @RequiresApi(Build.VERSION_CODES.P)
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        // The header is rebound by notifyDataSetChanged too, so when the list grows its wording
        // switches from the recommended-plan title to the general subscriptions title.
        if(holder is TitleViewHolder){
            if(compactMode) {
                holder.titleText.text = context.getString(R.string.onboarding_create_hopper_recommended_subscription_title)
                holder.descriptionText.text = context.getString(R.string.onboarding_create_hopper_subscription_desc)
            } else {
                holder.titleText.text = context.getString(R.string.subscriptions)
                holder.descriptionText.text = context.getString(R.string.onboarding_subscriptionst_text)
            }
        } else if (holder is SubscriptionViewHolder){

            // An entry matches when its planName equals the localized plan label, with both sides
            // lowercased under Locale.ROOT; entries whose planName is null never match. If the
            // label text differs from the stored planName, the list is empty and the card shows
            // the not-found price text.
            var explorerSub: List<SubscriptionItem> = TradingBotConfig.getInstance().connectionGuide.filter { item -> item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.explorer).lowercase(Locale.ROOT) }
            var adventurerSub: List<SubscriptionItem> =
                    TradingBotConfig.getInstance().connectionGuide.filter { item -> item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.adventure).lowercase(Locale.ROOT) }
            var heroSub: List<SubscriptionItem> = TradingBotConfig.getInstance().connectionGuide.filter { item ->
                item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.hero).lowercase(Locale.ROOT)
            }


            // Position 1 is the explorer card in the full layout. Unlike positions 2 and 3, its
            // benefits title is a fixed literal and its benefits icon is hidden on bind.
            if(position == 1) {
                holder.titleText.text = context.getString(R.string.explorer)
                holder.priceDescriptionText.text = context.getString(R.string.unlock_all_features)
                holder.benefitsText.text = context.getString(R.string.hero_detail_1)
                // subscriptionPlanId is set before the listener runs, so a listener that reads
                // TradingBotConfig already sees the chosen plan key.
                holder.buyButton.setOnClickListener { view ->
                    TradingBotConfig.getInstance().subscriptionPlanId = "explorer"
                    onSelectListener?.invoke("explorer")
                }
                holder.benefitsTitleText.text = "Everything from pioneer"
                holder.benefitsTitleIcon.visibility = View.GONE

                // Only the first matching entry's title is used as the price; further matches are
                // ignored, and with no match the literal fallback text is shown.
                if(explorerSub.isNotEmpty()){
                    holder.priceText.text = explorerSub[0].title
                } else {
                    holder.priceText.text = "No Subscription Found"

                }

                // On API P and up each description becomes one line, and a span from SpanFactory
                // covers that line including its newline. For "A" then "B" the builder holds
                // "A\nB\n", with spans over 0..2 and 2..4.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                    // The array order is the display order of the nine explorer lines.
                    val list = arrayOf(context.getString(R.string.explorer_desc_1),context.getString(R.string.explorer_desc_2),context.getString(R.string.explorer_desc_3),context.getString(R.string.explorer_desc_4),context.getString(R.string.explorer_desc_5),context.getString(R.string.explorer_desc_6),context.getString(R.string.explorer_desc_7),context.getString(R.string.explorer_desc_8),context.getString(R.string.explorer_desc_9))

                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        val start = ssb.length
                        ssb.append(desc)
                        ssb.append("\n")
                        val end = ssb.length
                        // A new span object is created for every line, because setting the same
                        // span instance again on a Spannable moves it rather than adding a second
                        // copy.
                        ssb.setSpan(SpanFactory.createBulletSpan(20, Color.WHITE, 5), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                } else {

                    // Older versions: bullets are drawn with an image span on the leading space
                    val drawable = ContextCompat.getDrawable(context, R.drawable.white_dot)
                    val imageSpan = if (drawable != null) ImageSpan(drawable) else null

                    val list = listOf(
                            context.getString(R.string.explorer_desc_1),
                            context.getString(R.string.explorer_desc_2),
                            context.getString(R.string.explorer_desc_3),
                            context.getString(R.string.explorer_desc_4),
                            context.getString(R.string.explorer_desc_5),
                            context.getString(R.string.explorer_desc_6),
                            context.getString(R.string.explorer_desc_7),
                            context.getString(R.string.explorer_desc_8),
                            context.getString(R.string.explorer_desc_9))

                    // Each line begins with a space, and the ImageSpan replaces just that one
                    // character, range [start, start + 1). For " A\n" then " B\n", the spans cover
                    // 0..1 and 3..4. Each line gets its own ImageSpan instance.
                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        var start = ssb.length
                        ssb.append(" $desc\n")
                        var end = start.plus(1)
                        ssb.setSpan(drawable?.let { ImageSpan(it) }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                }
            } else if (position == 2){

                // Position 2 is the adventure card. Its price comes from entries matched against
                // the adventure label, and its bullet list starts at adventurer_desc_2, giving
                // five lines.
                holder.titleText.text = context.getString(R.string.adventure)
                holder.priceDescriptionText.text = context.getString(R.string.unlock_all_features)

                holder.buyButton.setOnClickListener { view ->
                    TradingBotConfig.getInstance().subscriptionPlanId = "adventure"
                    onSelectListener?.invoke("adventure")
                }
                holder.benefitsTitleText.text = context.getString(R.string.everything_from_explorer)

                if(adventurerSub.isNotEmpty()){
                    holder.priceText.text = adventurerSub[0].title
                } else {
                    holder.priceText.text = "No Subscription Found"

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The five adventure lines appear in array order, each on its own line with
                    // its own bullet span.
                    val list = arrayOf(context.getString(R.string.adventurer_desc_2),context.getString(R.string.adventurer_desc_3),context.getString(R.string.adventurer_desc_4),context.getString(R.string.adventurer_desc_5),context.getString(R.string.adventurer_desc_6))

                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        val start = ssb.length
                        ssb.append(desc)
                        ssb.append("\n")
                        val end = ssb.length
                        ssb.setSpan(SpanFactory.createBulletSpan(20, Color.WHITE, 5), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                } else {

                    // Older versions: bullets are drawn with an image span on the leading space
                    val drawable = ContextCompat.getDrawable(context, R.drawable.white_dot)
                    val imageSpan = if (drawable != null) ImageSpan(drawable) else null

                    val list = listOf(
                            context.getString(R.string.adventurer_desc_2),
                            context.getString(R.string.adventurer_desc_3),
                            context.getString(R.string.adventurer_desc_4),
                            context.getString(R.string.adventurer_desc_5),
                            context.getString(R.string.adventurer_desc_6))

                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        var start = ssb.length
                        ssb.append(" $desc\n")
                        var end = start.plus(1)
                        ssb.setSpan(drawable?.let { ImageSpan(it) }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                }
            } else if (position == 3){

                // Position 3 is the hero card. Its price comes from entries matched against the
                // hero label, and its bullet list runs from hero_desc_2 through hero_desc_10, nine
                // lines in all.
                holder.titleText.text = context.getString(R.string.hero)
                holder.priceDescriptionText.text = context.getString(R.string.unlock_all_features)

                holder.buyButton.setOnClickListener { view ->
                    TradingBotConfig.getInstance().subscriptionPlanId = "hero"
                    onSelectListener?.invoke("hero")
                }
                holder.benefitsTitleText.text = context.getString(R.string.everything_from_adventurer)

                if(heroSub.isNotEmpty()){
                    holder.priceText.text = heroSub[0].title
                } else {
                    holder.priceText.text = "No Subscription Found"

                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    // The nine hero lines appear in array order, using the same per-line span
                    // pattern as the other cards.
                    val list = arrayOf(context.getString(R.string.hero_desc_2),context.getString(R.string.hero_desc_3),context.getString(R.string.hero_desc_4),context.getString(R.string.hero_desc_5),context.getString(R.string.hero_desc_6),context.getString(R.string.hero_desc_7),context.getString(R.string.hero_desc_8),context.getString(R.string.hero_desc_9),context.getString(R.string.hero_desc_10))

                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        val start = ssb.length
                        ssb.append(desc)
                        ssb.append("\n")
                        val end = ssb.length
                        ssb.setSpan(SpanFactory.createBulletSpan(20, Color.WHITE, 5), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                } else {

                    // Older versions: bullets are drawn with an image span on the leading space
                    val drawable = ContextCompat.getDrawable(context, R.drawable.white_dot)
                    val imageSpan = if (drawable != null) ImageSpan(drawable) else null

                    val list = listOf(
                            context.getString(R.string.hero_desc_2),
                            context.getString(R.string.hero_desc_3),
                            context.getString(R.string.hero_desc_4),
                            context.getString(R.string.hero_desc_5),
                            context.getString(R.string.hero_desc_6),
                            context.getString(R.string.hero_desc_7),
                            context.getString(R.string.hero_desc_8),
                            context.getString(R.string.hero_desc_9),
                            context.getString(R.string.hero_desc_10))

                    val ssb = SpannableStringBuilder()
                    for (desc in list) {
                        var start = ssb.length
                        ssb.append(" $desc\n")
                        var end = start.plus(1)
                        ssb.setSpan(drawable?.let { ImageSpan(it) }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                    holder.benefitsText.text = ssb
                }
            }
            // Each card's open state is read from its own benefits text visibility, so a click
            // toggles only the tapped card. The listener also captures the position
            // from this bind, which the analytics name below relies on.
            holder.cardView.setOnClickListener { view ->

                if(holder.benefitsText.visibility == View.VISIBLE){
                    // This cast shadows the outer holder and always succeeds, because the listener
                    // is only attached inside the SubscriptionViewHolder branch.
                    val holder = holder as SubscriptionViewHolder
                    holder.benefitsTitleText.visibility = View.GONE
                    holder.benefitsTitleIcon.visibility = View.GONE
                    holder.benefitsText.visibility = View.GONE
                    // Collapsing puts the drop-down icon back at its resting angle; expanding
                    // turns it by 180 degrees, so the icon shows which state the card is in.
                    holder.whatsIncludedIcon.rotation = 0f
                    expanded = false
                    // The event is logged only on the collapse branch. Its planName comes from the
                    // bound position: 2 gives "adventurer", 3 gives "hero", and anything else
                    // gives "explorer". The key used for subscriptionPlanId on position 2 is "adventure",
                    // not "adventurer".
                    AnalyticsTracker.getInstance().logEvent("subscription_purchased_information", mapOf("planName" to when (position) {
                        2 -> "adventurer"
                        3 -> "hero"
                        else -> "explorer"
                    }))
                } else {
                    val holder = holder as SubscriptionViewHolder
                    // Bind never sets these visibilities, so a card starts in whatever state its
                    // layout defines, and a reused view keeps the state from its last tap.
                    holder.benefitsTitleText.visibility = View.VISIBLE
                    holder.benefitsTitleIcon.visibility = View.VISIBLE
                    holder.benefitsText.visibility = View.VISIBLE
                    holder.whatsIncludedIcon.rotation = 180f
                    expanded = true
                }
            }

        } else if(holder is ExplorerViewHolder){

            // The compact explorer cell shows the same nine explorer lines as the full-layout
            // explorer card, but in descriptionsText, which is always visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {

                val list = arrayOf(context.getString(R.string.explorer_desc_1),context.getString(R.string.explorer_desc_2),context.getString(R.string.explorer_desc_3),context.getString(R.string.explorer_desc_4),context.getString(R.string.explorer_desc_5),context.getString(R.string.explorer_desc_6),context.getString(R.string.explorer_desc_7),context.getString(R.string.explorer_desc_8),context.getString(R.string.explorer_desc_9))

                val ssb = SpannableStringBuilder()
                for (desc in list) {
                    val start = ssb.length
                    ssb.append(desc)
                    ssb.append("\n")
                    val end = ssb.length
                    ssb.setSpan(SpanFactory.createBulletSpan(20, Color.WHITE, 5), start, end, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
                }
                holder.descriptionsText.text = ssb
            } else {

                // Older versions: bullets are drawn with an image span on the leading space
                val drawable = ContextCompat.getDrawable(context, R.drawable.white_dot)
                val imageSpan = if (drawable != null) ImageSpan(drawable) else null

                val list = listOf(
                        context.getString(R.string.explorer_desc_1),
                        context.getString(R.string.explorer_desc_2),
                        context.getString(R.string.explorer_desc_3),
                        context.getString(R.string.explorer_desc_4),
                        context.getString(R.string.explorer_desc_5),
                        context.getString(R.string.explorer_desc_6),
                        context.getString(R.string.explorer_desc_7),
                        context.getString(R.string.explorer_desc_8),
                        context.getString(R.string.explorer_desc_9))

                val ssb = SpannableStringBuilder()
                for (desc in list) {
                    var start = ssb.length
                    ssb.append(" $desc\n")
                    var end = start.plus(1)
                    ssb.setSpan(drawable?.let { ImageSpan(it) }, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.descriptionsText.text = ssb
            }

            // Only the explorer entries feed this cell's price; the match rule is the same as for
            // the full-layout cards.
            var explorerSub: List<SubscriptionItem> = TradingBotConfig.getInstance().connectionGuide.filter { item -> item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.explorer).lowercase(Locale.ROOT) }
            var adventurerSub: List<SubscriptionItem> =
                    TradingBotConfig.getInstance().connectionGuide.filter { item -> item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.adventure).lowercase(Locale.ROOT) }
            var heroSub: List<SubscriptionItem> = TradingBotConfig.getInstance().connectionGuide.filter { item ->
                item.planName?.lowercase(Locale.ROOT) == context.getString(R.string.hero).lowercase(Locale.ROOT)
                    }


            // With no explorer entry the price shows the literal fallback text, exactly as the
            // full-layout cards do.
            if(explorerSub.isNotEmpty()){
                holder.priceText.text = explorerSub[0].title
            } else {
                holder.priceText.text = "No Subscription Found"

            }

            // The buy path goes through onExplorerSelected, so tapping here has the same effect as
            // the explorer buy button in the full layout.
            holder.buyButton.setOnClickListener { view ->
                onExplorerSelected(view)
            }

            // This is the only path in this class from the two-row layout to the four-row layout.
            holder.showOtherButton.setOnClickListener { view ->
                onShowOtherSubsClicked(view)
            }


        }
    }

    /**
     * compactMode must be changed before notifying. notifyDataSetChanged makes the RecyclerView
     * call getItemCount and getItemViewType again, and they must already see the new mode, so row
     * 1 becomes a MAIN_CELL and rows 2 and 3 appear.
     */
    private fun onShowOtherSubsClicked(view: View?) {
        compactMode = false
        notifyDataSetChanged()
    }

    /**
     * This keeps the same order as the card buttons: subscriptionPlanId already holds "explorer"
     * when the listener runs, and with no listener only the config changes.
     */
    private fun onExplorerSelected(view: View?) {
        TradingBotConfig.getInstance().subscriptionPlanId = "explorer"
        onSelectListener?.invoke("explorer")

    }

    /**
     * Each view type code is mapped to its row layout, and any unknown code falls back to the
     * title layout. Every inflate passes false for attachToRoot, because the RecyclerView attaches
     * rows itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if(viewType == CellType.TITLE.code()){
            val view = LayoutInflater.from(context).inflate(R.layout.title_with_description_cell_single_row,parent,false)
            return TitleViewHolder(view)
        } else if ((viewType == CellType.MAIN_CELL.code())){
            val view = LayoutInflater.from(context).inflate(R.layout.onboarding_subscription_cell_single_row,parent,false)
            return SubscriptionViewHolder(view)
        } else if (viewType == CellType.EXPLORER_CELL.code()){
            val view = LayoutInflater.from(context).inflate(R.layout.onboarding_explorer_only_subscription_cell_single_row,parent,false)
            return ExplorerViewHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.title_with_description_cell_single_row,parent,false)
            return TitleViewHolder(view)
        }
    }


    /**
     * The header row's two text views, looked up once when the holder is created and reused on
     * every rebind.
     */
    inner class TitleViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(R.id.generalTitleCellTitleText)
        val descriptionText = view.findViewById<TextView>(R.id.generalTitleCellDescriptionText)
    }

    /**
     * One full plan card. Its views are looked up once, and because the holder is reused for any
     * of positions 1 to 3, every bind overwrites the texts and replaces both click listeners.
     */
    inner class SubscriptionViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(R.id.onboardingSubscriptionCellTitleText)
        val priceText = view.findViewById<TextView>(R.id.onboardingSubscriptionCellPriceText)
        val priceDescriptionText = view.findViewById<TextView>(R.id.onboardingSubscriptionCellPriceDescriptionText)
        val buyButton = view.findViewById<Button>(R.id.onboardingSubscriptionCellBuyButton)
        val cardView = view.findViewById<CardView>(R.id.onboardingSubscriptionCellCardView)
        val whatsIncludedIcon = view.findViewById<ImageView>(R.id.onboardingSubscriptionCellWhatsIncludedCardViewDropDownIcon)
        val benefitsTitleText = view.findViewById<TextView>(R.id.onboardingSubscriptionCellBenefitsTitleText)
        val benefitsTitleIcon = view.findViewById<ImageView>(R.id.onboardingSubscriptionCellBenefitsTitleIcon)
        val benefitsText = view.findViewById<TextView>(R.id.onboardingSubscriptionCellBenefitsText)

    }

    /**
     * The compact explorer card. showOtherButton is a plain TextView that takes the click for
     * switching to the full layout.
     */
    inner class ExplorerViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val descriptionsText = view.findViewById<TextView>(R.id.onboardingExplorerOnlySubscriptionCellDescriptionsText)
        val priceText = view.findViewById<TextView>(R.id.onboardingExplorerOnlySubscriptionCellPriceText)
        val buyButton = view.findViewById<Button>(R.id.onboardingExplorerOnlySubscriptionCellBuyButton)
        val showOtherButton = view.findViewById<TextView>(R.id.showOtherSubsButton)
    }
}

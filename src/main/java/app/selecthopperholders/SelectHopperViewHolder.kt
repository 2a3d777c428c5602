/*
 * Fills one card in a list of hoppers from a nullable Hopper, the list of known exchanges and the
 * hopper held in the current session. A null name turns the card into an "unfinished" placeholder:
 * the name is italic, an extra line is shown, the percentage is blanked and the tag strip is
 * stretched to the card's end. bindHopper sets the name, image, subscription label, balance
 * change, selection stroke and default star in turn, then builds a list of tag strings and hands
 * it to bindTags, which installs a new horizontal adapter. Holders are recycled, so most branches
 * set both the shown and the hidden state of a view.
 */
package app.selecthopperholders

import android.content.Context
import android.graphics.PorterDuff
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.analytics.MarketUtils
import app.analytics.HopperSession as SessionAccessor
import app.hopper.selection.HopperTagsAdapter
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.Hopper.Enums.HopperBotType
import java.util.Locale
import unnamed.Exchange
import unnamed.Hopper

class SelectHopperViewHolder(view: View) : RecyclerView.ViewHolder(view){
    val cardView : MaterialCardView = view.findViewById(R.id.cyvaToCellCardView)
    val selectedIndicatorView : CardView = view.findViewById(R.id.cyvaToSelectedIndicatorView)
    val imageView : ImageView = view.findViewById(R.id.cyvaToImage)
    val defaultImageView : ImageView = view.findViewById(R.id.cyvaToDefaultImage)
    val defaultText : TextView = view.findViewById(R.id.cyvaToDefaultText)
    val nameText : TextView = view.findViewById(R.id.cyvaToNameText)
    val unfinishedLine : ConstraintLayout = view.findViewById(R.id.cyvaToUnfinishedLine)
    val subscriptionText : TextView = view.findViewById(R.id.cyvaToSubscriptionText)
    val percentageText : TextView = view.findViewById(R.id.cyvaToPercentageText)
    val tagsRecyclerView : RecyclerView = view.findViewById(R.id.cyvaToTagsRecyclerView)
    /**
     * Read once, while the layout still holds its own constraint, so a holder stretched for an
     * unnamed hopper can get its original end back when it later binds a named one.
     */
    private val originalTagsEndToEnd : Int = (tagsRecyclerView.layoutParams as ConstraintLayout.LayoutParams).endToEnd

    /**
     * Each exchange whose key matches the hopper's lowercased exchange field adds its display name
     * as a tag.
     */
    fun bindHopper(hopper: Hopper?, context: Context, exchanges: List<Exchange>) {
        val fontRegular = ResourcesCompat.getFont(context, R.font.sofia_pro_regular)
        val fontItalic = ResourcesCompat.getFont(context, R.font.sourcesans_pro_italic)
        val tags : MutableList<String> = mutableListOf()
        tags.clear()
        if ( hopper?.name != null){
            val name = hopper.name!!
            // Names may arrive with HTML-escaped ampersands
            if ( name.contains("&;amp") || name.contains("&amp") || name.contains("amp")){
                // Replacements run in this order, so "A &amp; B" becomes "A & B". A name that
                // contains "amp" but no "amp;" passes through unchanged.
                val reformattedName = name.replace("&;amp", "&").replace("&amp;", "&").replace("amp;", "&")
                nameText.text = reformattedName
                nameText.typeface = fontRegular
                unfinishedLine.visibility = View.GONE
            }else{
                nameText.typeface = fontRegular
                nameText.text = hopper.name
                unfinishedLine.visibility = View.GONE
            }
        }else{
            // No name means the hopper is unfinished, so the localized placeholder text is shown
            // in italics with the extra line made visible.
            nameText.typeface = fontItalic
            nameText.text = context.getString(R.string.unfinished)
            unfinishedLine.visibility = View.VISIBLE
        }
        val hopperId = hopper?.id ?: ""
        val imageString = hopper?.image ?: ""
        // A missing or empty image URL shows the bundled mock image; otherwise Picasso shows that
        // same image while it loads the URL.
        if ( imageString != ""){
            Picasso.get().load(imageString).placeholder(R.drawable.mock_hopper_image).into(imageView)
        }else{
            imageView.setImageResource(R.drawable.mock_hopper_image)
        }

        if (hopper?.subscription != null) {
            val subscriptionStatus: String? = hopper.subscriptionStatus
            if (subscriptionStatus != null) {
                // An "Expired" status replaces the subscription name with a fixed message.
                if (subscriptionStatus == "Expired") {
                    subscriptionText.text = "Subscription Expired"
                } else {
                    subscriptionText.text = hopper.subscription
                }
            }
        } else {
            subscriptionText.text = "No Subscription"
        }

        val currentBalance = hopper?.totalCurrency?.toDouble() ?: 0.0
        val startBalance = hopper?.startBalance?.toDouble() ?: 0.0
        // With no start balance there is nothing to measure the change against, so this shows
        // "+0.0%" in green, because 0.0 prints as "0.0".
        if (startBalance == 0.0) {
            percentageText.text = "+$startBalance%"
            percentageText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
            percentageText.setBackgroundResource(R.drawable.select_hopper_text_green_background)
        } else {
            val change: Double = MarketUtils.percentChange(startBalance, currentBalance)
            if (change >= 0) {
                // Two decimals with a plus sign, so 12.3456 becomes "+12.35%". The pattern uses
                // the default locale, so some locales print a comma as the decimal separator.
                val formattedChange = String.format("%.2f", change)
                percentageText.text = "+$formattedChange%"
                percentageText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.positive_color))
                percentageText.setBackgroundResource(R.drawable.select_hopper_text_green_background)
            }else{
                // A negative value keeps its own minus sign, so -4.5 becomes "-4.50%" on a red
                // background.
                percentageText.text = "${String.format("%.2f", change)}%"
                percentageText.setTextColor(ContextCompat.getColor(BaseApplication.getInstance(), R.color.negative_color))
                percentageText.setBackgroundResource(R.drawable.select_hopper_text_red_background)
            }
        }

        // Runs after the percentage block so it can blank the percentage that block just set. The
        // layout params are changed in place, so requestLayout is needed for the new constraint to
        // take effect.
        if ( hopper?.name == null ){
            val layoutParams = tagsRecyclerView.layoutParams as ConstraintLayout.LayoutParams
            layoutParams.endToEnd = cardView.id
            tagsRecyclerView.requestLayout()
            percentageText.text = ""
            percentageText.setBackgroundResource(R.color.transparent)
        }else{
            (tagsRecyclerView.layoutParams as ConstraintLayout.LayoutParams).endToEnd = originalTagsEndToEnd
            tagsRecyclerView.requestLayout()
        }

        // The row whose id equals the session hopper's id gets the teal stroke and the indicator;
        // all other rows get the plain stroke and lose the indicator.
        if (hopperId == SessionAccessor.getInstance().hopper?.id ?: "") {
            cardView.strokeColor = ContextCompat.getColor(context, R.color.authentication_teal_color)
            selectedIndicatorView.visibility = View.VISIBLE
        } else {
            cardView.strokeColor = ContextCompat.getColor(context, R.color.select_hopper_material_cardview_solid_color)
            selectedIndicatorView.visibility = View.GONE
        }

        // Only the exact string "1" marks the default hopper; any other value or null shows the
        // empty star with no label.
        if ( hopper?.setDefault != null) {
            if (hopper.setDefault == "1") {
                defaultImageView.setColorFilter(ContextCompat.getColor(context, R.color.active_star_color), PorterDuff.Mode.SRC_IN)
                defaultText.text = context.getString(R.string.default_text)
                defaultText.visibility = View.VISIBLE
            }else{
                defaultImageView.setColorFilter(ContextCompat.getColor(context, R.color.empty_star_color), PorterDuff.Mode.SRC_IN)
                defaultText.visibility = View.GONE
            }
        }else{
            defaultImageView.setColorFilter(ContextCompat.getColor(context, R.color.empty_star_color), PorterDuff.Mode.SRC_IN)
            defaultText.visibility = View.GONE
        }

        // Tags are added in order: bot-type or config-error tags, then exchange names, then
        // "Disabled". capitalize only upper-cases the first character, so "disabled" becomes
        // "Disabled" and the other strings stay as they are.
        if ( hopper != null) {
            if ( hopper.botType == HopperBotType.MARKET_MAKER_HOPPER) {
                tags.add("Not supported bot type".capitalize())
                tags.add("Market Maker".capitalize())
            } else if ( hopper.botType == HopperBotType.EXCHANGE_ARBITRAGE_HOPPER ) {
                tags.add("Not supported bot type".capitalize())
                tags.add("Arbitrage".capitalize())
            } else if ( hopper.name == null && hopper.exchange == null) {
                tags.add("Hopper Config Error".capitalize())
            }

            if ( hopper.exchange != null){
                for (exchange in exchanges){

                    // Lowercasing with Locale.ROOT keeps the device language from changing
                    // letters, such as the Turkish dotless i. A matching exchange with no name
                    // adds "-".
                    if ( exchange.exchangeKey == hopper.exchange?.lowercase(Locale.ROOT)) {
                        tags.add(exchange.name ?: "-")
                    }
                }
            }

            // A missing enabled value counts as 0, so the hopper is tagged as disabled.
            val enabled = hopper.enabled ?: 0
            if ( enabled == 0 )
                tags.add("disabled".capitalize())
            bindTags(hopper, context, tags, tagsRecyclerView)
        }else{
            // Removing the adapter keeps a recycled row from showing the tags of the hopper it
            // showed before.
            tagsRecyclerView.swapAdapter(null, true)
        }
    }

    companion object {
        @JvmStatic
        fun bindTags(hopper: Hopper?, context: Context, tags: List<String>, tagsRecyclerView: RecyclerView) {
            if ( hopper != null){
                val adapter = HopperTagsAdapter( context, tags)
                tagsRecyclerView.layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false )
                tagsRecyclerView.swapAdapter( adapter, true )
            }
        }
    }
}

/*
 * Lists signal providers for an onboarding step in a RecyclerView, with a heading row at position
 * 0 and one card per V2Signal after it, so adapter position p shows signals[p - 1]. submitSignals
 * replaces the list and redraws every row. Tapping a card's select button records that row in
 * selectedPosition, stores the signal in TradingBotConfig.instance, calls onSignalSelected and
 * redraws all rows so only the chosen card is styled as selected. Each card can swap to a
 * description panel and back, and logos load through Picasso with a circular crop.
 */
package app.onboarding7

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.botconfig.TradingBotConfig
import com.mellavel.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import pelmelix.android.sdk.API.apiv2.signals.getsignals.V2Signal

class SignalsAdapter(val context: Context) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Replaced wholesale by submitSignals; rows read it at index position - 1 because row 0 is the
     * heading.
     */
    var signals: List<V2Signal> = ArrayList()
    var onSignalSelected: ((V2Signal) -> Unit)? = null
    var onNextClick: (() -> Unit)? = null
    /**
     * Holds an adapter position, not a list index, so the second signal is stored as 2. The
     * initial 0 is the heading row, so no card looks selected until one is tapped.
     */
    var selectedPosition: Int = 0

    /**
     * Only the heading and signal types are returned here; every position after 0 is treated as a
     * signal card.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            CellType.TITLE_CELL.value
        } else {
            CellType.SIGNAL_CELL.value
        }
    }

    /**
     * One extra row for the heading, so an empty list still yields a single row.
     */
    override fun getItemCount(): Int {
        return signals.size + 1
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        when (holder) {
            is TitleViewHolder -> {
                holder.titleText.text = context.getString(R.string.onboarding_select_signaller)
                holder.descriptionText.text =
                    context.getString(R.string.select_signaller_desc)
                holder.titleImage.setImageResource(R.drawable.ic_onboarding_follow_signals_icon)
            }

            is SignalViewHolder -> {
                if (signals.isNotEmpty()) {
                    // With three signals the count is 4, and positions 1 to 3 read indices 0 to 2.
                    if (position < signals.size + 1) {
                        val selectedSignal = signals[position - 1]
                        holder.signallerName.text = selectedSignal.name ?: ""
                        // A null result is shown as "0.0%".
                        holder.percentageText.text = "${selectedSignal.resultSumPerct ?: 0.0}%"
                        holder.subCountText.text = selectedSignal.subscribersCount.toString() + " ${context.getString(R.string.subs)}"

                        val logoUrl = selectedSignal.logo
                        Picasso.get().load(logoUrl).transform(CircleTransformation()).into(holder.signallerImage)

                        // Values other than these three set no image, so the view keeps whatever
                        // drawable it last had.
                        when (selectedSignal.riskLevel) {
                            "low" -> holder.riskImage.setImageResource(R.drawable.ic_bot_settings_easy_icon)
                            "medium" -> holder.riskImage.setImageResource(R.drawable.ic_bot_settings_medium_icon)
                            "high" -> holder.riskImage.setImageResource(R.drawable.ic_bot_settings_hard_icon)
                        }
                        holder.infoText.text = selectedSignal.description ?: ""

                        // Both sides are adapter positions, so exactly the row stored by the last
                        // select tap gets the teal stroke and the selected label.
                        if (selectedPosition == position) {
                            holder.mainCard.strokeColor =
                                ContextCompat.getColor(context, R.color.authentication_teal_color)
                            holder.selectButton.strokeColor =
                                ColorStateList.valueOf(context.getColor(R.color.authentication_teal_color))
                            holder.selectButton.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.authentication_teal_color
                                )
                            )
                            holder.selectButton.text = context.getString(R.string.selected)
                        } else {
                            holder.mainCard.strokeColor =
                                ContextCompat.getColor(context, R.color.connect_exchange_cell_background)
                            holder.selectButton.strokeColor =
                                ColorStateList.valueOf(context.getColor(R.color.background_line_with_opacity_color))

                            holder.selectButton.setTextColor(
                                ContextCompat.getColor(
                                    context,
                                    R.color.light_gray_text_color
                                )
                            )
                            holder.selectButton.text = context.getString(R.string.select)
                        }
                        // Reset on every bind, so a reused holder or a redraw after selection
                        // starts on the main card and any open description panel closes.
                        holder.mainCard.visibility = View.VISIBLE
                        holder.infoBackground.visibility = View.GONE
                        // Logs the signaller name to analytics, then hides the card and shows the
                        // description panel in its place; the close button reverses the swap.
                        holder.learnMoreButton.setOnClickListener {
                            AnalyticsTracker.getInstance().logEvent2("signaller_info_viewed" ,mapOf( "signaller" to (selectedSignal.name ?: "")))
                            holder.mainCard.visibility = View.GONE
                            holder.infoBackground.visibility = View.VISIBLE
                        }
                        holder.closeButton.setOnClickListener {
                            holder.mainCard.visibility = View.VISIBLE
                            holder.infoBackground.visibility = View.GONE
                        }

                        // The position captured at bind time is the one stored.
                        // notifyDataSetChanged rebinds every row, so the previously selected card
                        // loses its teal styling and any button row re-checks TradingBotConfig.
                        holder.selectButton.setOnClickListener {
                            Log.i("selectedPos", position.toString())
                            selectedPosition = position
                            TradingBotConfig.instance.signal = selectedSignal
                            Log.i("selectedPos", selectedSignal.name.toString())
                            onSignalSelected?.invoke(selectedSignal)
                            notifyDataSetChanged()
                        }
                    }

                }
            }

            is ButtonViewHolder -> {
                holder.button.text = context.getString(R.string.next_step)
                // The next button is enabled and teal only once some signal has been stored in
                // TradingBotConfig; otherwise it is greyed and ignores taps.
                if(TradingBotConfig.instance.signal != null) {
                    holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.authentication_teal_color))
                    holder.button.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.button.isEnabled = true
                }else {
                    holder.button.setBackgroundColor(ContextCompat.getColor(context, R.color.disabled_teal_button_background_color))
                    holder.button.setTextColor(ContextCompat.getColor(context, R.color.teal_button_disabled_text_color))
                    holder.button.isEnabled = false
                }
                holder.button.setOnClickListener {
                    onNextClick?.invoke()
                }
            }

        }
    }

    /**
     * Turns a loaded logo into a circle: it crops the centre square, then paints that square
     * through a shader inside a circle on a new bitmap of the same size.
     */
    inner class CircleTransformation : Transformation {
        override fun transform(source: Bitmap): Bitmap? {
            // For a 200x120 image, size is 120, xOffset 40 and yOffset 0, so the crop takes the
            // middle 120x120.
            val size = Math.min(source.width, source.height)
            val xOffset = (source.width - size) / 2
            val yOffset = (source.height - size) / 2
            val squaredBitmap =
                Bitmap.createBitmap(source, xOffset, yOffset, size, size)
            // Picasso expects the source to be recycled when a different bitmap is returned;
            // createBitmap may hand back the source itself when the crop covers it whole, and that
            // one must not be recycled here.
            if (squaredBitmap != source) {
                source.recycle()
            }
            // With no config on the crop, no output bitmap is created and the method returns
            // null.
            val bitmap = squaredBitmap.config?.let { Bitmap.createBitmap(size, size, it) }
            val canvas = bitmap?.let { Canvas(it) }
            val paint = Paint()
            // CLAMP keeps the shader from tiling, and anti-aliasing smooths the circle's edge.
            paint.shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.isAntiAlias = true
            // The circle is centred in the square and touches all four sides; for size 120, r is
            // 60 at (60, 60).
            val r = size / 2f
            canvas?.drawCircle(r, r, r, paint)
            // The crop is no longer needed once drawn, since the circle lives in the separate
            // output bitmap.
            squaredBitmap.recycle()
            return bitmap
        }

        /**
         * Picasso uses this key to tell cached transformed images apart from untransformed ones.
         */
        override fun key(): String {
            return "circle"
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Any view type not matched below falls back to a heading cell.
        return when (viewType) {
            CellType.TITLE_CELL.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_title_cell_single_row, parent, false)
                TitleViewHolder(view)
            }

            CellType.SIGNAL_CELL.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_follow_signals_cell_single_row, parent, false)
                SignalViewHolder(view)
            }

            CellType.BUTTON_CELL.value -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.regular_button_cell_single_row, parent, false)
                ButtonViewHolder(view)
            }

            else -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.onboarding_title_cell_single_row, parent, false)
                TitleViewHolder(view)
            }
        }
    }

    /**
     * Swaps in the new list and redraws every row. selectedPosition is kept as is, so it points at
     * the same adapter position in the new list.
     */
    fun submitSignals(signals: List<V2Signal>) {
        this.signals = signals
        notifyDataSetChanged()
    }

    /**
     * Caches the heading row's image and two texts, which onBindViewHolder fills from fixed
     * resources.
     */
    inner class TitleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleImage: ImageView = view.findViewById(R.id.onboardingTitleCellImageView)
        val titleText: TextView = view.findViewById(R.id.onboardingTitleCellTitleText)
        val descriptionText: TextView = view.findViewById(R.id.onboardingTitleCellDescriptionText)
    }

    /**
     * Caches every view of a signal card, including both the main card and the description panel
     * that replaces it.
     */
    inner class SignalViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val mainCard: MaterialCardView =
            view.findViewById(R.id.onboardingFollowSignalsCellMainCardView)
        val signallerImage: ImageView =
            view.findViewById(R.id.onboardingFollowSignalsCellSignallerImageView)
        val signallerName: TextView =
            view.findViewById(R.id.onboardingFollowSignalsCellSignallerNameText)
        val subCountText: TextView =
            view.findViewById(R.id.onboardingFollowSignalsCellSignallerSubCountText)
        val percentageText: TextView =
            view.findViewById(R.id.onboardingFollowSignalsCellPercentageText)
        val riskImage: ImageView =
            view.findViewById(R.id.onboardingFollowSignalsCellRiskLevelImg)
        val selectButton: MaterialButton =
            view.findViewById(R.id.onboardingFollowSignalsCellSelectButton)
        val learnMoreButton: MaterialButton =
            view.findViewById(R.id.onboardingFollowSignalsCellLearnMoreButton)
        val infoBackground: CardView =
            view.findViewById(R.id.onboardingFollowSignalsCellInformationBackgroundView)
        val infoText: TextView =
            view.findViewById(R.id.onboardingFollowSignalsCellInformationText)
        val closeButton: ImageView =
            view.findViewById(R.id.onboardingFollowSignalsCellInformationCloseButton)

    }

    /**
     * Holds the single next button whose enabled state follows TradingBotConfig.instance.signal.
     */
    inner class ButtonViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val button: MaterialButton = view.findViewById(R.id.regularButton)
    }

}

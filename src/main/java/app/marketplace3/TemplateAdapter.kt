/*
 * Shows at most three MarketItem entries as template rows with a name, the logo as loaded and as a
 * circle, a vote count and a five-star rating bar. Binding attaches openTemplateDetail to each
 * row, which logs an analytics event and opens TemplateDetailActivity with the item id. Also
 * provides CircleTransformation, the Picasso transformation that the signal and strategy adapters
 * use for their corner images.
 */
package app.marketplace3

import app.analytics.AnalyticsTracker
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.main_tab.marketplace.template_detail.TemplateDetailActivity
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation
import unnamed.MarketItem

class TemplateAdapter(val items: List<MarketItem>, val context: Context) :
    RecyclerView.Adapter<TemplateAdapter.TemplateViewHolder>() {
    class TemplateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = itemView.findViewById(R.id.templateTitleTextView)
        val rateCount: TextView = itemView.findViewById(R.id.templateRateCount)
        val priceText: TextView = itemView.findViewById(R.id.templatePriceTextView)
        val signalImage: ImageView = itemView.findViewById(R.id.signalImage)
        val cornerImage: ImageView = itemView.findViewById(R.id.topStrategySecondItemImage)
        val ratingBar: RatingBar = itemView.findViewById(R.id.tempDetailRatingBarSingleRow)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TemplateViewHolder {
        val view =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_best_rated_template_single_row, parent, false)
        // Replaced in onBindViewHolder by an item-specific listener; until then a tap opens the
        // detail screen with no id.
        view.setOnClickListener { view1 -> openTemplateDetailFromParent(parent, view1) }
        return TemplateViewHolder(view)
    }

    /**
     * Only the first three items get rows; an empty list yields 0.
     */
    override fun getItemCount(): Int {
        val templates = items.take(3)
        return templates.size
    }

    @SuppressLint("SetTextI18n")
    override fun onBindViewHolder(holder: TemplateViewHolder, position: Int) {
        val item = items[position]
        val context = this.context
        holder.title.text = item.name
        Picasso.get()
            .load(item.logo)
            .into(holder.signalImage)
        Picasso.get()
            .load(item.logo)
            .transform(CircleTransformation())
            .into(holder.cornerImage)
        val totalVotes = item.totalVotes
        // Zero votes shows "0" with an empty bar; a null or non-zero count takes the else branch
        // and sets up five whole-star steps.
        if (totalVotes != null && totalVotes.toInt() == 0) {
            holder.ratingBar.rating = 0.0f
            holder.rateCount.text = "0"
        } else {
            holder.rateCount.text = "(" + (item.totalVotes ?: 0) + ")"
            holder.ratingBar.numStars = 5
            holder.ratingBar.stepSize = 1.0f
            // Example: rating "3.0" with 7 votes shows "(7)" and three stars; a rating that does
            // not parse as a float throws here.
            holder.ratingBar.rating = (item.rating ?: "0.0").toFloat()
        }
        holder.itemView.setOnClickListener { view -> openTemplateDetail(item, context, view) }
    }

    // Crops the source to a centred square and draws it as a circle.
    class CircleTransformation : Transformation {
        /**
         * Example: a 200x100 source gives size 100, a crop starting at (50, 0), and a circle of
         * radius 50 centred at (50, 50) on a new 100x100 bitmap.
         */
        override fun transform(source: Bitmap): Bitmap? {
            val size = Math.min(source.width, source.height)
            val logo = Bitmap.createBitmap(
                source,
                (source.width - size) / 2,
                (source.height - size) / 2,
                size,
                size
            )
            val config = source.config
            // createBitmap can return the source itself when the crop covers the whole bitmap, so
            // recycling is skipped then; Picasso expects the source to be recycled when a
            // different bitmap is returned.
            if (logo != source) {
                source.recycle()
            }
            // With a null config no output bitmap or canvas is made, drawing is skipped and null
            // is returned.
            val bitmap = if (config != null) Bitmap.createBitmap(size, size, config) else null
            val canvas = if (bitmap != null) Canvas(bitmap) else null
            val paint = Paint()
            val shader = BitmapShader(logo, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.shader = shader
            paint.isAntiAlias = true
            val r = size / 2f
            canvas?.drawCircle(r, r, r, paint)
            // When logo is the source itself, this is the point where the source gets recycled.
            logo.recycle()
            return bitmap
        }

        /**
         * Picasso adds this key to the request's cache key, so circular and plain loads of the
         * same logo are cached apart.
         */
        override fun key(): String {
            return "circle"
        }
    }

    companion object {
        fun openTemplateDetail(
            marketItem: MarketItem,
            context: Context,
            view: View
        ) {
            val analyticsTracker: AnalyticsTracker = AnalyticsTracker.getInstance()
            val params = mapOf(
                "TemplateId" to (marketItem.id ?: ""),
                "TemplateName" to (marketItem.name ?: ""),
            )
            // Logs the id and name, with empty strings for nulls, under the event
            // "subscription_from_list_selected".
            analyticsTracker.logEvent("subscription_from_list_selected", params)
            val intent = Intent(context, TemplateDetailActivity::class.java)
            // The raw id goes in under "templateID"; REORDER_TO_FRONT then brings an existing
            // TemplateDetailActivity forward.
            intent.putExtra("templateID", marketItem.id)
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            context.startActivity(intent)
        }

        fun openTemplateDetailFromParent(parent: ViewGroup, view: View) {
            // Opens the detail screen with no extras.
            val newIntent = Intent(parent.context, TemplateDetailActivity::class.java)
            parent.context.startActivity(newIntent)
        }
    }
}

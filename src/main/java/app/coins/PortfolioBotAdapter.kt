/*
 * Backs a RecyclerView list whose first row is a fixed title cell and whose other rows each show
 * one MarketPortfolioBot, so adapter position p shows bots[p - 1]. The whole list is swapped
 * through updateBots, which rebinds every row. Binding a bot row fills its text, loads coin,
 * exchange and logo images with Picasso (the logo cut to a circle by CircleTransformation), draws
 * a line chart in bindPerformanceChart and sets click handlers. Pressing a row's select button
 * stores that bot in the shared TradingBotConfig instance, then calls selectionListener.
 */
package app.coins

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest

import com.mellavel.R
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.squareup.picasso.Picasso
import com.squareup.picasso.Transformation

import pelmelix.android.sdk.SharedModels.Marketplace.Models.MarketPortfolioBot

import app.botconfig.TradingBotConfig
import app.coinlist.CoinListLauncher
import app.celltype.CellType

import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class PortfolioBotAdapter(
    val context: Context
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    
    /**
     * Bots in display order, offset by one against adapter positions because row 0 is the title;
     * assign through updateBots so the rows are redrawn.
     */
    var bots : List<MarketPortfolioBot> = listOf()
    /**
     * Starts at RecyclerView.NO_POSITION, the RecyclerView value for no position.
     */
    var selectedPosition : Int = RecyclerView.NO_POSITION
    /**
     * Called with the bot whose select button was pressed, after TradingBotConfig already holds
     * it; when null, a press only updates the config.
     */
    var selectionListener : ((MarketPortfolioBot) -> Unit)? = null
    
    private fun loadCoinIcon(
        coinSymbol : String,
        imageView : ImageView
    ) {
        // Locale.ROOT keeps the file name independent of the device language; callers pass
        // lower-cased symbols, so "btc" becomes "BTC" here.
        val upperCoinSymbol = coinSymbol.uppercase(Locale.ROOT)
        val url = "https://cdn.pelmelix.com/images/exchange/currencies/$upperCoinSymbol.png"
        
        // Picasso's into replaces any earlier request for the same ImageView, which keeps a reused
        // row from showing a slower image meant for another bot.
        Picasso.get().load(url).into(imageView)
    }
    
    fun loadExchangeLogo(
        exchangeName : String,
        imageView : ImageView
    ) {
        // The name is used as given; onBindViewHolder passes it lower-cased, so a missing exchange
        // puts "n/a" into the file name.
        val logoUrl = "https://cdn.pelmelix.com/images/exchange/${exchangeName}_mobile_logo.png"
        
        Picasso.get().load(logoUrl).into(imageView)
    }
    
    /**
     * Builds a new Coil ImageLoader on each call, using the shared OkHttp client plus an SVG
     * decoder, then queues an asynchronous request that fades in over 500 ms and shows the error
     * drawable if loading fails.
     */
    fun ImageView.loadSvgInto(url : String) {
        val imageLoader = ImageLoader.Builder(context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }.build()
        
        val requestBuilder = ImageRequest.Builder(context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(url)
            .target(this)
            .build()
        
        imageLoader.enqueue(requestBuilder)
    }
    
    /**
     * Picasso transformation that crops a bitmap to its centered square and masks it to a circle;
     * key() is a constant, so Picasso's cache treats every use as the same transformation.
     */
    class CircleTransformation : Transformation {
        override fun key() : String = "circle"
        
        override fun transform(source : Bitmap) : Bitmap? {
            // Side of the largest centered square; the offsets split the extra width or height
            // evenly between both edges.
            val size = minOf(source.width, source.height)
            val x = (source.width - size) / 2
            val y = (source.height - size) / 2
            
            val squared = Bitmap.createBitmap(
                source, x, y, size, size
            )
            
            // createBitmap can hand back the source itself when the crop covers the whole bitmap,
            // so the source is recycled only when a new bitmap was made, since Picasso expects
            // transform to recycle an input it does not return.
            if (squared != source) {
                source.recycle()
            }
            
            // The circle is drawn on a new size-by-size canvas through a shader over the square
            // crop. For a 300x200 source, size is 200, the crop starts at x = 50, y = 0, and the
            // radius is 100. Returns null when the crop has no config.
            val bitmap = squared.config?.let { Bitmap.createBitmap(size, size, it) }
            val canvas = bitmap?.let { Canvas(it) }
            
            val paint = Paint()
            paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            paint.isAntiAlias = true
            
            val radius = size / 2f
            canvas?.drawCircle(radius, radius, radius, paint)
            
            // Safe to recycle here because drawCircle has already read the pixels through the
            // shader; if squared is the source, this also releases the source.
            squared.recycle()
            
            return bitmap
        }
    }
    
    /**
     * Holds the title row views, found once per inflation so rebinding does not search the view
     * tree again.
     */
    inner class TitleViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        val image : ImageView = view.findViewById(R.id.onboardingTitleCellImageView)
        val titleText : TextView = view.findViewById(R.id.onboardingTitleCellTitleText)
        val descriptionText : TextView = view.findViewById(R.id.onboardingTitleCellDescriptionText)
    }
    
    /**
     * Caches every view a bot row binds; the ids come from
     * onboarding_portfolio_bot_cell_single_row, and a missing id would throw when a null is stored
     * in these non-null properties.
     */
    inner class BotViewHolder(view : View) : RecyclerView.ViewHolder(view) {
        val mainCard : MaterialCardView = view.findViewById(R.id.portfolioBotMainCardView)
        val mainBackground : ConstraintLayout = view.findViewById(R.id.portfolioBotMainBackground)
        
        val cellImage : ImageView = view.findViewById(R.id.portfolioBotMainCellImage)
        
        val botName : TextView = view.findViewById(R.id.portfolioBotMainCellBotName)
        val performanceChart : LineChart =
            view.findViewById(R.id.portfolioBotMainCellPerformanceChart)
        
        val ratingText : TextView = view.findViewById(R.id.portfolioBotMainCellRatingText)
        val subscriberCountText : TextView =
            view.findViewById(R.id.portfolioBotMainCellSubscriberCountText)
        
        val exchangeText : TextView = view.findViewById(R.id.portfolioBotMainCellExchangeText)
        val exchangeIcon : ImageView = view.findViewById(R.id.portfolioBotMainCellExchangeIcon)
        
        val quoteCurrencyText : TextView =
            view.findViewById(R.id.portfolioBotMainCellQuoteCurrencyText)
        val quoteCurrencyIcon : ImageView =
            view.findViewById(R.id.portfolioBotMainCellQuoteCurrencyIcon)
        
        val profitDisplay : CardView = view.findViewById(R.id.portfolioBotMainCellProfitDisplay)
        val profitDisplayText : TextView =
            view.findViewById(R.id.portfolioBotMainCellProfitDisplayText)
        
        val firstCoinIcon : ImageView = view.findViewById(R.id.portfolioBotMainCellFirstCoinIcon)
        val secondCoinIcon : ImageView = view.findViewById(R.id.portfolioBotMainCellSecondCoinIcon)
        val thirdCoinIcon : ImageView = view.findViewById(R.id.portfolioBotMainCellThirdCoinIcon)
        val fourthCoinIcon : ImageView = view.findViewById(R.id.portfolioBotMainCellFourthCoinIcon)
        
        val remainingCoinsIndicator : CardView =
            view.findViewById(R.id.portfolioBotMainCellRemainingCoinsIndicator)
        val remainingCoinsText : TextView =
            view.findViewById(R.id.portfolioBotMainCellRemainingCoinsText)
        
        val descriptionText : TextView = view.findViewById(R.id.portfolioBotMainCellDescriptionText)
        
        val selectButton : MaterialButton = view.findViewById(R.id.portfolioBotMainCellSelectButton)
        
        val informationBackground : CardView =
            view.findViewById(R.id.portfolioBotMainCellInformationBackgroundView)
        val informationText : TextView = view.findViewById(R.id.portfolioBotMainCellInformationText)
        val informationCloseButton : ImageView =
            view.findViewById(R.id.portfolioBotMainCellInformationCloseButton)
        
        val allowedCoinsContainer : FrameLayout =
            view.findViewById(R.id.portfolioBotMainCellAllowedCoinsContainer)
    }
    
    fun updateBots(newBots : List<MarketPortfolioBot>) {
        // Keeps the given list reference without copying and redraws every row, the title
        // included, with no item animations.
        this.bots = newBots
        notifyDataSetChanged()
    }
    
    override fun getItemCount() : Int {
        // One extra row for the title, so an empty bot list still yields a count of 1 and shows
        // the title.
        return 1 + bots.size
    }
    
    /**
     * Only position 0 is the title; with 3 bots, positions 1 to 3 are bot rows.
     */
    override fun getItemViewType(position : Int) = when (position) {
        0 -> CellType.TITLE_CELL.viewType()
        else -> CellType.PORTFOLIO_BOT_CELL.viewType()
    }
    
    override fun onCreateViewHolder(
        parent : ViewGroup,
        viewType : Int
    ) : RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder
        
        // Unknown view types fall back to a title row instead of throwing.
        when (viewType) {
            CellType.TITLE_CELL.viewType() -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.onboarding_title_cell_single_row, parent, false
                )
                viewHolder = TitleViewHolder(view)
            }
            
            CellType.PORTFOLIO_BOT_CELL.viewType() -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.onboarding_portfolio_bot_cell_single_row, parent, false
                )
                viewHolder = BotViewHolder(view)
            }
            
            else -> {
                val view = LayoutInflater.from(parent.context).inflate(
                    R.layout.onboarding_title_cell_single_row, parent, false
                )
                viewHolder = TitleViewHolder(view)
            }
        }
        
        return viewHolder
    }
    
    override fun onBindViewHolder(
        holder : RecyclerView.ViewHolder,
        position : Int
    ) {
        // The title row shows only fixed resources, so its position is ignored.
        if (holder is TitleViewHolder) {
            holder.titleText.text = context.getString(R.string.select_portfolio_bot)
            holder.descriptionText.text = context.getString(R.string.portfolio_bot_selection_desc)
            holder.image.setImageResource(R.drawable.onboarding_portfolio_icon)
        } else if (holder is BotViewHolder && bots.isNotEmpty() && position - 1 < bots.size) {
            val bot = bots[position - 1]
            
            holder.botName.text = bot.name ?: ""
            
            // Rating and sales are strings shown as given, with "0.0" and "0" when null.
            holder.ratingText.text = bot.rating ?: "0.0"
            holder.subscriberCountText.text = bot.sales ?: "0"
            
            bot.profit?.let { profit ->
                try {
                    val profitValue = profit.toDouble()
                    val cardColor = if (profitValue >= 0) {
                        ContextCompat.getColor(context, R.color.positive_color)
                    } else {
                        ContextCompat.getColor(context, R.color.negative_color)
                    }
                    
                    val profitText = if (profitValue >= 0) "+$profit%" else "$profit%"
                    holder.profitDisplay.setCardBackgroundColor(cardColor)
                    holder.profitDisplayText.text = profitText
                    holder.profitDisplayText.setTextColor(ContextCompat.getColor(context, R.color.white))
                    holder.profitDisplay.visibility = View.VISIBLE
                } catch (e : Exception) {
                    holder.profitDisplay.visibility = View.GONE
                }
            } ?: run {
                holder.profitDisplay.visibility = View.GONE
            }
            
            // Listeners are cleared first because a reused holder may still carry handlers from a
            // bot that had coins; without this a bot with no coins would open the previous bot's
            // list.
            holder.allowedCoinsContainer.setOnClickListener(null)
            holder.firstCoinIcon.setOnClickListener(null)
            holder.secondCoinIcon.setOnClickListener(null)
            holder.thirdCoinIcon.setOnClickListener(null)
            holder.fourthCoinIcon.setOnClickListener(null)
            holder.remainingCoinsIndicator.setOnClickListener(null)
            // The first four coins fill the four icons and the indicator shows the overflow, so 7
            // coins give four icons and "+3", while 2 coins show two icons and hide the rest.
            // INVISIBLE rather than GONE keeps each slot's space so the row does not shift.
            bot.allowedCoins?.let { coins ->
                if (coins.isNotEmpty()) {
                    if (coins.size > 0) {
                        loadCoinIcon(
                            coins[0].lowercase(Locale.ROOT),
                            holder.firstCoinIcon
                        )
                        holder.firstCoinIcon.visibility = View.VISIBLE
                    } else {
                        holder.firstCoinIcon.visibility = View.INVISIBLE
                    }
                    
                    if (coins.size > 1) {
                        loadCoinIcon(
                            coins[1].lowercase(Locale.ROOT),
                            holder.secondCoinIcon
                        )
                        holder.secondCoinIcon.visibility = View.VISIBLE
                    } else {
                        holder.secondCoinIcon.visibility = View.INVISIBLE
                    }
                    
                    if (coins.size > 2) {
                        loadCoinIcon(
                            coins[2].lowercase(Locale.ROOT),
                            holder.thirdCoinIcon
                        )
                        holder.thirdCoinIcon.visibility = View.VISIBLE
                    } else {
                        holder.thirdCoinIcon.visibility = View.INVISIBLE
                    }
                    
                    if (coins.size > 3) {
                        loadCoinIcon(
                            coins[3].lowercase(Locale.ROOT),
                            holder.fourthCoinIcon
                        )
                        holder.fourthCoinIcon.visibility = View.VISIBLE
                    } else {
                        holder.fourthCoinIcon.visibility = View.INVISIBLE
                    }
                    
                    if (coins.size > 4) {
                        holder.remainingCoinsText.text = "+${coins.size - 4}"
                        holder.remainingCoinsIndicator.visibility = View.VISIBLE
                    } else {
                        holder.remainingCoinsIndicator.visibility = View.INVISIBLE
                    }
                    
                    // Apply CoinListLauncher on click to the whole coin container
                    holder.allowedCoinsContainer.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                    // Individual coin icons should also open the CoinListLauncher
                    holder.firstCoinIcon.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                    holder.secondCoinIcon.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                    holder.thirdCoinIcon.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                    holder.fourthCoinIcon.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                    // Remaining coins indicator should also open the CoinListLauncher
                    holder.remainingCoinsIndicator.setOnClickListener {
                        CoinListLauncher.open(context, coins)
                    }
                } else {
                    // An empty list hides every icon and the indicator, the same as a null list
                    // below.
                    holder.firstCoinIcon.visibility = View.INVISIBLE
                    holder.secondCoinIcon.visibility = View.INVISIBLE
                    holder.thirdCoinIcon.visibility = View.INVISIBLE
                    holder.fourthCoinIcon.visibility = View.INVISIBLE
                    holder.remainingCoinsIndicator.visibility = View.INVISIBLE
                }
            } ?: run {
                holder.firstCoinIcon.visibility = View.INVISIBLE
                holder.secondCoinIcon.visibility = View.INVISIBLE
                holder.thirdCoinIcon.visibility = View.INVISIBLE
                holder.fourthCoinIcon.visibility = View.INVISIBLE
                holder.remainingCoinsIndicator.visibility = View.INVISIBLE
            }
            
            // A missing exchange shows "N/A"; only the first character is title-cased, so "abc"
            // displays "Abc", while the logo lookup uses the lower-cased name.
            val exchangeName = bot.exchange ?: "N/A"
            holder.exchangeText.text =
                exchangeName.replaceFirstChar { it.titlecase() }
            loadExchangeLogo(
                exchangeName.lowercase(Locale.ROOT),
                holder.exchangeIcon
            )
            
            // Defaults to USDT when null; shown upper-cased, then passed lower-cased to
            // loadCoinIcon, which upper-cases it again for the file name.
            val quoteCurrency = bot.quoteCurrency?.uppercase(Locale.ROOT) ?: "USDT"
            holder.quoteCurrencyText.text = quoteCurrency
            loadCoinIcon(
                quoteCurrency.lowercase(Locale.ROOT),
                holder.quoteCurrencyIcon
            )
            
            holder.descriptionText.text = bot.description ?: ""
            
            // Runs on every bind and sets the chart's visibility itself, so a reused holder gets
            // either this bot's data or a hidden chart.
            bindPerformanceChart(bot, holder.performanceChart)

            // The information panel repeats the description; its close button below switches back
            // to the main background.
            holder.informationText.text = bot.description ?: ""

            // Null and empty logos both take the else branch, which cancels any pending load first
            // so a late image from an earlier bot cannot land in this reused view, then clears the
            // image.
            if (bot.logo.isNullOrEmpty().not()) {
                Picasso.get().load(bot.logo).transform(CircleTransformation())
                    .into(holder.cellImage)
            } else {
                Picasso.get().cancelRequest(holder.cellImage)
                holder.cellImage.setImageDrawable(null)
            }
            
            // Stroke colours and the button label are reset on every bind and are the same for
            // every bot.
            holder.mainCard.setStrokeColor(
                ContextCompat.getColor(
                    context,
                    R.color.connect_exchange_cell_background
                )
            )
            holder.selectButton.strokeColor = ColorStateList.valueOf(
                context.getColor(R.color.background_line_with_opacity_color)
            )
            holder.selectButton.text = context.getString(R.string.create_hopper)
            holder.informationCloseButton.setOnClickListener {
                holder.mainBackground.visibility = View.VISIBLE
                holder.informationBackground.visibility = View.GONE
            }
            
            // The bot is written to the TradingBotConfig singleton before the listener runs, so
            // code the listener triggers can read it from there.
            holder.selectButton.setOnClickListener {
                TradingBotConfig.getInstance().portfolioBot = bot
                selectionListener?.invoke(bot)
            }
        }
    }

    /**
     * Each chart point is a list of strings, element 0 a timestamp in seconds and element 1 the y
     * value; points with fewer than two elements are skipped but keep their index as x, so x
     * values can have gaps. The chart is hidden when there is no data or no point yields an entry.
     */
    private fun bindPerformanceChart(
        bot: MarketPortfolioBot,
        chart: LineChart
    ) {
        val chartData = bot.chart
        if (chartData.isNullOrEmpty()) {
            chart.visibility = View.GONE
            return
        }

        val entries = ArrayList<Entry>()
        val labels = ArrayList<String>()
        // Month abbreviations follow the device locale, so labels change with the user's language.
        val monthFormat = SimpleDateFormat("MMM", Locale.getDefault())

        chartData.forEachIndexed { index, point ->
            if (point.size >= 2) {
                // Seconds are multiplied by 1000 because Date takes milliseconds; toFloat throws
                // on a non-numeric value, and the catch drops that point.
                try {
                    // Points without a parsable timestamp get an empty label
                    val label = point[0].toLongOrNull()?.let { monthFormat.format(Date(it * 1000)) } ?: ""
                    labels.add(label)

                    val yValue = point[1].toFloat()
                    entries.add(Entry(index.toFloat(), yValue))
                } catch (_: Exception) {
                }
            }
        }

        // Hidden when every point was too short or failed to parse, as well as when the list was
        // empty.
        if (entries.isEmpty()) {
            chart.visibility = View.GONE
            return
        }

        chart.visibility = View.VISIBLE

        val dataSet = LineDataSet(entries, "Performance")
        val profitValue = try {
            bot.profit?.toDoubleOrNull() ?: 0.0
        } catch (_: NumberFormatException) {
            0.0
        }

        val lineColor = when {
            profitValue > 0 -> ContextCompat.getColor(context, R.color.positive_color)
            profitValue < 0 -> ContextCompat.getColor(context, R.color.negative_color)
            else -> ContextCompat.getColor(context, R.color.authentication_teal_color)
        }

        dataSet.color = lineColor
        dataSet.setDrawCircles(false)
        dataSet.lineWidth = 2f
        dataSet.mode = LineDataSet.Mode.CUBIC_BEZIER
        dataSet.setDrawFilled(true)
        dataSet.fillColor = lineColor
        // fillAlpha is on a 0 to 255 scale, so 50 gives about 20 percent opacity under the line.
        dataSet.fillAlpha = 50
        dataSet.setDrawValues(false)

        chart.description.isEnabled = false
        chart.legend.isEnabled = false
        // The chart only displays data; touch, drag and zoom are all switched off so touches on
        // the row do not move or scale it.
        chart.setTouchEnabled(false)
        chart.isDragEnabled = false
        chart.setScaleEnabled(false)
        chart.setPinchZoom(false)
        chart.setDrawGridBackground(false)
        chart.setNoDataText("No performance data available")
        chart.setExtraOffsets(8f, 16f, 8f, 8f)

        val xAxis = chart.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM
        xAxis.setDrawGridLines(false)
        xAxis.setDrawAxisLine(false)
        xAxis.textColor = Color.WHITE
        xAxis.granularity = 1f
        // IndexAxisValueFormatter looks up a label by x value, which here is the point's index in
        // the chart data.
        xAxis.valueFormatter = IndexAxisValueFormatter(labels)
        // At most five axis labels; with three labels only three.
        xAxis.labelCount = minOf(5, labels.size)

        val yAxisLeft = chart.axisLeft
        yAxisLeft.setDrawGridLines(true)
        yAxisLeft.gridColor = ContextCompat.getColor(chart.context, R.color.background_line_with_opacity_color)
        yAxisLeft.gridLineWidth = 0.7f
        yAxisLeft.setDrawAxisLine(false)
        yAxisLeft.textColor = Color.WHITE
        yAxisLeft.setDrawLabels(true)
        chart.axisRight.isEnabled = false

        val lineData = LineData(dataSet)
        chart.data = lineData
        // A one-second animation on both axes runs each time a row binds, and invalidate redraws
        // with the new data.
        chart.animateXY(1000, 1000)
        chart.invalidate()
    }
}

/*
 * Builds a template detail screen as a RecyclerView with several row kinds: cellTypes gives the
 * row count and each row's view type, and onCreateViewHolder maps that type to a layout and holder
 * class. onBindViewHolder fills each holder from the one shared template, which may be null, so
 * each read falls back to null or an empty string. List cells choose their label and value by
 * adapter position, so cellTypes must put list cells at positions 3 to 6 for them to get text. The
 * selected-coins row hosts a nested horizontal list run by SelectedCurrencyAdapter.
 */
package templatedetail

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R
import com.squareup.picasso.Picasso

import app.subscriptiondata.DetailItem as StringHolder
import cells.CellViewType

import unnamed.BasicTemplate

class TemplateDetailAdapter(val context: Context, val template: BasicTemplate?, val cellTypes: ArrayList<CellViewType>): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun getItemCount(): Int {
        return cellTypes.count()
    }

    /**
     * The returned int is what onCreateViewHolder receives and compares against each CellViewType
     * constant to choose a layout.
     */
    override fun getItemViewType(position: Int): Int {
        return cellTypes[position].viewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder is ImageHolder){
            if(template?.image != null){
                var link = template?.image ?: ""

                // Relative image names are resolved against the CDN
                if(!link.contains("https")) {
                    // The check looks for "https" anywhere in the string: "grid.png" becomes
                    // .../images/templates/grid.png, while a full https URL passes through
                    // unchanged.
                    link = "https://cdn.tradebot.example/images/templates/$link"
                }
                // Picasso fetches the image asynchronously and sets it on the ImageView when it
                // arrives; with no template image, no load is started.
                Picasso.get().load(link).into(holder.imageView)
            }
        } else if(holder is TitleCellHolder) {
            holder.titleText.text = template?.name
            holder.valueText.text = template?.name
        } else if(holder is ListTitleHolder) {
            holder.titleText.text = context.getString(R.string.template_details)
        } else if(holder is ListCellHolder){
           // List cells are identified by their fixed position in the detail list
           when(position){
               3 -> {
                   holder.titleText.text = context.getString(R.string.stop_loss)
                   // Stop loss is a string flag: only "1" shows Enabled, while any other value, a
                   // missing config or a null template shows Disabled.
                   var stopLoss = template?.config?.stop_loss ?: ""
                   if(stopLoss == "1") {
                       holder.valueText.text = context.getString(R.string.enabled)
                   } else {
                       holder.valueText.text = context.getString(R.string.disabled)
                   }
               }
               4 -> {
                   holder.titleText.text = context.getString(R.string.percentage_profit)
                   // The percentage string is shown as stored, with no formatting or percent sign
                   // added.
                   holder.valueText.text = template?.config?.set_percentage ?: ""
               }
               5 -> {
                   holder.titleText.text = context.getString(R.string.exchange)
                   holder.valueText.text = template?.config?.exchange ?: ""
               }
               6 -> {
                   holder.titleText.text = context.getString(R.string.quote_currency)
                   // Unlike the other list values, this one is read from the template itself
                   // rather than from its config.
                   holder.valueText.text = template?.baseCurrency ?: ""
               }
           }

        } else if(holder is CoinRecyclerHolder) {
            // A fresh list is built on each bind, with one StringHolder per allowed coin in order;
            // a null coin list leaves it empty.
            val currencyList = ArrayList<StringHolder>()

            val coins = template?.config?.allowed_coins

            if(coins != null){
                for(coin in coins){
                    currencyList.add(StringHolder(coin))
                }
            }
            val recyclerView = holder.recycler

            setupRecycler(recyclerView, currencyList)

        }
    }

    /**
     * Sets a horizontal, non-reversed LinearLayoutManager and a new SelectedCurrencyAdapter over
     * currencyList; both replace whatever the nested RecyclerView had, so a recycled holder shows
     * only the latest coins.
     */
    fun setupRecycler(recyclerView: RecyclerView, currencyList: ArrayList<StringHolder>){
        val adapter = SelectedCurrencyAdapter(context, currencyList)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(context, androidx.recyclerview.widget.LinearLayoutManager.HORIZONTAL, false)
        recyclerView.adapter = adapter
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every branch inflates with attachToRoot false so the parent's layout params apply while
        // RecyclerView attaches the view itself.
        if(viewType == CellViewType.VIEW_TYPE_IMAGE.viewType){
            val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.create_hopper_template_detail_image_cell_single_row, parent, false)
            return ImageHolder(itemView)
        } else if(viewType == CellViewType.VIEW_TYPE_TITLE.viewType){
            val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.create_hopper_template_detail_title_cell_single_row, parent, false)
            return TitleCellHolder(itemView)
        } else if(viewType == CellViewType.VIEW_TYPE_LIST_TITLE.viewType){
            val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.positions_edit_hopper_title_cell_single_row, parent, false)
            return ListTitleHolder(itemView)
        } else if(viewType == CellViewType.VIEW_TYPE_LIST_CELL.viewType){
            val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.create_hopper_template_detail_list_cell_single_row, parent, false)
            return ListCellHolder(itemView)
        } else if(viewType == CellViewType.VIEW_TYPE_SELECTED_COINS.viewType){
          val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.create_hopper_template_detail_coin_recycler_cell_single_row, parent, false)
            return CoinRecyclerHolder(itemView)
        } else {
            // An unknown view type falls back to the list-cell layout wrapped in an ImageHolder,
            // so onBindViewHolder handles it through the image branch.
            val inflater = android.view.LayoutInflater.from(context)
            val itemView = inflater.inflate(R.layout.create_hopper_template_detail_list_cell_single_row, parent, false)
            return ImageHolder(itemView)
        }

    }

    /**
     * Each holder runs findViewById once at creation, so binding only sets content on the cached
     * views.
     */
    class CoinRecyclerHolder(view: View): RecyclerView.ViewHolder(view) {
       val recycler = view.findViewById<RecyclerView>(R.id.createHopperTemplateDetailCoinRecyclerView)
    }

    class TitleCellHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(R.id.createHopperTemplateDetailCellTitleText)
        val valueText = view.findViewById<TextView>(R.id.createHopperTemplateDetailCellValueText)
    }

    class ListCellHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(R.id.createHopperTemplateDetailListCellTitleText)
        val valueText = view.findViewById<TextView>(R.id.createHopperTemplateDetailListCellValueText)
    }

    class ListTitleHolder(view: View): RecyclerView.ViewHolder(view) {
        val titleText = view.findViewById<TextView>(R.id.prideNexCellTitleText)
    }

    class ImageHolder(view: View): RecyclerView.ViewHolder(view) {
        val imageView = view.findViewById<ImageView>(R.id.createHopperTempDetailImage)
    }
}

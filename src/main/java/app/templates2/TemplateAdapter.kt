/*
 * Binds a mixed list into one shared row layout. BasicTemplate rows load an image from a CDN path,
 * and a tap opens the detail screen after storing the template in TemplateHolder. Template rows
 * load their logo URL directly, have no tap action, and log an analytics event whenever they are
 * bound. Items of any other type leave the row as it was last bound.
 */
package app.templates2

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.analytics.AnalyticsTracker
import app.template.TemplateHolder
import com.mellavel.R
import com.mellavel.screens.create_hopper.choose_template.CreateHopperChooseTemplateActivity
import com.mellavel.screens.create_hopper.template_detail.CreateHopperTemplateDetailActivity
import com.squareup.picasso.Picasso
import unnamed.BasicTemplate
import unnamed.Template
import java.util.Locale

/**
 * The tap handler casts context to CreateHopperChooseTemplateActivity, so the adapter must be
 * built with that activity as its context.
 */
class TemplateAdapter(val context: Context, var items: List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * The whole list is replaced and every row is redrawn, with no per-item diffing.
     */
    fun updateItems(updatedItems: List<Any>) {
        items = updatedItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        // Every view type uses the same layout. attachToRoot is false because the RecyclerView
        // attaches the row itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.create_hopper_choose_template_single_row, parent, false)
        return TemplateViewHolder(view)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = items[position]

        if (holder is TemplateViewHolder) {
            if (item is BasicTemplate) {
                val template = item

                // Marketplace template
                val logo = template.image
                holder.titleView.text = template.name
                holder.valueView.text = context.getString(R.string.free).uppercase(Locale.getDefault())

                // Only relative image names are loaded, resolved against the CDN
                if (logo != null && !logo.contains("https")) {
                    val imageUrl = "https://cdn.example/images/hoppers/$logo"
                    Picasso.get().load(imageUrl).into(holder.imageView)
                } else {
                    // Cancelling and clearing stop a recycled row from showing an image loaded for
                    // an earlier item.
                    Picasso.get().cancelRequest(holder.imageView)
                    holder.imageView.setImageDrawable(null)
                }

                // Handle click
                holder.itemView.setOnClickListener {
                    AnalyticsTracker.getInstance().logEvent2(
                        "marketplace_template_selected_create_hopper", mapOf(
                            "TemplateId" to (template.id ?: ""),
                            "TemplateName" to (template.name ?: "")
                        )
                    )
                    val intent = Intent(context, CreateHopperTemplateDetailActivity::class.java)
                    TemplateHolder.getInstance().setTemplate(template)
                    // REORDER_TO_FRONT brings an existing detail activity forward instead of
                    // stacking a new one.
                    intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    context.startActivity(intent)
                    (context as CreateHopperChooseTemplateActivity).hideTutorial()
                }
            } else if (item is Template) {
                val template = item

                val logo = template.logo
                holder.titleView.text = template.name
                holder.valueView.text = context.getString(R.string.free).uppercase(Locale.getDefault())

                Picasso.get().load(logo).into(holder.imageView)
                // This clears any BasicTemplate click handler left on a recycled row.
                holder.itemView.setOnClickListener(null)

                // This runs on every bind, so scrolling a row back into view logs the event again.
                AnalyticsTracker.getInstance().logEvent2(
                    "my_template_selected_create_hopper", mapOf(
                        "TemplateId" to (template.templateId ?: ""),
                        "TemplateName" to (template.name ?: "")
                    )
                )
            }
        }
    }

    /**
     * Views are looked up once per holder and reused across binds.
     */
    class TemplateViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val titleView: TextView = view.findViewById(R.id.chooseTemplateCellMainText)
        val valueView: TextView = view.findViewById(R.id.chooseTemplateCellValueText)
        val imageView: ImageView = view.findViewById(R.id.chooseTemplateCellImage)
        val context: Context = view.context
    }
}

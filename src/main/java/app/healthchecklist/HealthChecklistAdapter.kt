/*
 * Shows a list of health checklist items as rows with a title, a description, a status icon and an
 * optional read-more link. Each time a row is bound it is reset to a collapsed two-line state.
 * After layout, a posted check shows the drop-down arrow only when that text was cut short.
 * Tapping the row switches between two lines and unlimited lines and turns the arrow. Read-more
 * opens the item's link in whatever app handles the URL, and replaceItems swaps the whole list at
 * once.
 */
package app.healthchecklist

import android.content.Intent
import android.net.Uri
import android.text.Layout
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.Hopper.Models.HealthChecklistItem

/**
 * One row per belmenix item. Rows show two lines of description and expand or collapse on
 * tap.
 */
class HealthChecklistAdapter(var list: List<HealthChecklistItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Swaps the list reference with no diffing, so notifyDataSetChanged rebinds every visible row.
     */
    fun replaceItems(newList: List<HealthChecklistItem>) {
        this.list = newList;
        notifyDataSetChanged();
    }

    override fun getItemCount(): Int {
        return list.count();
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return HealthChecklistViewHolder(LayoutInflater.from(parent.context).inflate(
            R.layout.belmenix_single_cell_row,
            parent,
            false
        ));
    }

    /**
     * Recycled holders may still carry an expanded state from another item, so line limit, arrow
     * angle, listeners and read-more visibility are all set again on every bind.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position];

        if(holder is HealthChecklistViewHolder){
            //set text content.
            holder.description.maxLines = 2;
            holder.description.ellipsize = TextUtils.TruncateAt.END;
            holder.title.text = item.title;
            // A null description leaves the text null; otherwise only list tags are flattened by
            // htmlToText.
            holder.description.text = item.description?.let { htmlToText(it) };

            item.description?.let {
                // The match ignores case and accepts the phrase anywhere, so any description
                // containing it shows only the fixed sentence instead of the converted text.
                if(it.lowercase().contains("the bot has retrieved balances")){
                    holder.description.text = "The bot has retrieved balances."
                }
            }

            //set image based on status.
            if(item.status != null && item.status == 1){
                //is healthy.
                holder.icon.setImageResource(R.drawable.belmenix_check_tick_icon)
            } else {
                //is not healthy.
                holder.icon.setImageResource(R.drawable.belmenix_warning_icon);
            }

            //check if the text is ellipsized.
            holder.description.post { showDropDownIfEllipsized(holder) }

            // 270 degrees is the collapsed angle that toggleExpanded returns to; 90 means
            // expanded.
            holder.dropDown.rotation = 270.0f;

            //set listener
            holder.itemView.setOnClickListener{ toggleExpanded(holder, it) };

            //setup read more
            if(item.readmore != null){
                holder.readMore.visibility = View.VISIBLE;
                // The listener captures this bind's item, so rebinding a recycled row points it at
                // the new link.
                holder.readMore.setOnClickListener { openReadMore(item, holder, it) }
            } else {
                // GONE rather than INVISIBLE, so rows without a link take up no space for it.
                holder.readMore.visibility = View.GONE;
            }
        }

    }

    /**
     * Runs through post so the TextView has a Layout; if there is still none it returns and leaves
     * the arrow as it was. With two lines and END truncation, a five-line description gives a last
     * line with ellipsis count above zero, so the arrow shows, while one line gives zero and hides
     * it.
     */
    private fun showDropDownIfEllipsized(holder: RecyclerView.ViewHolder) {
        val holderHealthChecklist = holder as HealthChecklistViewHolder;
        val layout: Layout = holderHealthChecklist.description.getLayout() ?: return
        val lines = layout.getLineCount()
        if (lines > 0) {
            val ellipsisCount: Int = layout.getEllipsisCount(lines - 1)
            if (ellipsisCount > 0) {
                holderHealthChecklist.dropDown.visibility = View.VISIBLE;
            } else {
                holderHealthChecklist.dropDown.visibility = View.GONE;
            }
        }
    }

    private fun toggleExpanded(holder: RecyclerView.ViewHolder, v: View){
        val holderHealthChecklist = holder as HealthChecklistViewHolder;

        // A maxLines of exactly 2 is the collapsed marker; any other value is treated as expanded.
        if(holderHealthChecklist.description.maxLines == 2) {

            //expand drop down.

            holderHealthChecklist.description.maxLines = Integer.MAX_VALUE
            holderHealthChecklist.dropDown.animate().rotation(90.0f).start();
        } else {

            //collapse drop down.

            holderHealthChecklist.description.maxLines = 2;
            holderHealthChecklist.dropDown.animate().rotation(270.0f).start();
        }
    }

    /**
     * Only wired up when readmore is non-null; the row's own context starts the activity.
     */
    fun openReadMore(item: HealthChecklistItem, holder: RecyclerView.ViewHolder, v: View){
        //open url.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(item.readmore))
        holder.itemView.context.startActivity(i);
    }

    /**
     * Inner class looking up its five views once per inflated row.
     */
    inner class HealthChecklistViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.belmenixCellImage);
        val title: TextView = view.findViewById(R.id.belmenixCellQuestionText);
        val description: TextView = view.findViewById(R.id.belmenixCellAnswerText);
        val readMore: TextView = view.findViewById(R.id.belmenixCellLearnMoreText);
        val dropDown: ImageView = view.findViewById(R.id.belmenixCellDropDownIcon);
    }

    /**
     * Plain exact-text replacement of four lowercase tags, so other tags or attributes stay as
     * written. Example: "<ul><li>A</li><li>B</li></ul>" becomes "- A\n- B\n".
     */
    fun htmlToText(html: String): String {
        return html
            .replace("<ul>", "")
            .replace("</ul>", "")
            .replace("<li>", "- ")
            .replace("</li>", "\n")
    }
}

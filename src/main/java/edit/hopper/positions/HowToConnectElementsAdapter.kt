package edit.hopper.positions

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.connect.HowToConnectItem

/**
 * Numbered steps; a step with a link opens it when tapped.
 */
class HowToConnectElementsAdapter(val context: Context, val items: List<HowToConnectItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return object : RecyclerView.ViewHolder(TextView(parent.context)) {}
    }

    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        (holder.itemView as TextView).text = "${position + 1}. ${item.text}"
        holder.itemView.setOnClickListener(if (item.link.isEmpty()) null else { _ ->
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.link)))
        })
    }
}

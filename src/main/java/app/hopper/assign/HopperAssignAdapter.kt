/*
 * Lists Hopper items as radio-button rows and keeps one selected index in selectedPosition. Each
 * row shows the hopper name, its plan name or "No subscription", and an image loaded with Picasso.
 * Tapping a row stores its index, passes it to the hosting EditHopperAssignToHopperScreen and
 * redraws every row so the check mark moves.
 */
package app.hopper.assign

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import com.mellavel.screens.edit_hopper.base_config.basic_settings.subscription.choose_hopper.EditHopperAssignToHopperScreen
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.squareup.picasso.Picasso
import unnamed.Hopper

class HopperAssignAdapter(
    val context: Context,
    val items: List<Hopper>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This starts at 0, so the first row shows as selected before any tap. With an empty list, no
     * row shows a check.
     */
    var selectedPosition = 0
    override fun getItemCount(): Int = items.size

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]

        if (holder is HopperViewHolder) {
            holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)
            holder.radioButton.tag = position

            holder.title.text = item.name
            // A null plan name shows the fixed text "No subscription".
            holder.description.text = item.planName ?: "No subscription"
            // Example: if selectedPosition is 2, only the row at position 2 gets the checked
            // drawable and every other row is reset to unchecked.
            if (selectedPosition == position)
                holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_checked_24)
            else
                holder.radioButton.setBackgroundResource(R.drawable.ic_baseline_radio_button_unchecked_24)

            holder.itemView.setOnClickListener {
                // The position is captured when the row is bound. It stays correct because each
                // selection rebinds every row.
                selectHopper(position, it)
            }

            // Load icon
            try {
                // A null or empty image URL is passed as null, which clears the row's image. Anything
                // thrown by the load is logged to Crashlytics so the bind does not fail.
                Picasso.get().load(item.image?.ifEmpty { null }).into(holder.image)
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().log(e.localizedMessage ?: "Picasso load image error")
            }
        }
    }

    private fun selectHopper(position: Int, view: View) {
        selectedPosition = position
        (context as EditHopperAssignToHopperScreen).selectHopper(position)
        // A full refresh is used because both the newly selected row and the previously selected
        // row must be redrawn.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Every view type gets a HopperViewHolder, so the type check in onBindViewHolder always
        // passes for holders made here.
        return HopperViewHolder(
            LayoutInflater.from(parent.context)
                .inflate(R.layout.edit_hopper_select_hopper_to_assign_cell, parent, false)
        )
    }

    /**
     * Looks up the row's four views once, when the holder is created.
     */
    class HopperViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val radioButton: ImageView = itemView.findViewById(R.id.chooseHopperRadioButton)
        val image: ImageView = itemView.findViewById(R.id.chooseHopperImage)
        val title: TextView = itemView.findViewById(R.id.chooseHopperTitle)
        val description: TextView = itemView.findViewById(R.id.chooseHopperDescription)

    }
}

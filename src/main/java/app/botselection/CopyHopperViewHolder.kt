package app.botselection

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

/**
 * The layout passed in must contain this image id, or construction throws because the property is
 * non-null.
 */
class CopyHopperViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val image: ImageView = view.findViewById(R.id.evvaNiaCellSimulatedWelvoRiaImage)

}

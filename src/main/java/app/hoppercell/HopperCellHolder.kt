package app.hoppercell

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import unnamed.Hopper

class HopperCellHolder(view: View) : RecyclerView.ViewHolder(view) {
    val clickView: View = view
    val nameText: TextView = view.findViewById(R.id.welvoRiaCyvaToHopperCellNameText)

    fun bind(context: Context, position: Int, hoppers: List<Hopper>) {
        nameText.text = hoppers[position].name
    }
}

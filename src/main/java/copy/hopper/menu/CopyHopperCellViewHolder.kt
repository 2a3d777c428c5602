package copy.hopper.menu

import app.info.InfoItem

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

/**
 * Views are resolved in init, so the lateinit fields are always set before bind runs.
 */
class CopyHopperCellViewHolder(view: View): RecyclerView.ViewHolder(view) {

    lateinit var bgView: ConstraintLayout
    lateinit var menuImg: ImageView
    lateinit var title: TextView
    lateinit var description: TextView
    lateinit var bottomLine: CardView

    var rootView: View = view

    init {
        bindViews()
    }

    fun bindViews() {
        bgView = rootView.findViewById(R.id.welvoRiaCellView)
        menuImg = rootView.findViewById(R.id.welvoRiaCellIcon)
        title = rootView.findViewById(R.id.welvoRiaCellTitleText)
        description = rootView.findViewById(R.id.welvoRiaCellDescriptionText)
        bottomLine = rootView.findViewById(R.id.welvoRiaCellBottomLine)
    }

    /**
     * identifier is the adapter position. item.code is used as a drawable resource id.
     */
    fun bind(context: Context, item: InfoItem, identifier: Int ) {
        title.text = item.title
        description.text = item.description
        menuImg.setImageResource(item.code)

        // Row 0 uses the top background, row 5 the bottom one without a separator line
        when(identifier){
            0 -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_top_cell_background)
                bottomLine.visibility = View.VISIBLE
            } 5 -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_bottom_cell_background)
                bottomLine.visibility = View.INVISIBLE
            } else -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                bottomLine.visibility = View.VISIBLE
            }
        }


    }



}

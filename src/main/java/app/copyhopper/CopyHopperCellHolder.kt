package app.copyhopper

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import rating.option.CopyHopperMenuItem

class CopyHopperCellHolder(var view: View) : RecyclerView.ViewHolder(view) {

    lateinit var bgView: ConstraintLayout

    lateinit var menuImg: ImageView

    lateinit var title: TextView

    lateinit var description: TextView

    lateinit var bottomLine: CardView

    init {
        // Fields must be looked up here because bind() writes to them, and reading a lateinit
        // field before it is set throws.
        initViews()
    }

    fun initViews() {
        bgView = view.findViewById(R.id.welvoRiaCellView)

        menuImg = view.findViewById(R.id.welvoRiaCellIcon)

        title = view.findViewById(R.id.welvoRiaCellTitleText)

        description = view.findViewById(R.id.welvoRiaCellDescriptionText)

        bottomLine = view.findViewById(R.id.welvoRiaCellBottomLine)
    }

    fun bind(context: Context, item: CopyHopperMenuItem, position: Int) {
        title.text = item.title

        description.text = item.description

        // item.code is passed as a drawable resource id, so it must name an image resource.
        menuImg.setImageResource(item.code)

        // Position 0 gets the top background, position 4 the bottom one without a divider line
        when (position) {
            // Every branch sets both the background and the line's visibility because recycled
            // holders keep the previous row's state. Only index 4 gets the bottom style.
            0 -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_top_cell_background)
                bottomLine.visibility = View.VISIBLE
            }
            4 -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_bottom_cell_background)
                // INVISIBLE, not GONE, so the line keeps its space and the row height matches the
                // other rows.
                bottomLine.visibility = View.INVISIBLE
            }
            else -> {
                bgView.background = ContextCompat.getDrawable(context, R.drawable.copy_hopper_menu_regular_cell_background)
                bottomLine.visibility = View.VISIBLE
            }
        }
    }
}

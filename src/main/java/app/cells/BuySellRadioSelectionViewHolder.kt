/*
 * View holder for a recycler cell offering two radio-style choices, with a title and an info
 * button. On construction it copies two string settings from the shared config store and then
 * looks up every child view inside the item layout. The view fields are lateinit and get their
 * values only in bindViews, which the constructor calls.
 */
package app.cells

import config.HopperConfigStore
import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class BuySellRadioSelectionViewHolder : RecyclerView.ViewHolder {

    var rootView: View

    /**
     * Copied once from the "buy_order_type" key at construction, or "" when the key is absent, so
     * later changes in the store do not reach an existing holder.
     */
    var buySellOrderType: String
    var bidPercentageType: String

    /**
     * Assigned by bindViews; reading any of these lateinit views before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var title: TextView
    lateinit var firstButton: ConstraintLayout
    lateinit var secondButton: ConstraintLayout
    lateinit var firstImg: ImageView
    lateinit var secondImg: ImageView
    lateinit var firstText: TextView
    lateinit var secondText: TextView
    lateinit var infoButton: ConstraintLayout

    constructor(itemView: View) : super(itemView){
        rootView = itemView
        buySellOrderType = HopperConfigStore.getInstance().getValues().get("buy_order_type") ?: ""
        bidPercentageType = HopperConfigStore.getInstance().getValues().get("bid_percentage_type") ?: ""
        // Runs after rootView is assigned, because bindViews searches inside rootView.
        bindViews()
    }

    fun bindViews() {
        title = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellTitle)
        firstButton = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionButton)
        secondButton = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionButton)
        firstImg = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionRadioButton)
        secondImg = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionRadioButton)
        firstText = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellFirstSelectionText)
        secondText = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellSecondSelectionText)
        infoButton = rootView.findViewById(R.id.buyVelvoNexRadioSelectionCellInfoButton)
    }

    fun bindFirstSelection(context: Context, type: Int){
    }

    fun bindSecondText(context: Context, type: Int){
    }

    fun bindSecondSelection(context: Context, type: Int){
    }

    /**
     * Applies the same type value to each step, in the order first selection, second selection,
     * second text.
     */
    fun bind(context: Context, type: Int){
        bindFirstSelection(context, type)
        bindSecondSelection(context, type)
        bindSecondText(context, type)
    }

    fun bindInfo(context: Context){
    }

    fun clearSelection(){
    }

    fun bindSelectionState(context: Context, type: Int){
    }

    fun onSelectionChanged(context: Context, type: Int){

    }

    fun onSelectionAttached(context: Context){

    }

}

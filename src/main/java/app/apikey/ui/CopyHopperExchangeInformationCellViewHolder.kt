package app.apikey.ui

import app.account.TradingSettings
import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * Cell that shows exactly one fund notice: simulated in demo mode, real otherwise.
 */
class CopyHopperExchangeInformationCellViewHolder(view: View): RecyclerView.ViewHolder(view) {

    var rootView: View = view

    lateinit var simulatedFundInfoView: ConstraintLayout
    lateinit var realFundInfoView: ConstraintLayout

    lateinit var simulatedFundText: TextView
    lateinit var realFundText: TextView

    init {
        bindViews()
    }

    /**
     * Binds the UI elements within the class.
     */
    fun bindViews() {
        simulatedFundInfoView = rootView.findViewById(R.id.welvoRiaExchangeInformationCellSimulatedFundView)
        realFundInfoView = rootView.findViewById(R.id.welvoRiaExchangeInformationCellRealFundView)

        simulatedFundText = rootView.findViewById(R.id.welvoRiaExchangeInformationCellSimulatedFundText)
        realFundText = rootView.findViewById(R.id.welvoRiaExchangeInformationCellRealFundText)
    }

    fun bind(context: Context, position: Int) {
        // Re-read on every bind, so the notice follows the current demo-mode setting.
        updateFundVisibility()
    }

    fun updateFundVisibility(){
        // Both views are set in each branch, so a recycled cell never shows both notices.
        if(TradingSettings.getInstance().isDemoMode){
            simulatedFundInfoView.visibility = View.VISIBLE
            realFundInfoView.visibility = View.GONE
        }else{
            realFundInfoView.visibility = View.VISIBLE
            simulatedFundInfoView.visibility = View.GONE
        }

    }
}

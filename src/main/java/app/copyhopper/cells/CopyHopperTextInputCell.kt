package app.copyhopper.cells

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R
import config.HopperConfigStore
import app.analytics.HopperSession
import unnamed.Hopper

// Text input cell
class CopyHopperTextInputCell(view: View) : RecyclerView.ViewHolder(view) {
    lateinit var title: TextView
    lateinit var inputEditText: EditText
    lateinit var infoButton: ConstraintLayout
    var root: View = view
    var baseCurrency = ""

    init {
        // Read once when the holder is created. It stays empty when the session has no hopper, and
        // a holder later rebound for another hopper keeps the old value.
        val hopper: Hopper? = HopperSession.getInstance().getHopper()
        baseCurrency = hopper?.baseCurrency ?: ""
        bindViews()
    }

    fun onRecycle(context: Context) {}

    fun onBindPosition(context: Context, position: Int) {}

    fun bindViews() {
        // Runs from init, so the lateinit views are set before any bind call.
        title = itemView.findViewById(R.id.welvoRiaTextInputCellTitleText)
        inputEditText = itemView.findViewById(R.id.welvoRiaTextInputCellTitleEditText)
        infoButton = itemView.findViewById(R.id.welvoRiaTextInputCellInfoButton)
    }

    fun prepare(context: Context) {}

    fun bind(context: Context, position: Int) {
        // Order: config first, then position setup, then the per-position hook.
        loadOrderSettings(context, position)
        applyPosition(position)
        onBindPosition(context, position)
    }

    fun loadOrderSettings(context: Context, position: Int) {

        HopperConfigStore.getInstance().getValues()["sell_order_type"] as String?

        HopperConfigStore.getInstance().getValues()["ask_percentage"] as String?

        HopperConfigStore.getInstance().getValues()["max_open_time"] as String?
    }

    fun applyPosition(position: Int) {}

}

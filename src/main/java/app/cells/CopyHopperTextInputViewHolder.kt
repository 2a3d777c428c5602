package app.cells

import config.HopperConfigStore
import app.account.TradingSettings
import app.analytics.HopperSession
import app.dialog.CopyHopperAlertDialog
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

/**
 * Cell with a title, one text field and an info button. The int type picks the setting: 0 is max
 * open time buy, 1 is min amount per order, 2 is max amount allocated.
 */
class CopyHopperTextInputViewHolder : RecyclerView.ViewHolder {

    var rootView: View

    lateinit var title: TextView
    lateinit var inputEditText: EditText
    lateinit var infoButton: ConstraintLayout
    var baseCurrency: String
    private var inputWatcher: TextWatcher? = null

    constructor(itemView: View) : super(itemView){
        rootView = itemView
        // Read once, when the holder is created. A recycled holder keeps this currency, and with
        // no hopper the title placeholder is simply removed.
        baseCurrency = HopperSession.getInstance().hopper?.getBaseCurrency() ?: ""

        // Must run after rootView is assigned, because every lookup searches rootView's children.
        bindViews()
    }

    fun bindViews(){
        title = rootView.findViewById(R.id.welvoRiaTextInputCellTitleText)
        inputEditText = rootView.findViewById(R.id.welvoRiaTextInputCellTitleEditText)
        infoButton = rootView.findViewById(R.id.welvoRiaTextInputCellInfoButton)
    }

    /**
     * A type outside 0..2 leaves the title, the text and the info listener as they were.
     */
    fun bind(context: Context, type: Int){

        bindInputCell(context, type)
        setInfoClickListener(context, type)

    }

    fun bindInputCell(context: Context, type: Int){

        val bid_percentage: String? = HopperConfigStore.getInstance().getValues().get("bid_percentage")
        val max_open_time_buy: String? = HopperConfigStore.getInstance().getValues().get("max_open_time_buy")
        val min_buy_amount: String? = HopperConfigStore.getInstance().getValues().get("min_buy_amount")
        val max_amount_allocated: String? = HopperConfigStore.getInstance().getValues().get("max_amount_allocated")

        // 0: max open time buy, 1: min amount per order, 2: max amount allocated
        when(type) {
            0 ->{
                title.text = context.getString(R.string.max_time_buy)
                // setText runs before this case's watcher is added, so loading the stored value
                // does not write it straight back.
                inputWatcher?.let { inputEditText.removeTextChangedListener(it) }
                inputEditText.setText(TradingSettings.getInstance().maxOpenTimeBuy.toString())
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        // Only typing in the focused field is stored. Programmatic setText on an
                        // unfocused field never reaches the setter. The raw text goes through
                        // unchanged, even when empty or half typed.
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().maxOpenTimeBuy = p0.toString()
                        }
                    }
                }.also { inputWatcher = it })
            }
            1 ->{
                // The "#" in the string resource becomes the base currency, e.g. "Min amount (#)"
                // with BTC gives "Min amount (BTC)".
                title.text = context.getString(R.string.min_amount_order).replace("#", baseCurrency)
                inputWatcher?.let { inputEditText.removeTextChangedListener(it) }
                inputEditText.setText(TradingSettings.getInstance().minBuyAmount.toString())
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().minBuyAmount = p0.toString()
                        }
                    }
                }.also { inputWatcher = it })
            }
            2 ->{
                title.text = context.getString(R.string.max_alloc).replace("#", baseCurrency)
                inputWatcher?.let { inputEditText.removeTextChangedListener(it) }
                inputEditText.setText(TradingSettings.getInstance().maxAmountAllocated.toString())
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().maxAmountAllocated = p0.toString()

                        }
                    }
                }.also { inputWatcher = it })
            }
        }

    }

    /**
     * Attaches the same per-type watchers as bindInputCell, without setting the title or the text.
     * addTextChangedListener appends, so this watcher runs alongside any watcher already on the
     * field.
     */
    fun bindTextWatcher(context: Context, type: Int){
        when(type) {
            0 ->{
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().maxOpenTimeBuy = p0.toString()
                        }
                    }
                })
            }
            1 ->{
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().minBuyAmount = p0.toString()
                        }
                    }
                })
            }
            2 ->{
                inputEditText.addTextChangedListener ( object :TextWatcher{
                    override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                    }

                    override fun afterTextChanged(p0: Editable?) {
                        if(inputEditText.hasFocus()){
                            TradingSettings.getInstance().maxAmountAllocated = p0.toString()

                        }
                    }
                })
            }
        }
    }

    /**
     * setOnClickListener holds a single listener, so each call replaces the previous one. A type
     * outside 0..2 keeps whatever listener was set before.
     */
    fun setInfoClickListener(context: Context, type: Int){
        when(type){
            0 ->{
                infoButton.setOnClickListener {
                    showMaxOpenTimeInfo(context)
                }
            }
            1 ->{
                infoButton.setOnClickListener {
                    showMinAmountPerOrderInfo(context)
                }
            }
            2 ->{
                infoButton.setOnClickListener {
                    showMaxAmountInfo(context)
                }
            }
        }
    }

    /**
     * All info texts go through the shared CopyHopperAlertDialog instance, using the context
     * passed to bind.
     */
    fun showMaxOpenTimeInfo(context: Context){
        CopyHopperAlertDialog.getInstance().showDialog(context, context.getString(R.string.max_open_time_buy_info))
    }

    fun showMaxAmountInfo(context: Context){
        CopyHopperAlertDialog.getInstance().showDialog(context, context.getString(R.string.max_amount_info))
    }

    fun showMinAmountPerOrderInfo(context: Context){
        CopyHopperAlertDialog.getInstance().showDialog(context, context.getString(R.string.min_amount_per_order_info))
    }

    fun showPercentageBidInfo(context: Context){
        CopyHopperAlertDialog.getInstance().showDialog(context, context.getString(R.string.percentage_bid_info))
    }
}

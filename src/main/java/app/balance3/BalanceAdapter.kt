/*
 * Fills a RecyclerView with balance-edit rows built from BalanceModel entries. Each row has a
 * title, an amount field and a confirm button. onBindViewHolder picks the row's behaviour from
 * typeLabel: start-balance, deposit or withdraw. A text watcher enables the button while the field
 * has text. A tap parses the trimmed text as a Double and hands the amount to the
 * BalanceBottomSheet. Deposit and withdraw rows also show currentCoin and let the sheet reload
 * coins.
 */
package app.balance3

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.balance2.BalanceBottomSheet
import app.balance4.BalanceModel
import com.mellavel.BaseApplication
import com.mellavel.R
import com.google.android.material.card.MaterialCardView
import com.google.android.material.textfield.TextInputLayout

class BalanceAdapter(
    val fragment: BalanceBottomSheet,
    val selectedCoin: String,
    val data: List<BalanceModel>) : RecyclerView.Adapter<BalanceAdapter.BalanceViewHolder>() {

    /**
     * Coin shown on deposit and withdraw rows and passed when they are confirmed. The click
     * handlers read this property at tap time, so a later change reaches confirmDeposit and
     * confirmWithdraw even before the row is rebound. The label only updates on rebind.
     */
    var currentCoin = selectedCoin
    var activeFragment = fragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BalanceViewHolder {

        return BalanceViewHolder(
            LayoutInflater.from(parent.context).inflate(
                R.layout.positions_balance_recyclerview_single_item,
                parent,
                false))
    }

    override fun getItemCount(): Int {

        return this.data.count()
    }

    override fun onBindViewHolder(holder: BalanceViewHolder, position: Int) {

        val currentModel = this.data[position]

        holder.titleText.text = currentModel.titleLabel
        holder.button.text = currentModel.buttonLabel
        holder.hintText.text = currentModel.hintLabel

        // Holders are reused across positions, so the previous binding's watcher is removed first;
        // otherwise each rebind would stack one more listener on the same field.
        holder.textWatcher?.let { holder.mainEditText.removeTextChangedListener(it) }
        holder.textWatcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Any non-empty text enables the button in teal with white text, even text that is
            // only spaces. Clearing the field disables it in grey. Text that does not parse is
            // still rejected by the click handler.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

                if (holder.mainEditText.text.toString() != "" && holder.mainEditText.toString() != null) {
                    holder.button.isEnabled = true
                    holder.button.setBackgroundColor(Color.rgb(0,178,200))
                    holder.button.setTextColor(Color.rgb(255, 255, 255))
                } else {
                    holder.button.isEnabled = false
                    holder.button.setBackgroundColor(Color.rgb(220, 220, 223))
                    holder.button.setTextColor(Color.rgb(90, 91, 114))
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        }
        holder.mainEditText.addTextChangedListener(holder.textWatcher)
        if(currentModel.typeLabel == "start-balance") {

            // INVISIBLE keeps the chooser's space in the layout while hiding it, and the card's
            // start margin drops to 20 dp.
            holder.chooseCoinView.visibility = View.INVISIBLE
            val cardLayoutParams = holder.cardView.layoutParams as ConstraintLayout.LayoutParams
            // Converts dp to pixels with truncation. At density 2.625, 20 dp is 52.5 and becomes
            // 52 px. Deposit and withdraw rows use 110 dp, which is 220 px at density 2.0.
            val startMarginPixels = (20 * BaseApplication.instance.resources.displayMetrics.density).toInt()
            cardLayoutParams.marginStart = startMarginPixels
            holder.cardView.requestLayout()

            holder.button.setOnClickListener(View.OnClickListener {

                val amountString = holder.mainEditText.text.toString()
                // Trimming first means " 12.5 " yields 12.5. Text such as "abc" or "1,5" gives
                // null, and the click returns without calling the sheet.
                val amount = amountString.trim().toDoubleOrNull() ?: return@OnClickListener
                activeFragment.confirmStartBalanceEdit(amount)
            })

        } else if(currentModel.typeLabel == "deposit") {

            holder.chooseCoinView.visibility = View.VISIBLE
            val cardLayoutParams = holder.cardView.layoutParams as ConstraintLayout.LayoutParams
            val startMarginPixels = (110 * BaseApplication.instance.resources.displayMetrics.density).toInt()
            cardLayoutParams.marginStart = startMarginPixels
            holder.cardView.requestLayout()
            holder.selectedCoinText.text = currentCoin
            // Tapping the chooser only asks the sheet to reload coins; currentCoin is not changed
            // here.
            holder.chooseCoinView.setOnClickListener(View.OnClickListener {

                activeFragment.reloadCoins()
            })
            holder.button.setOnClickListener(View.OnClickListener {

                val amountString = holder.mainEditText.text.toString()
                val amount = amountString.trim().toDoubleOrNull() ?: return@OnClickListener
                activeFragment.confirmDeposit(currentCoin, amount)
            })

        } else if(currentModel.typeLabel == "withdraw") {

            holder.chooseCoinView.visibility = View.VISIBLE
            val cardLayoutParams = holder.cardView.layoutParams as ConstraintLayout.LayoutParams
            val startMarginPixels = (110 * BaseApplication.instance.resources.displayMetrics.density).toInt()
            cardLayoutParams.marginStart = startMarginPixels
            holder.cardView.requestLayout()
            holder.selectedCoinText.text = currentCoin
            holder.chooseCoinView.setOnClickListener(View.OnClickListener {

                activeFragment.reloadCoins()
            })
            holder.button.setOnClickListener(View.OnClickListener {

                val amountString = holder.mainEditText.text.toString()
                val amount = amountString.trim().toDoubleOrNull() ?: return@OnClickListener
                activeFragment.confirmWithdraw(currentCoin, amount)
            })
        }
    }
    /**
     * Looks up each child view once per inflated row so binding does not repeat findViewById.
     * textWatcher keeps the last attached watcher so the next bind can detach it.
     */
    class BalanceViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        val titleText: TextView = view.findViewById(R.id.balanceTitleText)
        val mainEditText: EditText = view.findViewById(R.id.balanceMainEditText)
        val hintText: TextView = view.findViewById(R.id.balanceMainHintText)
        val button: TextView = view.findViewById(R.id.balanceButton)
        val textLayout: TextInputLayout = view.findViewById(R.id.balanceTextLayout)
        val cardView: MaterialCardView = view.findViewById(R.id.balanceMainCardView)
        val chooseCoinView: LinearLayout = view.findViewById(R.id.balanceChooseCoinView)
        val selectedCoinText: TextView = view.findViewById(R.id.balanceSelectedCoinText)
        var textWatcher: TextWatcher? = null
    }
}

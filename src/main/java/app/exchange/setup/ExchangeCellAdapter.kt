/*
 * Shows exchange-setup rows in a RecyclerView, where each CellItem's viewType code decides between
 * an API-key entry row and an exchange row. Callers pass a new list to replaceItems, which redraws
 * every row. getItemViewType then hands each code to onCreateViewHolder, and onBindViewHolder
 * fills whichever holder came back. The paste button on an API row copies the clipboard's first
 * text into that row's key field.
 */
package app.exchange.setup

import android.content.ClipboardManager
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R
import com.squareup.picasso.Picasso

import app.cell.CellItem
import app.cell.CellType

import java.util.ArrayList

class ExchangeCellAdapter(
    val context: Context
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Starts empty, so getItemCount reports zero rows until replaceItems is first called.
     */
    var items: List<CellItem> = ArrayList()

    /**
     * Keeps the caller's list reference itself and refreshes all rows, since no per-item change is
     * worked out.
     */
    fun replaceItems(items: List<CellItem>) {
        this.items = items
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemViewType(position: Int): Int {
        // Throws when a CellItem has no viewType; the code returned here decides which layout
        // onCreateViewHolder inflates.
        return items[position].viewType!!.code
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val item = items[position]

        if (holder is ApiCellViewHolder) {
            holder.apiKeyEditText.hint = item.title ?: ""
            // Set on every bind, so a recycled holder's button writes into the EditText of the row
            // it now shows.
            holder.pasteButton.setOnClickListener { onPasteClicked(holder, it) }
        }

        else if (holder is ExchangeViewHolder) {
            holder.nameView.text = item.title
            // Picasso fetches the icon from a remote image whose file name is this upper-cased
            // cell type followed by .png.
            val exchange = items[position].cellType.uppercase()
            Picasso.get().load("https://cdn.tradebot.example/images/exchange/currencies/${exchange}.png").into(holder.iconView)
        }
    }

    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {

        // Only the API cell code gets the key-entry layout; the quote-currency code and every
        // other code get the same exchange row layout.
        if(viewType == CellType.API_CELL.code) {
            val view = LayoutInflater.from(context).inflate(
                R.layout.copy_hopper_exchange_api_cell_single_row,
                parent,
                false
            )
            return ApiCellViewHolder(view)
        }

        else if(viewType == CellType.QUOTE_CURRENCY_CELL.code){
            val view = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.onboarding_connect_exchange_info_signup_exchange_single_row_cell,
                    parent,
                    false
                )
            return ExchangeViewHolder(view)
        }
        else {
            val view = LayoutInflater
                .from(parent.context)
                .inflate(
                    R.layout.onboarding_connect_exchange_info_signup_exchange_single_row_cell,
                    parent,
                    false
                )
            return ExchangeViewHolder(view)
        }
    }

    private fun onPasteClicked(holder: RecyclerView.ViewHolder, v: View) {
        // getSystemService may return null, so the nullable cast and safe calls turn a missing
        // service, an empty clipboard or a first item without text into an empty string.
        val pasteManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val pasteData = pasteManager?.primaryClip?.getItemAt(0)?.text ?: ""
        // The cast holds because this listener is only registered while binding an
        // ApiCellViewHolder.
        val apiCellViewHolder = (holder as ApiCellViewHolder)
        apiCellViewHolder.apiKeyEditText.setText(pasteData)
    }

    /**
     * Looks up the key field and the paste button once, when the row view is created.
     */
    inner class ApiCellViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val apiKeyEditText: EditText = view.findViewById(R.id.welvoRiaApiCellApiKeyEditText)
        val pasteButton: ConstraintLayout = view.findViewById(R.id.welvoRiaApiCellPasteButton)
    }


    inner class ExchangeViewHolder(view: View): RecyclerView.ViewHolder(view) {
        val iconView: ImageView = view.findViewById(R.id.onboardingSignUpToExchangeCellIcon)
        val nameView: TextView = view.findViewById(R.id.onboardingSignUpToExchangeCellName)
    }
}

/*
 * Shows one credential field of a list in an editable box, filled from HopperConfigStore settings,
 * and sends each later edit or paste to the hosting screen through putField. bind maps the row's
 * title to a settings key and loads the stored value while no watcher is attached. It then
 * attaches a fresh watcher for that key, so a recycled holder never writes under the key of an
 * earlier row.
 */
package app.apikey.ui

import android.content.ClipboardManager
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import app.account.TradingSettings
import app.copyhopper.items.ApiViewType as ApiKeyField
import config.HopperConfigStore
import com.mellavel.R
import com.mellavel.screens.edit_hopper.copy_hopper_config.exchange_screen.CopyHopperExchangeScreen

class ApiKeyViewHolder(var view: View) : RecyclerView.ViewHolder(view) {
    lateinit var apiEditText: EditText
    lateinit var pasteButton: ConstraintLayout
    /**
     * Kept so the next bind can detach it; without that, a recycled view would gather one watcher
     * per bind and write each edit under several keys.
     */
    private var textWatcher: TextWatcher? = null

    init {
        bindViews()
    }

    fun bindViews() {
        apiEditText = view.findViewById(R.id.welvoRiaApiCellApiKeyEditText)
        pasteButton = view.findViewById(R.id.welvoRiaApiCellPasteButton)
    }

    fun setPasteListener(context: Context) {
        pasteButton.setOnClickListener { pasteFromClipboard(context) }
    }

    /**
     * Returns without change when there is no clipboard service, no primary clip, or the first
     * item has no text; otherwise the pasted text passes through the attached watcher like typed
     * input.
     */
    fun pasteFromClipboard(context: Context) {
        val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
        val text = clipboardManager
            ?.primaryClip
            ?.getItemAt(0)
            ?.text
            ?: return

        apiEditText.setText(text)
    }

    fun bind(context: Context, position: Int, items: ArrayList<ApiKeyField>) {
        val serviceName = items[position].title ?: ""

        setPasteListener(context)
        // Detaching before bindFieldValue keeps the loaded or masked value from being written back
        // through putField.
        textWatcher?.let { apiEditText.removeTextChangedListener(it) }
        textWatcher = null
        bindFieldValue(context, position, items)

        // Titles are matched against localized strings, so a title equal to the api_secret string
        // maps to the api_secret key; a title with no match gives an empty key.
        val fieldKey = when (serviceName) {
            context.getString(R.string.api_key) -> "api_key"
            context.getString(R.string.api_secret) -> "api_secret"
            context.getString(R.string.api_pass) -> "api_passphrase"
            context.getString(R.string.api_pass) -> "gdax_api_passphrase"
            context.getString(R.string.extra_api_key) -> "extra_api_key"
            context.getString(R.string.extra_api_secret) -> "extra_api_secret"
            context.getString(R.string.post_only) -> "gdax_post_only"
            else -> ""
        }
        addTextWatcher(context, fieldKey)
    }

    fun bindFieldValue(context: Context, position: Int, items: ArrayList<ApiKeyField>) {
        val serviceName = items[position].title ?: ""
        val displayName = items[position].title ?: ""

        val fieldKey = when (serviceName) {
            context.getString(R.string.api_key) -> "api_key"
            context.getString(R.string.api_secret) -> "api_secret"
            context.getString(R.string.api_pass) -> "api_passphrase"
            context.getString(R.string.api_pass) -> "gdax_api_passphrase"
            context.getString(R.string.extra_api_key) -> "extra_api_key"
            context.getString(R.string.extra_api_secret) -> "extra_api_secret"
            context.getString(R.string.post_only) -> "gdax_post_only"
            else -> ""
        }

        apiEditText.hint = displayName
        // A missing setting leaves the box empty.
        apiEditText.setText(HopperConfigStore.instance.settings[fieldKey] as String? ?: "")

        // Credentials loaded from another source are shown masked
        if (TradingSettings.instance.extraParams["load_api_from"] as String? != "" &&
            TradingSettings.instance.extraParams["load_api_from"] as String? != null
        ) {
            apiEditText.setText("***************")
        }
    }

    fun addTextWatcher(context: Context, type: String) {
        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // The context must be a CopyHopperExchangeScreen, because it is cast here on every
            // edit.
            override fun afterTextChanged(s: Editable?) {
                (context as CopyHopperExchangeScreen).putField(type, s.toString())
            }
        }
        textWatcher = watcher
        apiEditText.addTextChangedListener(watcher)
    }
}

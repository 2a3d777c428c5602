/*
 * Lists the languages with a flag, a name and a radio icon, and a tap makes the tapped row the
 * only selected one. Selection is stored in the LanguageModel objects themselves, so whoever
 * passed the list sees the change. Flags load through Picasso with a circle crop. If that fails,
 * the same URL is retried with a Coil loader that can decode SVG and uses
 * HopperAPIEnvironment.localClient.
 */
package app.language.picker

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.signal.detail.SignalDetailOverviewFragment
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.mellavel.R
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class LanguageAdapter(
    val context: Context,
    val languages: List<LanguageModel>,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Computed once at construction, and it is -1 when nothing is selected. The click handler does
     * not update it, so it reflects only the initial selection.
     */
    var selectedIndex = languages.indexOfFirst { it.isSelected }

    // Loads the image (SVG supported) into this view, showing the error icon on failure
    fun ImageView.loadImage(url: String) {
        // A new loader is built on every call, which happens each time a Picasso load fails.
        val imageLoader = ImageLoader.Builder(this.context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()

        val request = ImageRequest.Builder(this.context)
            .crossfade(true)
            .crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(url)
            .target(this)
            .build()

        imageLoader.enqueue(request)
    }

    override fun getItemCount(): Int {
        return languages.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val language = languages[position]
        // Only LanguageViewHolder rows are bound, and any other holder type is left untouched.
        when (holder) {
            is LanguageViewHolder -> {
                holder.bind(language)
                // The listener is replaced on every bind so that it captures the language now
                // shown at this position.
                holder.itemView.setOnClickListener {
                    languages.forEach {
                        it.isSelected = false
                    }
                    language.isSelected = true
                    // Every row is rebound so that the previously checked row switches to the
                    // unchecked icon.
                    notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * viewType is ignored because every row uses the same layout.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val layoutInflater = LayoutInflater.from(context)
        return LanguageViewHolder(
            layoutInflater.inflate(
                R.layout.tab_menu_language_list_item,
                parent,
                false
            )
        )
    }

    inner class LanguageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val flagImage: ImageView = view.findViewById(R.id.languageCellImg)
        val titleText: TextView = view.findViewById(R.id.languageCellTitleText)
        val checkBox: ImageView = view.findViewById(R.id.languageCellCheckBox)

        fun bind(languageModel: LanguageModel) {
            Picasso.get().load(languageModel.image).transform(SignalDetailOverviewFragment.CircleTransformation()).into(flagImage, object : Callback {
                override fun onSuccess() {}
                override fun onError(e: Exception?) {
                    // This reached only after Picasso fails, and it hands the same URL to the Coil
                    // path.
                    flagImage.loadImage(languageModel.image ?: "")
                }
            })

            titleText.text = languageModel.name

            // The radio icon reflects the model's current isSelected flag.
            val drawableRes =
                if (languageModel.isSelected) R.drawable.ic_baseline_radio_button_checked_24 else R.drawable.ic_baseline_radio_button_unchecked_24
            checkBox.setImageResource(drawableRes)
        }
    }

}

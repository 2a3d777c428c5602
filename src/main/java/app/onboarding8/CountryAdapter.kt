/*
 * Shows a list of countries, each row with its name and a flag image loaded over the network. Rows
 * use CountrySelectViewHolder, and updateCountries swaps the whole list and redraws every row.
 */
package app.onboarding8

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.selectcountry.SelectCountryModel
import app.ui.country.CountrySelectViewHolder
import coil.ImageLoader
import coil.decode.SvgDecoder
import coil.request.ImageRequest
import com.mellavel.R
import pelmelix.android.sdk.SharedModels.ConfigModels.HopperAPIEnvironment

class CountryAdapter(val context: Context, var countries: ArrayList<SelectCountryModel>) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.onboarding_select_country_single_row_cell,
            parent, false
        )
        return CountrySelectViewHolder(view)
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder, position: Int
    ) {
        // Holders of any other type are left unbound. Clipping to the outline keeps the flag
        // inside the view's outline shape.
        if (holder is CountrySelectViewHolder) {
            holder.nameText.text = countries[position].name
            holder.flagImage.clipToOutline = true
            holder.flagImage.loadFlag(countries[position].image)

        }
    }

    override fun getItemCount(): Int {
        return countries.size
    }

    fun ImageView.loadFlag(url: String) {

        // A new loader is built on each bind, using the HopperAPIEnvironment client and an SVG
        // decoder so SVG flag files can be shown. Failed loads show the error icon.
        val imageLoader = ImageLoader.Builder(context).okHttpClient(HopperAPIEnvironment.localClient)
            .components {
                add(SvgDecoder.Factory())
            }
            .build()
        val request = ImageRequest.Builder(context)
            .crossfade(true).crossfade(500)
            .error(R.drawable.ic_output_error_icon)
            .data(url)
            .target(this)
            .build()
        imageLoader.enqueue(request)
    }

    fun updateCountries(list: ArrayList<SelectCountryModel>) {
        // Stores the given list reference rather than a copy. notifyDataSetChanged rebinds every
        // row because no per-item difference is computed.
        countries = list
        notifyDataSetChanged()
    }
}

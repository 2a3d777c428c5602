/*
 * Holds the icon and name views of one exchange cell, looked up once from the item view when the
 * holder is built.
 */
package app.onboarding4

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class ExchangeCellHolder(view: View) : RecyclerView.ViewHolder(view) {
    val icon: ImageView = itemView.findViewById(R.id.onboardingSignUpToExchangeCellIcon)
    val name: TextView = itemView.findViewById(R.id.onboardingSignUpToExchangeCellName)
}

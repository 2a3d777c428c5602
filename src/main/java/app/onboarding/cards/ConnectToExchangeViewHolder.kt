/*
 * Looks up the name text, icon and partner-name text of a connect-to-exchange cell once, so an
 * adapter can fill them without further findViewById calls.
 */
package app.onboarding.cards

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class ConnectToExchangeViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val nameText: TextView = view.findViewById(R.id.onboardingConnectToExchangeCellName)
    val icon: ImageView = view.findViewById(R.id.onboardingConnectToExchangeCellIcon)
    val partnerName: TextView = view.findViewById(R.id.onboardingConnectToExchangeCellPartnerName)
}

/*
 * RecyclerView holder for a value row that resolves two CardViews and eight TextViews from the row
 * view once, at construction, and callers then read them directly. Each lookup is cast with as, so
 * a layout missing any of these ids throws during construction.
 */
package app.settings.holders

import android.view.View
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class ValueViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val valueCardView = view.findViewById(R.id.taValueCardView) as CardView
    val valueIndicatorText = view.findViewById(R.id.taValueIndicatorText) as TextView
    val expandableView = view.findViewById(R.id.taExpandableView) as CardView
    val firstTitle = view.findViewById(R.id.taCellFirstTitle) as TextView
    val firstSubtitle = view.findViewById(R.id.taCellFirstSecondTitle) as TextView
    val thirdTitle = view.findViewById(R.id.taCellThirdTitle) as TextView
    val valueAmountText = view.findViewById(R.id.taValueAmountText) as TextView
    val secondIndicatorValueText = view.findViewById(R.id.taSecondIndicatorValueText) as TextView
    val thirdIndicatorValueText = view.findViewById(R.id.taThirdIndicatorValueText) as TextView
    val valueBuySellText = view.findViewById(R.id.taValueBuySellText) as TextView
}

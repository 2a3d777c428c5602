/*
 * RecyclerView holder that caches the subject TextView, found once when the row view is created.
 */
package app.settings.holders

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.mellavel.R

class SubjectViewHolder(view: View): RecyclerView.ViewHolder(view) {
    val subjectText = view.findViewById(R.id.taSubjectText) as TextView
}

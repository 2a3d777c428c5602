/*
 * Caches the views of one bot-selection card so an adapter can bind them without repeated lookups.
 * Each field is found once by id when the holder is created. Every field has a non-null type, so a
 * layout missing any of these ids throws at construction.
 */
package app.botselection

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.mellavel.R

class BotSelectionCellViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    val mainBackground: ConstraintLayout = view.findViewById(R.id.evvaNiaCellMainBackgroundView)
    val informationBackground: ConstraintLayout = view.findViewById(R.id.evvaNiaCellInformationBackgroundView)

    val botImage: ImageView = view.findViewById(R.id.evvaNiaCellBotImage)
    val botType: TextView = view.findViewById(R.id.evvaNiaCellBotType)
    val difficultyText: TextView = view.findViewById(R.id.evvaNiaCellDifficultyText)
    val firstItemText: TextView = view.findViewById(R.id.evvaNiaCellFirstItemText)
    val secondItemText: TextView = view.findViewById(R.id.evvaNiaCellSecondItemText)
    val thirdItemText: TextView = view.findViewById(R.id.evvaNiaCellThirdItemText)

    /**
     * A ConstraintLayout serves as the learn-more button; this holder attaches no click handling,
     * so whatever binds it must do that.
     */
    val learnMoreButton: ConstraintLayout = view.findViewById(R.id.evvaNiaCellLearnMoreButton)

    val informationText: TextView = view.findViewById(R.id.evvaNiaCellInformationText)
    val informationCloseButton: ImageView = view.findViewById(R.id.evvaNiaCellInformationCloseButton)

}

/*
 * Tells DiffUtil how two TitleValueItem lists differ: rows match by title, and their contents
 * match by equals.
 */
package app.hopper.positions

import androidx.recyclerview.widget.DiffUtil
import app.onboarding.model.TitleValueItem

class ItemDiffCallback(
    private val oldList: ArrayList<TitleValueItem>,
    private val newList: ArrayList<TitleValueItem>
) : DiffUtil.Callback() {

    /**
     * DiffUtil asks this only for pairs that areItemsTheSame accepted; false marks that row as
     * changed.
     */
    override fun areContentsTheSame(i10: Int, i11: Int): Boolean {
        return oldList[i10] == newList[i11]
    }

    override fun areItemsTheSame(i10: Int, i11: Int): Boolean {
        // Title serves as identity, so an item whose title changes counts as one removal plus one
        // insertion.
        return oldList[i10].title == newList[i11].title
    }

    override fun getNewListSize(): Int {
        return newList.size
    }

    override fun getOldListSize(): Int {
        return oldList.size
    }
}

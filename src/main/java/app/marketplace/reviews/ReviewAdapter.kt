/*
 * Shows a mixed list of marketplace reviews and replies in a RecyclerView. The list is typed as
 * Any, so each step checks types at run time. getItemViewType turns an item's class into a view
 * type value. onCreateViewHolder uses that value to pick a layout and holder. onBindViewHolder
 * fills the holder only when both the holder type and the item type match. A null or empty name is
 * shown as the anonymous string.
 */
package app.marketplace.reviews

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import viewtype.ReviewViewType
import com.mellavel.R
import unnamed.MarketReview
import unnamed.MarketReviewReply

class ReviewAdapter(
    val context: Context,
    val comments: List<Any>
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount(): Int {
        return comments.size
    }

    /**
     * An item that is neither a MarketReview nor a MarketReviewReply gets type 0. It still
     * receives a ReviewViewHolder, but no branch of onBindViewHolder sets its text.
     */
    override fun getItemViewType(position: Int): Int {
        val item = comments[position]

        val itemView = when {
            item is MarketReview -> ReviewViewType.REVIEW_VIEW_HOLDER.value

            item is MarketReviewReply -> ReviewViewType.REPLY_VIEW_HOLDER.value

            else -> 0
        }

        return itemView
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReviewViewHolder) {
            val item = comments[position]

            if (item is MarketReview) {
                // Both a null name and an empty name fall back to the anonymous string. A name
                // made only of spaces passes this check and is shown as it is.
                if (item.reviewName != null && item.reviewName != "") {
                    holder.userName.text = item.reviewName
                } else {
                    holder.userName.text = context.getString(R.string.anonymous)
                }

                holder.comment.text = item.review
                // A missing rating shows as zero stars, and a present rating is converted to Float
                // for the RatingBar.
                holder.ratingBar.rating = item.rating?.toFloat() ?: 0.0f
            }
        } else if (holder is ReplyViewHolder) {
            val item = comments[position]

            if (item is MarketReviewReply) {
                if (item.reviewName != null && item.reviewName != "") {
                    holder.reviewerName.text = item.reviewName
                } else {
                    holder.reviewerName.text = context.getString(R.string.anonymous)
                }

                holder.comment.text = item.review
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val itemView: RecyclerView.ViewHolder

        // Only the reply value chooses the reply layout. Every other value, including 0, gets the
        // review layout.
        if (viewType == ReviewViewType.REPLY_VIEW_HOLDER.value) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_review_reply_cell, parent, false)

            itemView = ReplyViewHolder(view)
        } else {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.marketplace_user_review_cell, parent, false)

            itemView = ReviewViewHolder(view)
        }

        return itemView
    }

    /**
     * The views are looked up once per holder, so binding a recycled row does not search the view
     * tree again.
     */
    class ReviewViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val userName: TextView = view.findViewById(R.id.reviewUserName)

        val comment: TextView = view.findViewById(R.id.reviewUserComment)

        val ratingBar: RatingBar = view.findViewById(R.id.reviewUserRatingBar)

    }

    class ReplyViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val reviewerName: TextView = view.findViewById(R.id.revieverNameValue)

        val comment: TextView = view.findViewById(R.id.reviewCommentValue)
    }
}

/*
 * Shows a mixed list of marketplace reviews and replies in a RecyclerView, picking a cell layout
 * for each item by its runtime class. getItemViewType maps each element of comments to a view
 * type, and onCreateViewHolder inflates the reply cell for the reply type and the review cell for
 * anything else. onBindViewHolder fills a holder only when the item at that position has the
 * matching class.
 */
package app.marketplace

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.marketplace.ReviewAdapter as ReviewListAdapter
import viewtype.ReviewViewType

import com.mellavel.R

import unnamed.MarketReview
import unnamed.MarketReviewReply

/**
 * comments is expected to hold MarketReview and MarketReviewReply objects; elements of any other
 * type are counted but never bound.
 */
class ReviewAdapter(val context: Context, val comments:List<Any>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){


     class ReviewViewHolder(view: View): RecyclerView.ViewHolder(view){
        val name: TextView = view.findViewById<TextView>(R.id.reviewUserName)
        val comment: TextView = view.findViewById<TextView>(R.id.reviewUserComment)
        val ratingBar: RatingBar = view.findViewById<RatingBar>(R.id.reviewUserRatingBar)
    }
   class ReplyViewHolder(view: View): RecyclerView.ViewHolder(view){
        val name: TextView = view.findViewById<TextView>(R.id.revieverNameValue)
        val comment: TextView = view.findViewById<TextView>(R.id.reviewCommentValue)
    }

    override fun getItemCount(): Int {
        return this.comments.count()
    }

    /**
     * Items of neither class return 0, which onCreateViewHolder handles like any other non-reply
     * value.
     */
    override fun getItemViewType(position: Int): Int {
        val comment = this.comments[position]
        if (comment is MarketReview){
            return  ReviewViewType.REVIEW_VIEW_HOLDER.value
        }
        else if (comment is MarketReviewReply){
            return  ReviewViewType.REPLY_VIEW_HOLDER.value
        }
        return   0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ReviewListAdapter.ReviewViewHolder){
            val value = this.comments[position]
            if (value is MarketReview){
                // A null or empty name falls back to the localized anonymous label instead of
                // leaving the name row empty.
                if (value.reviewName.isNullOrEmpty()){
                    holder.name.text = this.context.getString(R.string.anonymous)
                }
                else{
                    holder.name.text = value.reviewName
                }
                holder.comment.text = value.review
                // A missing rating becomes "0", so the bar shows zero stars; String.toFloat throws
                // NumberFormatException for text that is not a number, such as "good".
                holder.ratingBar.rating = (value.rating ?: "0").toFloat()
            }

        }
        else if (holder is ReviewListAdapter.ReplyViewHolder){
            val value = this.comments[position]
            if (value is MarketReviewReply){
                // Replies use the same anonymous fallback but have no rating bar.
                if (value.reviewName.isNullOrEmpty()){
                    holder.name.text = this.context.getString(R.string.anonymous)
                }
                else{
                    holder.name.text = value.reviewName
                }
                holder.comment.text = value.review;
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Only the reply value picks the reply layout; every other value gets the review layout.
        if(viewType == ReviewViewType.REPLY_VIEW_HOLDER.value){
            val view = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_review_reply_cell,parent,false);
            return ReviewListAdapter.ReplyViewHolder(view)
        }
        else{
            val view = LayoutInflater.from(parent.context).inflate(R.layout.marketplace_user_review_cell,parent,false)
            return ReviewListAdapter.ReviewViewHolder(view)
        }
    }
}

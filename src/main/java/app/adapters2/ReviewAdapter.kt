/*
 * Shows a mixed list of market reviews and replies in one RecyclerView, choosing each row's layout
 * from the item's runtime class. getItemViewType maps each element of comments to a view type.
 * onCreateViewHolder inflates the reply cell for the reply type and the review cell for every
 * other type. onBindViewHolder fills a holder only when the item at that position has the matching
 * class. The list is read by index on every call, so its size and order must match what the
 * adapter was last notified of.
 */
package app.adapters2

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RatingBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import viewtype.ReviewViewType

import com.mellavel.R

import java.text.SimpleDateFormat

import unnamed.MarketReview
import unnamed.MarketReviewReply

class ReviewAdapter constructor(
    val context: Context,
    val comments : List<Any>

): RecyclerView.Adapter<RecyclerView.ViewHolder>(){

    /**
     * Holds the review cell's name, comment and rating views, looked up once when the cell is
     * inflated.
     */
    class ReviewViewHolder(view: View):RecyclerView.ViewHolder(view){
        val userNameText: TextView = view.findViewById(R.id.reviewUserName)
        val userCommentText: TextView = view.findViewById(R.id.reviewUserComment)
        val ratingBar: RatingBar = view.findViewById(R.id.reviewUserRatingBar)
    }

    class ReplyViewHolder(view: View):RecyclerView.ViewHolder(view){
        val reviewerNameText: TextView = view.findViewById(R.id.revieverNameValue)
        val replyCommentText: TextView = view.findViewById(R.id.reviewCommentValue)
        val replyDateText: TextView = view.findViewById(R.id.reviewDateValue)
    }

    override fun getItemViewType(position: Int): Int {

       // The item's class, not its position, picks the type; anything that is neither a review nor
       // a reply maps to 0.
       return when(comments[position]){
            is MarketReview -> ReviewViewType.REVIEW_VIEW_HOLDER.viewType
            is MarketReviewReply -> ReviewViewType.REPLY_VIEW_HOLDER.viewType
            else -> 0
        }
    }

    override fun getItemCount(): Int {

        return comments.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if(holder is ReviewViewHolder){
            comments[position].let {
                if(it is MarketReview){
                   // Null and empty names both fall back to the anonymous label. Both branches set
                   // the text, so a recycled cell never keeps the previous row's name.
                   if(it.reviewName != null && it.reviewName != ""){
                       holder.userNameText.text = it.reviewName

                   }else{
                       holder.userNameText.text = context.getString(R.string.anonymous)

                   }
                    holder.userCommentText.text = it.review
                    // A missing rating shows as 0 stars. A present one must parse as a float:
                    // "4.5" gives 4.5, while non-numeric text throws NumberFormatException.
                    holder.ratingBar.rating = (it.rating ?: "0").toFloat()
                }
            }

        }else if (holder is ReplyViewHolder){
            comments[position].let {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd")
                if(it is MarketReviewReply){
                    // Replies use the same name rule as reviews: null or empty falls back to the
                    // anonymous label.
                    if(it.reviewName != null && it.reviewName != ""){
                        holder.reviewerNameText.text = it.reviewName

                    }else{
                        holder.reviewerNameText.text = context.getString(R.string.anonymous)

                    }
                   holder.replyCommentText.text = it.review
                }
            }

        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
       val layoutInflater = LayoutInflater.from(parent.context)
        val cellForRow : View

        // Only the reply type gets the reply layout; every other view type value gets the review
        // layout.
        if(viewType == ReviewViewType.REPLY_VIEW_HOLDER.viewType){
            cellForRow = layoutInflater.inflate(R.layout.marketplace_review_reply_cell,parent,false)
            return ReplyViewHolder(cellForRow)
        }else{
            cellForRow = layoutInflater.inflate(R.layout.marketplace_user_review_cell,parent,false)
            return ReviewViewHolder(cellForRow)
        }

    }
}

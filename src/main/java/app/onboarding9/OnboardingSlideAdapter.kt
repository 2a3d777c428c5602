/*
 * Supplies onboarding slides to a RecyclerView: each item inflates one slide layout, fills title,
 * description and icon from the matching IntroSlide, then starts looping float animations on up to
 * four decorative child views. onCreateViewHolder inflates, onBindViewHolder binds and animates,
 * and getItemCount follows the list size. The only state kept between bindings is each decorative
 * view's running animator, stored in that view's tag under the view's own id so a later bind can
 * cancel it.
 */
package app.onboarding9

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.onboarding10.IntroSlide
import com.mellavel.R

/**
 * The list is read by position on every bind, and its size sets the item count.
 */
class OnboardingSlideAdapter(
    val introSlides: List<IntroSlide>
) : RecyclerView.Adapter<OnboardingSlideAdapter.SlideViewHolder>() {

    /**
     * Looks up the three slide views once per inflated item, so bind only assigns values.
     */
    inner class SlideViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val imageView: ImageView = view.findViewById(R.id.slideImage)
        val titleView: TextView = view.findViewById(R.id.slideTitle)
        val descriptionView: TextView = view.findViewById(R.id.slideDescription)

        fun bind(introSlide: IntroSlide) {
            titleView.text = introSlide.title
            descriptionView.text = introSlide.description
            // icon is used as a drawable resource id.
            imageView.setImageResource(introSlide.icon)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SlideViewHolder {
        // attachToRoot is false because the RecyclerView attaches the item view itself.
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.onboarding_slide_item_container, parent, false)
        return SlideViewHolder(view)
    }

    override fun onBindViewHolder(holder: SlideViewHolder, position: Int) {
        // Binding runs for every item shown, recycled holders included, so the animations are
        // restarted here rather than once at creation.
        holder.bind(introSlides[position])
        
        // Start smooth decorative animations
        animateDecorElements(holder.itemView)
    }
    
    /**
     * Runs the same steps for decorElement1, decorElement2, bubble1 and bubble2: skip a view the
     * layout lacks, stop its old animation, reset it to 0 and start a new looping animator.
     */
    fun animateDecorElements(view: View) {
        // Animate decorative elements with subtle floating effect - continuous animation
        val decor1 = view.findViewById<View>(R.id.decorElement1)
        if (decor1 != null) {
            // Both the view animation and the tagged property animator are stopped; without the
            // cancel a recycled view would run two animators on translationY.
            decor1.clearAnimation()
            (decor1.getTag(R.id.decorElement1) as? android.animation.Animator)?.cancel()
            // Reset so the new cycle starts from rest even if the old one was stopped mid-swing.
            decor1.setTranslationY(0f)
            // Example: over 3000 ms the view goes 0, -20, 0, 20, 0 pixels, five values spaced
            // evenly along the eased cycle, so it ends where it started and RESTART loops without
            // a jump.
            val float1 = android.animation.ObjectAnimator.ofFloat(decor1, "translationY", 0f, -20f, 0f, 20f, 0f).apply {
                // Stored under the view's own id so the next call can find and cancel this
                // animator.
                decor1.setTag(R.id.decorElement1, this)
                duration = 3000L
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.RESTART
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            }
            float1.start()
        }
        
        val decor2 = view.findViewById<View>(R.id.decorElement2)
        if (decor2 != null) {
            decor2.clearAnimation()
            (decor2.getTag(R.id.decorElement2) as? android.animation.Animator)?.cancel()
            decor2.setTranslationY(0f)
            // A smaller, faster swing of 15 px each way in 2000 ms, so the two elements drift out
            // of step.
            val float2 = android.animation.ObjectAnimator.ofFloat(decor2, "translationY", 0f, -15f, 0f, 15f, 0f).apply {
                decor2.setTag(R.id.decorElement2, this)
                duration = 2000L
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.RESTART
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            }
            float2.start()
        }
        
        // Animate bubbles with gentle floating - continuous animation
        val bubble1 = view.findViewById<View>(R.id.bubble1)
        if (bubble1 != null) {
            bubble1.clearAnimation()
            (bubble1.getTag(R.id.bubble1) as? android.animation.Animator)?.cancel()
            bubble1.setTranslationY(0f)
            // bubble1 uses the same 20 px, 3000 ms cycle as decorElement1.
            val float1 = android.animation.ObjectAnimator.ofFloat(bubble1, "translationY", 0f, -20f, 0f, 20f, 0f).apply {
                bubble1.setTag(R.id.bubble1, this)
                duration = 3000L
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.RESTART
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            }
            float1.start()
        }
        
        val bubble2 = view.findViewById<View>(R.id.bubble2)
        if (bubble2 != null) {
            bubble2.clearAnimation()
            (bubble2.getTag(R.id.bubble2) as? android.animation.Animator)?.cancel()
            bubble2.setTranslationY(0f)
            // bubble2 uses the same 15 px, 2000 ms cycle as decorElement2.
            val float2 = android.animation.ObjectAnimator.ofFloat(bubble2, "translationY", 0f, -15f, 0f, 15f, 0f).apply {
                bubble2.setTag(R.id.bubble2, this)
                duration = 2000L
                repeatCount = android.animation.ObjectAnimator.INFINITE
                repeatMode = android.animation.ObjectAnimator.RESTART
                interpolator = android.view.animation.AccelerateDecelerateInterpolator()
            }
            float2.start()
        }
    }

    override fun getItemCount(): Int {
        return introSlides.size
    }
}

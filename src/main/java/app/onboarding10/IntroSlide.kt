/*
 * Holds the text, drawable id and type of one onboarding slide, and builds slides from a drawable
 * name looked up at runtime.
 */
package app.onboarding10

import android.content.Context

data class IntroSlide(
    val title: String, 
    val description: String, 
    val icon: Int,
    val isRemoteConfigSlide: Boolean = false,
    val slideType: SlideType = SlideType.REGULAR
) {
    companion object {
        fun create(
            title: String, 
            description: String, 
            iconResourceName: String, 
            context: Context,
            slideType: SlideType
        ): IntroSlide {
            val resourceId = context.resources.getIdentifier(
                iconResourceName,
                "drawable",
                context.packageName
            )
            // getIdentifier returns 0 for an unknown name, so the slide falls back to
            // onboarding_default. If that drawable is also absent, the icon stays 0.
            val iconResource = if (resourceId == 0) {
                context.resources.getIdentifier(
                    "onboarding_default",
                    "drawable",
                    context.packageName
                )
            } else {
                resourceId
            }
            return IntroSlide(title, description, iconResource, isRemoteConfigSlide = true, slideType = slideType)
        }
    }
}

package app.onboarding

import android.text.style.BulletSpan

object SpanFactory {
    fun createBulletSpan(gapWidth: Int, color: Int, bulletRadius: Int) = BulletSpan(gapWidth, color, bulletRadius)
}

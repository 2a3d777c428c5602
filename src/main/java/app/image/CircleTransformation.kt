/*
 * Crops a bitmap to a centred square and draws it as an anti-aliased circle on a new bitmap, as a
 * Picasso transformation cached under the key "circle". For a 200x100 source, size is 100 and the
 * crop starts at x 50, y 0.
 */
package app.image

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader

import com.squareup.picasso.Transformation

class CircleTransformation : Transformation {

    override fun transform(source: Bitmap): Bitmap? {
        val size = Math.min(source.width, source.height)
        val squared = Bitmap.createBitmap(
            source,
            (source.width - size) / 2,
            (source.height - size) / 2,
            size,
            size
        )

        // createBitmap can hand back the source itself when the crop covers all of it, so the
        // source is recycled only when a new square was made.
        if (squared != source) {
            source.recycle()
        }

        // If the crop has no config, output stays null and null is returned.
        val output = squared.config?.let { Bitmap.createBitmap(size, size, it) }
        val canvas = output?.let { Canvas(it) }
        val paint = Paint().apply {
            shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            isAntiAlias = true
        }

        val radius = size / 2f
        canvas?.drawCircle(radius, radius, radius, paint)

        squared.recycle()
        return output
    }

    override fun key(): String = "circle"
}

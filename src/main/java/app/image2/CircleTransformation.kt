/*
 * Picasso transformation that crops a bitmap to its centred square and draws it as an anti-aliased
 * circle.
 */
package app.image2

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.squareup.picasso.Transformation

class CircleTransformation : Transformation {
    override fun transform(source: Bitmap): Bitmap? {
        val size = Math.min(source.width, source.height)
        // For a 200x100 source, size is 100, x is 50 and y is 0.
        val x = ((source.width - size) / 2)
        val y = ((source.height - size) / 2)
        val squaredBitmap = Bitmap.createBitmap(source, x, y, size, size)
        // The crop can return the source itself, so source is recycled only when a separate bitmap
        // was made.
        if (squaredBitmap != source) {
            source.recycle()
        }
        val paint: Paint
        val config = squaredBitmap.config
        // With a null config, no bitmap or canvas is made and the method returns null.
        val bitmap = if (config != null) Bitmap.createBitmap(size, size, config) else null
        val canvas = if (bitmap != null) Canvas(bitmap) else null
        paint = Paint()
        val shader = BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint.shader = shader
        paint.isAntiAlias = true
        val r = size / 2f
        canvas?.drawCircle(r, r, r, paint)
        squaredBitmap.recycle()
        return bitmap
    }
    /**
     * Picasso uses this key to tell cached transformed images apart.
     */
    override fun key(): String {
        return "circle"
    }
}

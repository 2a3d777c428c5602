/*
 * Wraps one Android Bitmap, exposed read-only through the image property.
 */
package app.image3

import android.graphics.Bitmap

class ImageHolder(val image: Bitmap)

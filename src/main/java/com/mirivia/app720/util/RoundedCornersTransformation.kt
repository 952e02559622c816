/*
 * Picasso transformation that crops a bitmap to its centered square and paints it into a new
 * bitmap with rounded corners of the given radius. A clamped shader fills only the pixels inside
 * the rounded rectangle, leaving the corners empty.
 */
package com.mirivia.app720.util

import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import com.squareup.picasso.Transformation

class RoundedCornersTransformation(private val radius: Float) : Transformation {
    override fun transform(source: Bitmap): Bitmap {
        // The square side is the shorter edge; for example, 400x300 gives 300, with offsets (50,
        // 0).
        val size = Math.min(source.width, source.height)

        val bitmap = Bitmap.createBitmap(
            source,
            (source.width - size) / 2,
            (source.height - size) / 2,
            size,
            size
        )

        // Picasso expects the source to be recycled when a different bitmap is returned.
        if (bitmap != source) {
            source.recycle()
        }
        val output = Bitmap.createBitmap(
            size,
            size,
            source.config
        )

        val canvas = Canvas(output)

        val paint = Paint()
        val shader = BitmapShader(
            bitmap, Shader.TileMode.CLAMP,
            Shader.TileMode.CLAMP
        )
        paint.setShader(shader)
        paint.setAntiAlias(true)
        val rect = RectF(
            0.0f,
            0.0f,
            size.toFloat(),
            size.toFloat()
        )
        canvas.drawRoundRect(rect, radius, radius, paint)
        // When no crop was needed, bitmap is the source itself, so this also recycles the source.
        bitmap.recycle()
        return output
    }

    override fun key(): String {
        return "rounded_corners";
    }
}

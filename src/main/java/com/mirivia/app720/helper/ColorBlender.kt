package com.mirivia.app720.helper

/**
 * Utility object for blending colors.
 */
object ColorBlender {
    /**
     * Blends two colors together based on a given ratio.
     *
     * @param color1 The first color.
     * @param color2 The second color.
     * @param ratio The ratio between 0 and 1, with 0 giving `color2` and 1 giving `color1`.
     * @return The blended color.
     */
    fun blendColors(
        color1: Int,
        color2: Int,
        ratio: Float,
    ): Int {
        val inverseRatio = 1f - ratio
        // Each channel is weighted separately; e.g. red 255 and 0 at ratio 0.25 gives 63.75,
        // truncated to 63.
        val r = (color1 shr 16 and 0xFF) * ratio + (color2 shr 16 and 0xFF) * inverseRatio
        val g = (color1 shr 8 and 0xFF) * ratio + (color2 shr 8 and 0xFF) * inverseRatio
        val b = (color1 and 0xFF) * ratio + (color2 and 0xFF) * inverseRatio
        // The 0xFF mask keeps alpha unsigned despite the arithmetic shift.
        val a = (color1 shr 24 and 0xFF) * ratio + (color2 shr 24 and 0xFF) * inverseRatio

        return (a.toInt() and 0xFF) shl 24 or
                ((r.toInt() and 0xFF) shl 16) or
                ((g.toInt() and 0xFF) shl 8) or
                (b.toInt() and 0xFF)
    }
}

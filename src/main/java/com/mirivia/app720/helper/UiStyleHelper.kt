/*
 * Builds backgrounds and touch feedback for views, buttons and floating action buttons from a
 * single base colour. Ripple colours are the base colour blended 60% with white (-1). On API 21
 * and above, ripples are RippleDrawables masked by a shape with 3-unit rounded corners. On older
 * versions, the helpers fall back to a plain drawable or a pressed-state list. It also loads a
 * resource image into a Fresco view and builds corner-radius arrays for GradientDrawable.
 */
package com.mirivia.app720.helper

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.graphics.drawable.ShapeDrawable
import android.graphics.drawable.StateListDrawable
import android.graphics.drawable.shapes.RoundRectShape
import android.net.Uri
import android.os.Build
import android.view.View
import android.widget.Button
import androidx.core.content.ContextCompat
import com.facebook.drawee.generic.RoundingParams
import com.facebook.drawee.view.SimpleDraweeView
import com.github.clans.fab.FloatingActionButton
import com.github.clans.fab.FloatingActionMenu
import java.util.Arrays

object UiStyleHelper {

    /**
     * Weight of the base colour when blending ripple colours with white.
     */
    private const val rippleAlpha = 0.6f

    /**
     * Weight of the base colour in the pre-21 pressed shade, which is paler than the ripple.
     */
    private const val shadeAlpha = 0.2f

    private fun createRoundedMask(color: Int): Drawable {
        // Eight values give an x and y radius for each of the four corners, and all are set to 3.
        val roundedCornersMaskShape = FloatArray(8)
        Arrays.fill(roundedCornersMaskShape, 3f)
        val maskShape = RoundRectShape(roundedCornersMaskShape, null, null)
        val maskDrawable = ShapeDrawable(maskShape)
        maskDrawable.paint.color = color
        return maskDrawable
    }

    private fun createStateBackground(color: Int, pressedColor: Int): StateListDrawable {
        val shadeBackgroundDrawable = StateListDrawable()
        // Pressed, focused and activated all share the shade. The empty state set is added last
        // because a StateListDrawable uses the first state that matches.
        shadeBackgroundDrawable.addState(intArrayOf(android.R.attr.state_pressed), ColorDrawable(pressedColor))
        shadeBackgroundDrawable.addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(pressedColor))
        shadeBackgroundDrawable.addState(intArrayOf(android.R.attr.state_activated), ColorDrawable(pressedColor))
        shadeBackgroundDrawable.addState(IntArray(0), ColorDrawable(color))
        return shadeBackgroundDrawable
    }

    /**
     * fraction is the weight of from, and alpha is dropped, so the result is opaque. For example,
     * a red of 200 blended with white at 0.6 gives 200*0.6 + 255*0.4 = 222.
     */
    fun blendColors(from: Int, to: Int, fraction: Float): Int {
        return Color.rgb(
            (Color.red(from) * fraction + Color.red(to) * (1 - fraction)).toInt(),
            (Color.green(from) * fraction + Color.green(to) * (1 - fraction)).toInt(),
            (Color.blue(from) * fraction + Color.blue(to) * (1 - fraction)).toInt()
        )
    }

    fun applyBackground(view: View, color: Int, light: Boolean, cornerRadii: FloatArray? = null, lineThickness: Int? = null) {
        // Clearing the state list animator on API 21+ removes a Button's default press elevation
        // animation.
        if (view is Button && Build.VERSION.SDK_INT >= 21) {
            view.stateListAnimator = null
        }
        val drawable = GradientDrawable()
        drawable.shape = GradientDrawable.RECTANGLE
        // Rounded corners and a stroke are applied only when both radii and a positive thickness
        // are given. Otherwise the background is a plain square rectangle.
        if (cornerRadii != null && lineThickness != null && lineThickness > 0) {
            drawable.cornerRadii = cornerRadii
            drawable.setStroke(lineThickness, color)
        }
        // In light mode the fill is white, and the colour shows only through the stroke, when one
        // was set.
        drawable.setColor(if (light) -1 else color)

        if (Build.VERSION.SDK_INT >= 21) {
            val rippleColor = blendColors(color, -1, rippleAlpha)
            view.background = RippleDrawable(ColorStateList.valueOf(rippleColor), drawable, createRoundedMask(rippleColor))
        } else {
            view.background = drawable
        }
    }

    fun styleFab(context: Context, floatingActionButton: FloatingActionButton, iconRes: Int, normalColor: Int, iconTint: Int) {
        val iconDrawable = ContextCompat.getDrawable(context, iconRes)!!
        iconDrawable.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)
        floatingActionButton.setImageDrawable(iconDrawable)
        floatingActionButton.colorNormal = normalColor
        // A white button gets no ripple colour, because blending white with white gives white
        // again.
        if (normalColor != -1) {
            floatingActionButton.colorRipple = blendColors(normalColor, -1, rippleAlpha)
        }
    }

    fun styleFabMenu(context: Context, floatingActionMenu: FloatingActionMenu, iconRes: Int, normalColor: Int, iconTint: Int) {
        val iconDrawable = ContextCompat.getDrawable(context, iconRes)!!
        iconDrawable.setColorFilter(iconTint, PorterDuff.Mode.SRC_ATOP)
        floatingActionMenu.menuIconView.setImageDrawable(iconDrawable)
        floatingActionMenu.menuButtonColorNormal = normalColor
        if (normalColor != -1) {
            floatingActionMenu.menuButtonColorRipple = blendColors(normalColor, -1, rippleAlpha)
        }
    }

    fun loadResourceImage(simpleDraweeView: SimpleDraweeView, resId: Int, backgroundColor: Int, tint: Int) {
        simpleDraweeView.setImageURI(Uri.Builder().scheme("res").path(resId.toString()).build())
        simpleDraweeView.setColorFilter(tint)
        simpleDraweeView.setBackgroundColor(backgroundColor)
        val hierarchy = simpleDraweeView.hierarchy
        hierarchy.setRoundingParams(RoundingParams())
    }

    fun createRippleDrawable(color: Int): Drawable {
        val rippleColor = blendColors(color, -1, rippleAlpha)
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // On API 21+, the ripple plays over a white fill.
            RippleDrawable(ColorStateList.valueOf(rippleColor), ColorDrawable(-1), createRoundedMask(rippleColor))
        } else {
            val shadeColor = blendColors(color, -1, shadeAlpha)
            // Before API 21, the background is white at rest and 20% base colour blended with
            // white when pressed, focused or activated.
            createStateBackground(-1, shadeColor)
        }
    }

    /**
     * The first and last radius pairs follow top, and the middle two pairs follow bottom. For
     * example, top=true, bottom=false and radius 8 give [8,8,0,0,0,0,8,8].
     */
    fun createCornerRadii(top: Boolean, bottom: Boolean, radius: Float): FloatArray {
        val rx = if (top) radius else 0f
        val by = if (bottom) radius else 0f
        val lx = if (bottom) radius else 0f
        val ty = if (top) radius else 0f
        return floatArrayOf(rx, rx, lx, lx, by, by, ty, ty)
    }
}

// Stand-in for Google Play services maps (the Play services app is not on these machines): a marker image, made
// by BitmapDescriptorFactory from a bitmap, a drawable resource or a hue of the default pin.
package com.google.android.gms.maps.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;

public final class BitmapDescriptor {
    final Bitmap bitmap;
    final int resourceId;
    /** Hue of the default pin (stand-in internals, read by MapView). */
    public final float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    /** The image to draw, or null for the default pin in {@link #hue} (stand-in internals, used by MapView). */
    public Bitmap resolve(Context context) {
        if (bitmap != null || resourceId == 0) return bitmap;
        Drawable drawable = ContextCompat.getDrawable(context, resourceId);
        if (drawable == null) return null;
        int width = Math.max(1, drawable.getIntrinsicWidth()), height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(image));
        return image;
    }
}

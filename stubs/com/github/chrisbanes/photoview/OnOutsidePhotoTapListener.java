// Stand-in for PhotoView 2.x (com.github.chrisbanes:PhotoView), which the Maven registry reached here does not
// serve: called when a tap lands on the view outside the shown photo.
package com.github.chrisbanes.photoview;

import android.widget.ImageView;

public interface OnOutsidePhotoTapListener {
    void onOutsidePhotoTap(ImageView imageView);
}

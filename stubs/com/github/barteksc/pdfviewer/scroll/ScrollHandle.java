// Stand-in for barteksc's android-pdf-viewer (not served by the Maven registry reached here): the type of the
// Configurator's scrollHandle option. The app passes null (no handle), so no member of it is called.
package com.github.barteksc.pdfviewer.scroll;

/**
 * Empty here, unlike the library's ScrollHandle, which declares the methods the viewer calls to
 * lay out, show, hide and move the handle.
 */
public interface ScrollHandle {
}

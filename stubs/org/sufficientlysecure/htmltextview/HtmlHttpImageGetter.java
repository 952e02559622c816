// Stand-in for HtmlTextView's HtmlHttpImageGetter (org.sufficientlysecure:html-textview), which the Maven registry
// reached here does not serve. Each <img> gets an empty drawable at once; the image is downloaded over HTTP on a
// background thread, decoded, scaled to the text view's width when wider, and the text is laid out again with it.
package org.sufficientlysecure.htmltextview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.widget.TextView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HtmlHttpImageGetter implements Html.ImageGetter {
    private static final ExecutorService LOADER = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "HtmlHttpImageGetter");
        thread.setDaemon(true);
        return thread;
    });

    private final TextView container;

    public HtmlHttpImageGetter(TextView textView) {
        this.container = textView;
    }

    @Override
    public Drawable getDrawable(String source) {
        UrlDrawable urlDrawable = new UrlDrawable();
        if (source == null || source.isEmpty()) return urlDrawable;
        LOADER.execute(() -> {
            Bitmap bitmap = download(source);
            if (bitmap == null) return;
            container.post(() -> {
                BitmapDrawable drawable = new BitmapDrawable(container.getResources(), bitmap);
                int width = bitmap.getWidth(), height = bitmap.getHeight();
                int available = container.getWidth() - container.getPaddingLeft() - container.getPaddingRight();
                if (available > 0 && width > available) {
                    height = height * available / width;
                    width = available;
                }
                drawable.setBounds(0, 0, width, height);
                urlDrawable.drawable = drawable;
                urlDrawable.setBounds(0, 0, width, height);
                // Setting the same text again makes the view measure the spans with the new bounds.
                container.setText(container.getText());
            });
        });
        return urlDrawable;
    }

    private static Bitmap download(String source) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            try (InputStream in = connection.getInputStream()) {
                return BitmapFactory.decodeStream(in);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }

    /** Placeholder span drawable that draws the downloaded image once it is there. */
    static class UrlDrawable extends BitmapDrawable {
        Drawable drawable;

        @Override
        public void draw(Canvas canvas) {
            if (drawable != null) drawable.draw(canvas);
        }
    }
}

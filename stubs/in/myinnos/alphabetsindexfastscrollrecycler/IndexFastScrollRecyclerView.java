// Stand-in for myinnos' AlphabetIndex-Fast-Scroll-RecyclerView (IndexFastScrollRecyclerView): the library is not
// served by the Maven registry reached here. Written from the app's calls: a RecyclerView that draws an index bar
// of its adapter's sections (the adapter is a SectionIndexer) on its right edge; touching a letter scrolls to the
// first item of that section. Colours, margin, opacity and visibility are the setters the app calls.
package in.myinnos.alphabetsindexfastscrollrecycler;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class IndexFastScrollRecyclerView extends RecyclerView {
    private int indexBarColor = Color.BLACK;
    private int indexBarTextColor = Color.WHITE;
    private float indexBarMargin;
    private float indexBarTransparentValue = 0.6f;
    private boolean indexBarVisible = true;
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF barRect = new RectF();
    private boolean touchingBar;

    public IndexFastScrollRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public IndexFastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public IndexFastScrollRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Custom attributes from the layout are not read here, unlike the library, which takes its
        // bar settings from XML too, so only these setters change the bar.
        indexBarMargin = dp(5);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics()));
    }

    private float dp(float value) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public void setIndexBarColor(String color) {
        indexBarColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexBarTextColor(String color) {
        indexBarTextColor = Color.parseColor(color);
        invalidate();
    }

    public void setIndexbarMargin(float margin) {
        indexBarMargin = margin;
        invalidate();
    }

    public void setIndexBarTransparentValue(float value) {
        indexBarTransparentValue = value;
        invalidate();
    }

    public void setIndexBarVisibility(boolean shown) {
        indexBarVisible = shown;
        invalidate();
    }

    // As in the library, the sections are read from the adapter when it is set and each time its data changes.
    private Object[] sections;
    private final AdapterDataObserver sectionsObserver = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            readSections();
        }
    };

    @Override
    public void setAdapter(@Nullable Adapter adapter) {
        Adapter<?> old = getAdapter();
        if (old instanceof SectionIndexer) old.unregisterAdapterDataObserver(sectionsObserver);
        super.setAdapter(adapter);
        if (adapter instanceof SectionIndexer) adapter.registerAdapterDataObserver(sectionsObserver);
        readSections();
    }

    private void readSections() {
        Adapter<?> adapter = getAdapter();
        Object[] read = adapter instanceof SectionIndexer ? ((SectionIndexer) adapter).getSections() : null;
        sections = read == null || read.length == 0 ? null : read;
        invalidate();
    }

    private Object[] sections() {
        return sections;
    }

    private boolean updateBarRect() {
        Object[] sections = sections();
        if (!indexBarVisible || sections == null || getWidth() == 0) return false;
        float width = dp(20);
        barRect.set(getWidth() - indexBarMargin - width, indexBarMargin, getWidth() - indexBarMargin, getHeight() - indexBarMargin);
        return true;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!updateBarRect()) return;
        Object[] sections = sections();
        barPaint.setColor(indexBarColor);
        barPaint.setAlpha((int) (255 * indexBarTransparentValue));
        canvas.drawRoundRect(barRect, dp(5), dp(5), barPaint);
        textPaint.setColor(indexBarTextColor);
        float sectionHeight = barRect.height() / sections.length;
        for (int i = 0; i < sections.length; i++) {
            float y = barRect.top + sectionHeight * i + (sectionHeight - textPaint.ascent() - textPaint.descent()) / 2;
            canvas.drawText(String.valueOf(sections[i]), barRect.centerX(), y, textPaint);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN && updateBarRect() && barRect.contains(ev.getX(), ev.getY())) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touchingBar = updateBarRect() && barRect.contains(ev.getX(), ev.getY());
        }
        if (touchingBar) {
            Object[] sections = sections();
            if (sections != null) {
                int section = (int) ((ev.getY() - barRect.top) / (barRect.height() / sections.length));
                section = Math.max(0, Math.min(sections.length - 1, section));
                // Scrolls without the library's preview of the touched letter.
                int position = ((SectionIndexer) getAdapter()).getPositionForSection(section);
                if (getLayoutManager() instanceof LinearLayoutManager) {
                    ((LinearLayoutManager) getLayoutManager()).scrollToPositionWithOffset(position, 0);
                } else {
                    scrollToPosition(position);
                }
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) touchingBar = false;
            return true;
        }
        return super.onTouchEvent(ev);
    }
}

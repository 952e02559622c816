// Stand-in for co.lujun:androidtagview's TagContainerLayout (AndroidTagView): the library is not served by the
// Maven registry reached here. Written from the app's calls: a ViewGroup that shows its tags as rounded labels,
// laid out in rows that wrap; the border, background and text colours set before addTag apply to that tag.
package co.lujun.androidtagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TagContainerLayout extends ViewGroup {
    private final List<String> tags = new ArrayList<>();
    private int tagBorderColor = 0xff888888;
    private int tagBackgroundColor = 0xffdddddd;
    private int tagTextColor = 0xff333333;
    private final int spacing;
    private final int padding;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The attrs go only to ViewGroup. None of the library's own XML attributes (tag colours,
     * intervals, gravity, max lines) is read here, unlike the real TagContainerLayout. Tag styling
     * set in a layout file therefore has no effect, and only the setters change it.
     */
    public TagContainerLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        spacing = dp(5);
        padding = dp(8);
    }

    private int dp(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    public int getTagBorderColor() { return tagBorderColor; }
    public void setTagBorderColor(int color) { tagBorderColor = color; }
    public int getTagBackgroundColor() { return tagBackgroundColor; }
    public void setTagBackgroundColor(int color) { tagBackgroundColor = color; }
    public int getTagTextColor() { return tagTextColor; }
    public void setTagTextColor(int color) { tagTextColor = color; }

    public List<String> getTags() {
        return new ArrayList<>(tags);
    }

    public void addTag(String text) {
        tags.add(text);
        TextView tagView = new TextView(getContext());
        tagView.setText(text);
        tagView.setTextColor(tagTextColor);
        tagView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        tagView.setGravity(Gravity.CENTER);
        tagView.setSingleLine(true);
        tagView.setPadding(padding, dp(3), padding, dp(3));
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(15));
        background.setColor(tagBackgroundColor);
        background.setStroke(Math.max(1, dp(0.5f)), tagBorderColor);
        tagView.setBackground(background);
        addView(tagView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void removeAllTags() {
        tags.clear();
        removeAllViews();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, maxWidth), maxWidth == Integer.MAX_VALUE ? MeasureSpec.UNSPECIFIED : MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
            int w = child.getMeasuredWidth();
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            x += w + spacing;
            widest = Math.max(widest, x - spacing);
            rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
        }
        height += rowHeight;
        int width = widest + getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec),
                resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }
}

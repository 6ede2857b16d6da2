/*
 * Draws one horizontal bar per page of an attached ViewPager, with the selected page's bar opaque.
 * setViewPager must run before the first draw, because onDraw reads the page count through the
 * pager. A page-change listener keeps currentPage in step and asks for a redraw.
 */
package eldaren.gr1d.tutorial;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * A line for each page of a ViewPager; the current page's line is drawn opaque, the others faded.
 */
public class LinePageIndicator extends View {

    private ViewPager pager;
    int currentPage;
    private Paint paint = new Paint();

    public LinePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    public void setViewPager(ViewPager viewPager) {
        pager = viewPager;
        currentPage = pager.getCurrentItem();
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                currentPage = position;
                invalidate();
            }
        });
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = pager.getAdapter().getCount();
        float gap = getHeight();
        // The gap between bars equals the view height, so count bars and count - 1 gaps fill the
        // width exactly. For example, width 300, height 10 and 7 pages give (300 - 60) / 7 ≈ 34.3
        // per bar.
        float width = (getWidth() - gap * (count - 1)) / count;
        // The stroke is as thick as the view and runs along its vertical middle, so each bar fills
        // the view's height.
        paint.setStrokeWidth(getHeight());
        float y = getHeight() / 2f;
        for (int i = 0; i < count; i++) {
            float x = i * (width + gap);
            paint.setAlpha(i == currentPage ? 255 : 80);
            canvas.drawLine(x, y, x + width, y, paint);
        }
    }
}

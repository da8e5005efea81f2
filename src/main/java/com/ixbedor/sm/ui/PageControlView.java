/*
 * Draws page indicator dots for a ScrollLayout, at most six page dots at a time.
 * bindScrollViewGroup records the page count, draws the dots for the current screen, and registers
 * a listener that redraws them on each screen change. Each redraw removes all dots and rebuilds
 * them, with an extra plain dot marking pages before or after the window.
 */
package com.ixbedor.sm.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixbedor.sm.Common;
import com.ixbedor.sm.R;

public class PageControlView extends LinearLayout {
    private int count;
    private Context context;

    public void bindScrollViewGroup(ScrollLayout scrollViewGroup) {
        // The page count is read only here, so pages added to the layout later are not counted.
        this.count = scrollViewGroup.getChildCount();
        generatePageControl(scrollViewGroup.getCurrentScreenIndex());
        scrollViewGroup.setOnScreenChangeListener(new ScrollLayout.OnScreenChangeListener() {

            @Override
            public void onScreenChange(int currentIndex) {

                generatePageControl(currentIndex);
            }
        });
    }

    public PageControlView(Context context) {
        super(context);
        init(context);
    }

    public PageControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
    }

    private void generatePageControl(int currentIndex) {
        removeAllViews();
        final int pageNum = 6;
        int pageNo = currentIndex + 1;
        int currentNum = 0;
        int pageSum = count;
        LayoutParams lp =
                new LayoutParams((int) (Common.mCurDensity * 12), (int) (Common.mCurDensity * 12));
        lp.leftMargin = (int) (Common.mCurDensity * 5);
        lp.rightMargin = (int) (Common.mCurDensity * 5);

        if (pageSum > 1) {
            // Finds the start of the six-page window holding the current page: page 8 gives 8/6 =
            // 1, times 6 = 6, so pages 7 to 12 show; page 6 divides evenly and gives start 0,
            // pages 1 to 6.
            currentNum = pageNo % pageNum == 0 ? pageNo / pageNum - 1 : pageNo / pageNum;
            currentNum *= pageNum;
            // This is reached only when currentIndex is -1, where page 0 gives (0/6 - 1) * 6 = -6.
            if (currentNum < 0) {
                currentNum = 0;
            }

            if (pageNo > pageNum) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.img_dot_normal);
                addView(imageView, lp);
            }

            for (int i = 0; i < pageNum && pageSum >= 2; i++) {
                // Skips slots past the last page; for example, 10 pages with start 6 draws only
                // pages 7 to 10.
                if (currentNum + i + 1 <= pageSum) {
                    ImageView imageView = new ImageView(context);
                    if (currentNum + i + 1 == pageNo) {
                        imageView.setImageResource(R.drawable.img_dot_selected);
                    } else {
                        imageView.setImageResource(R.drawable.img_dot_normal);
                    }
                    addView(imageView, lp);
                }
            }

            // Adds a trailing dot when pages remain after the window; for example, 13 pages with
            // start 6 gives 13 > 12.
            if (pageSum > currentNum + pageNum) {
                ImageView imageView = new ImageView(context);
                imageView.setImageResource(R.drawable.img_dot_normal);
                addView(imageView, lp);
            }
        }

    }
}

// Stand-in for InfiniteIndicator's InfiniteIndicatorLayout: shows one slide at a time, a dot per
// slide, and moves to the next slide on a timer once auto scroll is started.
package cn.lightsky.infiniteindicator;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import cn.lightsky.infiniteindicator.slideview.BaseSliderView;

public class InfiniteIndicatorLayout extends FrameLayout {

    public enum IndicatorPosition {
        Center_Bottom(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);

        final int gravity;

        IndicatorPosition(int gravity) {
            this.gravity = gravity;
        }
    }

    private static final long INTERVAL = 2500;

    private final List<View> mPages = new ArrayList<View>();
    private final FrameLayout mPageFrame;
    private final LinearLayout mDots;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mCurrent;

    private final Runnable mNext = new Runnable() {
        @Override
        public void run() {
            if (!mPages.isEmpty()) {
                show((mCurrent + 1) % mPages.size());
            }
            mHandler.postDelayed(this, INTERVAL);
        }
    };

    public InfiniteIndicatorLayout(Context context) {
        this(context, null);
    }

    public InfiniteIndicatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPageFrame = new FrameLayout(context);
        addView(mPageFrame, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mDots = new LinearLayout(context);
        addView(mDots, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                IndicatorPosition.Center_Bottom.gravity));
    }

    public void addSlider(BaseSliderView slider) {
        View page = slider.getView();
        mPages.add(page);
        mPageFrame.addView(page, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        notifyDataChange();
    }

    public void RemoveAllSlider() {
        mPages.clear();
        mPageFrame.removeAllViews();
        mCurrent = 0;
        notifyDataChange();
    }

    public void setIndicatorPosition(IndicatorPosition position) {
        ((LayoutParams) mDots.getLayoutParams()).gravity = position.gravity;
        mDots.requestLayout();
    }

    /** Rebuilds the dots and shows the current slide. */
    public void notifyDataChange() {
        mDots.removeAllViews();
        int size = (int) (8 * getResources().getDisplayMetrics().density);
        for (int i = 0; i < mPages.size(); i++) {
            GradientDrawable dot = new GradientDrawable();
            dot.setShape(GradientDrawable.OVAL);
            dot.setColor(0xffffffff);
            View v = new View(getContext());
            v.setBackground(dot);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(size, size);
            lp.setMargins(size / 2, size / 2, size / 2, size / 2);
            mDots.addView(v, lp);
        }
        show(mPages.isEmpty() ? 0 : Math.min(mCurrent, mPages.size() - 1));
    }

    public void startAutoScroll() {
        mHandler.removeCallbacks(mNext);
        mHandler.postDelayed(mNext, INTERVAL);
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mNext);
        super.onDetachedFromWindow();
    }

    /**
     * Slides switch by visibility alone, with no swiping, unlike the library's ViewPager-based
     * layout.
     */
    private void show(int index) {
        mCurrent = index;
        for (int i = 0; i < mPages.size(); i++) {
            mPages.get(i).setVisibility(i == index ? VISIBLE : GONE);
        }
        for (int i = 0; i < mDots.getChildCount(); i++) {
            mDots.getChildAt(i).setAlpha(i == index ? 1f : 0.4f);
        }
    }
}

package flashlight.led.flashlight;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Horizontal list that, when a scroll ends, snaps the item nearest to its centre into the centre
 * and reports it as selected. Items can optionally be scaled down by their distance from the
 * centre.
 */
public class SnappingRecyclerView extends RecyclerView {

    public interface OnViewSelectedListener {
        void onSelected(View view, int position);
    }

    private final LinearLayoutManager linearLayoutManager;
    private OnViewSelectedListener onViewSelectedListener;
    private boolean viewScaling = true;

    public SnappingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        linearLayoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        setLayoutManager(linearLayoutManager);
    }

    public LinearLayoutManager getLinearLayoutManager() {
        return linearLayoutManager;
    }

    public void setOnViewSelectedListener(OnViewSelectedListener listener) {
        onViewSelectedListener = listener;
    }

    public void enableViewScaling(boolean enabled) {
        viewScaling = enabled;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).setScaleX(1f);
            getChildAt(i).setScaleY(1f);
        }
    }

    @Override
    public void onScrollStateChanged(int state) {
        super.onScrollStateChanged(state);
        if (state != SCROLL_STATE_IDLE) return;
        View center = findCenterView();
        if (center == null) return;
        int distance = distanceFromCenter(center);
        if (distance != 0) {
            // Settling ends in another idle state, which then reports the selection.
            smoothScrollBy(distance, 0);
        } else if (onViewSelectedListener != null) {
            onViewSelectedListener.onSelected(center, getChildAdapterPosition(center));
        }
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        if (!viewScaling) return;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            float share = Math.min(1f, Math.abs(distanceFromCenter(child)) / (getWidth() / 2f));
            child.setScaleX(1f - 0.3f * share);
            child.setScaleY(1f - 0.3f * share);
        }
    }

    private View findCenterView() {
        View nearest = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (nearest == null || Math.abs(distanceFromCenter(child)) < Math.abs(distanceFromCenter(nearest))) {
                nearest = child;
            }
        }
        return nearest;
    }

    // Signed distance in pixels from the list's centre to the child's centre
    private int distanceFromCenter(View child) {
        return (child.getLeft() + child.getRight()) / 2 - getWidth() / 2;
    }
}

package flashlight.led.flashlight.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;

import androidx.core.content.ContextCompat;

/**
 * On/off switch drawn from four drawables: the frame, the state drawable (a selector on checked)
 * shown inside the mask, and the slider at the off (left) or on (right) end. A tap toggles it.
 */
public class SwitchButton extends CompoundButton {

    private final Paint maskedPaint = new Paint();
    private Drawable frame, state, mask, slider;

    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        maskedPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        setClickable(true);
    }

    public void setDrawableResIds(int frameResId, int stateResId, int maskResId, int sliderResId) {
        frame = ContextCompat.getDrawable(getContext(), frameResId);
        state = ContextCompat.getDrawable(getContext(), stateResId);
        mask = ContextCompat.getDrawable(getContext(), maskResId);
        slider = ContextCompat.getDrawable(getContext(), sliderResId);
        drawableStateChanged();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        if (state != null) state.setState(getDrawableState());
        if (slider != null) slider.setState(getDrawableState());
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (frame == null) return;
        int width = getWidth(), height = getHeight();
        frame.setBounds(0, 0, width, height);
        frame.draw(canvas);

        // The state drawable shows only where the mask is opaque.
        int layer = canvas.saveLayer(0, 0, width, height, null);
        mask.setBounds(0, 0, width, height);
        mask.draw(canvas);
        canvas.saveLayer(0, 0, width, height, maskedPaint);
        state.setBounds(0, 0, width, height);
        state.draw(canvas);
        canvas.restoreToCount(layer);

        // A square slider as high as the switch, at the end that matches the state
        int left = isChecked() ? width - height : 0;
        int inset = height / 8;
        slider.setBounds(left + inset, inset, left + height - inset, height - inset);
        slider.draw(canvas);
    }
}

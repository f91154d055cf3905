// Replacement for the LinearTimer library (io.github.krtkush.lineartimer, not served here),
// written from this app's calls: a circle with an arc from the top, clockwise, over the elapsed
// share of a LinearTimer.
package io.github.krtkush.lineartimer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws a translucent white ring and, over it, a colored arc that starts at the top and sweeps
 * clockwise by the angle given to setAngle; the view asks for the radius plus stroke width.
 */
public class LinearTimerView extends View {

    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final float density;
    private float radius;
    private float angle;

    public LinearTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        radius = 40 * density;
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setStrokeWidth(4 * density);
        circlePaint.setColor(Color.argb(96, 255, 255, 255));
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(4 * density);
        arcPaint.setColor(Color.rgb(105, 240, 174));
    }

    public void setCircleRadiusInDp(int radiusInDp) {
        radius = radiusInDp * density;
        requestLayout();
        invalidate();
    }

    // Degrees of the circle already covered, 0 to 360
    void setAngle(float angle) {
        this.angle = angle;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = (int) Math.ceil(2 * radius + circlePaint.getStrokeWidth());
        setMeasuredDimension(resolveSize(size, widthMeasureSpec), resolveSize(size, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        canvas.drawArc(bounds, -90, angle, false, arcPaint);
    }
}

// Stand-in for the PhotoCrop library's CropOverlayView (no published artifact): a view laid over
// the photo that darkens everything outside a centred circular crop window and draws its border.
// When sized, it stores the window's edges in Edge, where the crop code reads them.
package com.albinmathew.photocrop.cropoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.albinmathew.photocrop.cropoverlay.edge.Edge;

public class CropOverlayView extends View {

    private final Paint shade = new Paint();
    private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path outside = new Path();
    private final RectF window = new RectF();
    private final float margin;

    public CropOverlayView(Context context) {
        this(context, null);
    }

    public CropOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        margin = 24 * density;
        shade.setColor(Color.argb(160, 0, 0, 0));
        shade.setStyle(Paint.Style.FILL);
        border.setColor(Color.WHITE);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(2 * density);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float side = Math.max(0, Math.min(w, h) - 2 * margin);
        float left = (w - side) / 2f;
        float top = (h - side) / 2f;
        window.set(left, top, left + side, top + side);
        Edge.LEFT.setCoordinate(window.left);
        Edge.TOP.setCoordinate(window.top);
        Edge.RIGHT.setCoordinate(window.right);
        Edge.BOTTOM.setCoordinate(window.bottom);

        outside.reset();
        outside.setFillType(Path.FillType.EVEN_ODD);
        outside.addRect(0, 0, w, h, Path.Direction.CW);
        outside.addOval(window, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(outside, shade);
        canvas.drawOval(window, border);
    }
}

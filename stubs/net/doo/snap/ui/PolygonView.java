/*
 * Stand-in for the maker's polygon view (net.doo.snap.ui), which is not served: a plain view that
 * draws the polygon it is given (0..1 coordinates) in its colours, the OK colours while the
 * detection is OK.
 */
package net.doo.snap.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.View;
import java.util.Collections;
import java.util.List;

public class PolygonView extends View {
    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int strokeColor = Color.WHITE;
    private int strokeColorOK = Color.GREEN;
    private int fillColor = Color.TRANSPARENT;
    private int fillColorOK = Color.TRANSPARENT;
    private List<PointF> polygon = Collections.emptyList();
    private boolean ok;

    public PolygonView(Context context) {
        this(context, null);
    }

    public PolygonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        stroke.setStyle(Paint.Style.STROKE);
        stroke.setStrokeWidth(4f);
        fill.setStyle(Paint.Style.FILL);
    }

    public void setStrokeColor(int color) {
        strokeColor = color;
        invalidate();
    }

    public void setStrokeColorOK(int color) {
        strokeColorOK = color;
        invalidate();
    }

    public void setStrokeWidth(int width) {
        stroke.setStrokeWidth(width);
        invalidate();
    }

    public void setFillColor(int color) {
        fillColor = color;
        invalidate();
    }

    public void setFillColorOK(int color) {
        fillColorOK = color;
        invalidate();
    }

    public void setPolygon(List<PointF> polygon, boolean ok) {
        this.polygon = polygon;
        this.ok = ok;
        invalidate();
    }

    public List<PointF> getPolygon() {
        return polygon;
    }

    public int getCurrentStrokeColor() {
        return ok ? strokeColorOK : strokeColor;
    }

    public int getCurrentFillColor() {
        return ok ? fillColorOK : fillColor;
    }

    public float getStrokeWidth() {
        return stroke.getStrokeWidth();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (polygon.isEmpty()) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < polygon.size(); i++) {
            float x = polygon.get(i).x * getWidth(), y = polygon.get(i).y * getHeight();
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        fill.setColor(getCurrentFillColor());
        stroke.setColor(getCurrentStrokeColor());
        canvas.drawPath(path, fill);
        canvas.drawPath(path, stroke);
    }
}

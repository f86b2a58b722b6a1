/*
 * Draws a close mark, a stroked circle centered in the bounds with an X inside it, in one color
 * that can be set. The sizes come from the bounds' height and from dp offsets converted through
 * ButtonStyler. draw therefore calls ButtonStyler.getInstance first so that the static context is
 * set. Alpha and color filters are accepted but have no effect.
 */
package com.qihoo.util.appupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * 画一个圆圈中带x的关闭按钮
 */
public final class CloseIconDrawable extends Drawable {
    /**
     * Used only to initialise ButtonStyler before dp conversion.
     */
    private Context context = null;
    /**
     * Starts as white until setColor is called.
     */
    private int color = Color.WHITE;

    public CloseIconDrawable(Context ctx) {
        context = ctx;
    }

    /**
     * Does not invalidate the drawable, so the color should be set before the icon is first drawn.
     */
    public final void setColor(final int c) {
        color = c;
    }

    /**
     * Does nothing, so fades that change drawable alpha leave the icon unchanged.
     */
    @Override
    public final void setAlpha(int alpha) {
    }

    @Override
    public final void setColorFilter(ColorFilter cf) {
    }

    @Override
    public final int getOpacity() {
        // UNKNOWN opacity makes no claim about transparency to the framework.
        return PixelFormat.UNKNOWN;
    }

    @Override
    public final void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float width = bounds.width();
        float height = bounds.height();

        // 确保dpToPx使用的Context已初始化
        ButtonStyler.getInstance(context);
        // The radius depends only on the height, which keeps the circle inside the vertical
        // bounds. For example, a height of 48 px at density 2 gives 24 − 4 = 20 px.
        float r = height / 2.0f - ButtonStyler.dpToPx(2.0f); // 2dp边界值
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(ButtonStyler.dpToPx(1.0f));
        paint.setAntiAlias(true);  //消除锯齿
        paint.setColor(color);
        // The 1 dp stroke is centered on the circle's edge.
        canvas.drawCircle(width / 2.0f, height / 2.0f, r, paint);
        // Lines ignore the paint style and are drawn with the 1 dp stroke width set above.
        paint.setStyle(Paint.Style.FILL);
        float border = ButtonStyler.dpToPx(5.0f); // 边界值
        // r·sin 45° is the half-side of the square inscribed in the circle, so the X's ends would
        // touch the circle; subtracting 5 dp pulls them inward. For example, r = 20 px at density
        // 2 gives 14.14 − 10 ≈ 4.14 px.
        float half = (float) (r * Math.sin(Math.toRadians(45))) - border; // 叉的半宽
        float startx = width / 2.0f - half;
        float endx = width / 2.0f + half;
        float starty = height / 2.0f - half;
        float endy = height / 2.0f + half;
        // Two diagonals through the center, top-left to bottom-right and bottom-left to top-right,
        // form the X.
        canvas.drawLine(startx, starty, endx, endy, paint);
        canvas.drawLine(startx, endy, endx, starty, paint);
    }
}

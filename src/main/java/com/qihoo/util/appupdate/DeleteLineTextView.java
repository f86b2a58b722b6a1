/*
 * Draws a thin light-gray line across a TextView after its normal text drawing, so the text
 * appears struck through. The line is skipped until the view has a measured size.
 */
package com.qihoo.util.appupdate;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.TextView;

public class DeleteLineTextView extends TextView {

	/**
	 * Only the single-argument constructor stores the context; the two XML-style constructors
	 * leave it null when it is passed to ButtonStyler.getInstance.
	 */
	private Context context = null;

	public DeleteLineTextView(Context context) {
		super(context);
		this.context = context;
	}

	public DeleteLineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public DeleteLineTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		// 获取控件的右边,左边x坐标
		int rightPoint = getMeasuredWidth();
		int measuredHeight = getMeasuredHeight();

		// The line runs from the left edge at 60% of the height to the right edge at 40%; for a
		// 20px tall view that is y 12 to y 8, a slight upward slant.
		if (rightPoint != 0 && measuredHeight != 0) {
			// 创建笔刷
			Paint paint = new Paint();
			// 设置空心
			paint.setStyle(Paint.Style.STROKE);
			// 设置宽度
			ButtonStyler.getInstance(context);
			paint.setStrokeWidth(ButtonStyler.dpToPx(1.0F));
			// 设置抗锯齿
			paint.setAntiAlias(true);
			paint.setColor(Color.parseColor("#d7d7d7"));
			// 画线
			canvas.drawLine(0, (int) (measuredHeight * 6f / 10f),
					rightPoint, (int) (measuredHeight * 4f / 10f),
					paint);
		}

	}
}

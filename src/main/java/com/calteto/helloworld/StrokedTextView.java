package com.calteto.helloworld;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * TextView whose text is drawn with an outline, so it stays readable over the big play image: the
 * text is drawn once stroked in strokeColor, then filled on top in its own colour.
 */
public class StrokedTextView extends AppCompatTextView {
	String TAG = "StrokedTextView";
	private float strokeWidth = 0; // px, 0 draws no outline
	private int strokeColor = Color.BLACK;
	private boolean isDrawingStroke = false;

	public StrokedTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// width in dp
	public void setStrokeWidth(int width) {
		strokeWidth = width * getResources().getDisplayMetrics().density;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (strokeWidth > 0) {
			ColorStateList textColors = getTextColors();
			TextPaint paint = getPaint();
			isDrawingStroke = true;
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeJoin(Paint.Join.ROUND);
			paint.setStrokeWidth(strokeWidth);
			setTextColor(strokeColor);
			super.onDraw(canvas);
			paint.setStyle(Paint.Style.FILL);
			setTextColor(textColors);
			isDrawingStroke = false;
		}
		super.onDraw(canvas);
	}

	// The colour changes inside onDraw must not schedule another draw.
	@Override
	public void invalidate() {
		if (!isDrawingStroke) super.invalidate();
	}
}

/*
 * Text view whose three constructors pass straight to AppCompatTextView and whose onDraw paints
 * the text fifteen times onto the same canvas.
 */
package com.calteto.helloworld;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class OutlineTextView extends AppCompatTextView {
	String TAG = "OutlineTextView";
	public OutlineTextView(Context context) {
		super(context);
	}

	public OutlineTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public OutlineTextView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}

	private void init() {
	}

	// repeated drawing thickens the rendered text
	@Override
	protected void onDraw(Canvas canvas) {
		// Fifteen full passes per frame, so drawing cost grows with the count, and a lower count
		// thins the text.
		for(int i = 0; i < 15; i++)
			super.onDraw(canvas);
	}
}

/*
 * Stores a whole-degree angle and, at each draw, rotates the canvas by it about the view's centre
 * before the image draws. It restores the canvas afterwards so later drawing is not turned, and a
 * new angle shows only at the next draw.
 */
package ru.bravaria.carwheel;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * The wheel view: an ImageView whose picture is drawn turned by the angle set, about the view's
 * centre.
 */
public class RotatableImageView extends ImageView {

	private int angle = 0;

	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAngle(int angle) {
		this.angle = angle;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(angle, getWidth() / 2f, getHeight() / 2f);
		super.onDraw(canvas);
		canvas.restore();
	}
}

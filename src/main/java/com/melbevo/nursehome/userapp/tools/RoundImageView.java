/*
 * The three-argument constructor reads the attributes once. onDraw crops the drawable's bitmap
 * with Tools.toRoundBitmap and paints each coloured ring inward from the largest circle that fits
 * the view. It then scales the picture into the radius that is left.
 */
package com.melbevo.nursehome.userapp.tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.melbevo.nursehome.userapp.R;

/**
 * 圆形ImageView: draws its bitmap as a circle, optionally inside two rings of border_thickness
 * (border_outside_color outside, border_inside_color within it; a ring without a colour is not
 * drawn).
 */
public class RoundImageView extends ImageView {

	private int borderThickness = 0;
	private int borderInsideColor = 0;
	private int borderOutsideColor = 0;

	public RoundImageView(Context context) {
		// Reads no attributes, so a view made in code draws no rings.
		super(context);
	}

	public RoundImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public RoundImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.roundedimageview);
		borderThickness = a.getDimensionPixelSize(R.styleable.roundedimageview_border_thickness, 0);
		borderInsideColor = a.getColor(R.styleable.roundedimageview_border_inside_color, 0);
		borderOutsideColor = a.getColor(R.styleable.roundedimageview_border_outside_color, 0);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Drawable drawable = getDrawable();
		if (!(drawable instanceof BitmapDrawable) || getWidth() == 0 || getHeight() == 0) {
			super.onDraw(canvas);
			return;
		}
		Bitmap bitmap = Tools.toRoundBitmap(((BitmapDrawable) drawable).getBitmap());
		if (bitmap == null) {
			return;
		}
		float cx = getWidth() / 2f;
		float cy = getHeight() / 2f;
		int radius = Math.min(getWidth(), getHeight()) / 2;
		int rings = 0;
		if (borderOutsideColor != 0) {
			drawRing(canvas, cx, cy, radius, borderOutsideColor);
			rings++;
		}
		if (borderInsideColor != 0) {
			// Steps in by counting colours, not drawn rings: with zero thickness both rings are
			// skipped and the picture keeps the full radius.
			drawRing(canvas, cx, cy, radius - rings * borderThickness, borderInsideColor);
			rings++;
		}
		// Example: a 200×100 view with thickness 4 and both colours gives radius 50, rings stroked
		// at 48 and 44, and the picture in the square from 58,8 to 142,92. max keeps the square
		// from going negative.
		int imageRadius = Math.max(0, radius - rings * borderThickness);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		canvas.drawBitmap(bitmap, null, new Rect((int) cx - imageRadius, (int) cy - imageRadius, (int) cx + imageRadius,
				(int) cy + imageRadius), paint);
	}

	private void drawRing(Canvas canvas, float cx, float cy, int outerRadius, int color) {
		if (borderThickness <= 0) {
			return;
		}
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(borderThickness);
		paint.setColor(color);
		// A stroke straddles its path, so the circle shrinks by half the width to put the ring's
		// outer edge at outerRadius.
		canvas.drawCircle(cx, cy, outerRadius - borderThickness / 2f, paint);
	}
}

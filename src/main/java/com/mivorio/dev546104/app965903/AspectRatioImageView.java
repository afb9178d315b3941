/*
 * An ImageView that sizes itself to its drawable's aspect ratio, optionally limiting the space it
 * may use to a fraction of a chosen ancestor's size. The constructor reads a dimension flag set,
 * an ancestor id and two ratios from styled attributes. onMeasure takes the offered space minus
 * padding and caps it by the ancestor if one is set. It then rebuilds EXACTLY specs from the
 * width, the height or both, depending on the flags, before delegating to ImageView.
 */
package com.mivorio.dev546104.app965903;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
	private final boolean useWidth;
	private final boolean useHeight;
	/**
	 * Holds -1 when no ancestor id is set, which disables the ancestor cap in onMeasure.
	 */
	private final int parentId;
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, AppResources.StyleableAttrs.AspectRatioImageView, defStyle, 0);
		// Attribute 0 is a flag set: bit 1 = use width, bit 2 = use height
		int dimensionFlag = a.getInt(0, 0);
		useWidth = ((dimensionFlag & 1) == 1);
		useHeight = ((dimensionFlag & 2) == 2);
		parentId = a.getResourceId(2, -1);
		widthRatio = a.getFloat(3, 1.0f);
		heightRatio = a.getFloat(1, 1.0f);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);

		int paddingHoriz = getPaddingLeft() + getPaddingRight();
		int paddingVert = getPaddingTop() + getPaddingBottom();
		// Content box is the spec size minus padding; it can go negative when padding exceeds the
		// offered size.
		double width = (double)MeasureSpec.getSize(widthMeasureSpec) - paddingHoriz;
		double height = (double)MeasureSpec.getSize(heightMeasureSpec) - paddingVert;

		double parentWidth, parentHeight;
		// The ancestor walk runs only when an id is set and at least one ratio differs from 1;
		// with both ratios at 1 no cap applies.
		if (parentId != -1 && (widthRatio != 1.0d || heightRatio != 1.0d)) {
			View parent = getParent() instanceof View ? (View)getParent() : null;
			while (parent != null) {
				if (parent.getId() == parentId) {
					// Found desired parent
					ViewGroup.LayoutParams params = parent.getLayoutParams();
					if (params != null) {
						// A fixed layout width wins over the measured one; MATCH_PARENT and
						// WRAP_CONTENT are negative, so those fall back to getMeasuredWidth.
						// Example: params.width 400, widthRatio 0.5, paddingHoriz 20 gives a cap
						// of 180.
						parentWidth = params.width > 0 ? params.width : parent.getMeasuredWidth();
						parentWidth = parentWidth * widthRatio - paddingHoriz;

						if (params.height > 0) {
							parentHeight = params.height * heightRatio - paddingVert;
						} else {
							parentHeight = parent.getMeasuredHeight() * heightRatio - paddingVert;
						}

						// The cap only shrinks the space, and a non-positive cap is ignored.
						if (parentWidth > 0 && width > parentWidth) {
							width = parentWidth;
						}
						if (parentHeight > 0 && height > parentHeight) {
							height = parentHeight;
						}
					}
					// Only the nearest ancestor with the id is used, and null layout params leave
					// the space uncapped.
					break;
				}
				parent = parent.getParent() instanceof View ? (View)parent.getParent() : null;
			}
		}

		Drawable d = getDrawable();
		if (d != null) {
			if (useWidth && useHeight) {
				double intrinsicWidth = d.getIntrinsicWidth();
				double intrinsicHeight = d.getIntrinsicHeight();

				if (intrinsicWidth > 0 && intrinsicHeight > 0) {
					// Fits the drawable inside both limits. Example: content 300x300 and a 200x100
					// drawable give scale min(1.5, 3) = 1.5, so 300x150 plus padding; the +0.5
					// rounds to the nearest pixel.
					double scale = Math.min(Math.abs(width / intrinsicWidth), Math.abs(height / intrinsicHeight));
					super.onMeasure(MeasureSpec.makeMeasureSpec(Double.valueOf(intrinsicWidth * scale + 0.5).intValue() + paddingHoriz, MeasureSpec.EXACTLY),
									MeasureSpec.makeMeasureSpec(Double.valueOf(intrinsicHeight * scale + 0.5).intValue() + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useWidth) {
				double v = d.getIntrinsicWidth();
				if (v > 0) {
					double h = d.getIntrinsicHeight();
					// The width spec passes through unchanged, so only the height is derived.
					// Example: width 300 and a 200x100 drawable give height 300*100/200 = 150 plus
					// padding.
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Double.valueOf(width * h / v + 0.5).intValue() + paddingVert, MeasureSpec.EXACTLY));
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (useHeight) {
				double h = d.getIntrinsicHeight();
				if (h > 0) {
					double v = d.getIntrinsicWidth();
					// Mirror of the width case: width = height * intrinsicWidth / intrinsicHeight,
					// with the height spec kept as offered.
					super.onMeasure(MeasureSpec.makeMeasureSpec(Double.valueOf(height * v / h + 0.5).intValue() + paddingHoriz, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				// With neither flag set, plain ImageView measuring is used.
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

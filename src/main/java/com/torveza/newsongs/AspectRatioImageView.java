/*
 * Measures an ImageView so its drawable keeps its intrinsic aspect ratio, fitting it to the
 * offered width, the offered height, or inside both, as the adjust flags choose. Before fitting,
 * the offered size can be capped at a fraction of the size of an ancestor found by id. Padding is
 * taken off before the ratio math and added back to the exact size passed to the superclass.
 */
package com.torveza.newsongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView
 extends ImageView {

	private final boolean adjustWidth;
	private final boolean adjustHeight;
	private final int     referenceViewId;
	private final double  widthRatio;
	private final double  heightRatio;
	public AspectRatioImageView(
		Context context, 
		AttributeSet attrs
	) {
		this(context, attrs, 0);
	}
	public AspectRatioImageView(
		Context context, 
		AttributeSet attrs, 
		int defStyle
	) {
		super(context, attrs, defStyle);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
		// Both flags come from the adjust attribute as a bitmask: bit 0x1 enables width adjustment,
		// bit 0x2 height adjustment; both set means fit inside both bounds.
		adjustWidth    = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x1) == 0x1;
		adjustHeight   = (typedArray.getInt(R.styleable.AspectRatioImageView_adjust, 0x0) & 0x2) == 0x2;
		// NO_ID means no reference ancestor, which disables the ratio cap below.
		referenceViewId = typedArray.getResourceId(R.styleable.AspectRatioImageView_referenceView, NO_ID);
		// Both ratios default to 1; when both stay 1 the reference view is ignored even if an id
		// is set.
		widthRatio  =  typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio,  1f);
		heightRatio =  typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		typedArray.recycle();
	}

	@Override
	protected void onMeasure(
		int widthMeasureSpec, 
		int heightMeasureSpec
	) {
		int paddingX = getPaddingLeft() + getPaddingRight();
		int paddingY = getPaddingTop() + getPaddingBottom();
		// Only the spec sizes are used; the spec modes are ignored, so these are the content-area
		// limits.
		double maxWidth		= MeasureSpec.getSize(widthMeasureSpec) - paddingX;
		double maxHeight	= MeasureSpec.getSize(heightMeasureSpec) - paddingY;
		if (
			(referenceViewId != NO_ID) && 
			((widthRatio != 1.0f) || (heightRatio != 1.0f))
		) {
			// scalable, check for reference view
			View v = null;
			ViewParent vp = getParent();
			// Walks up the ancestors and takes the first View whose id matches; parents that are
			// not Views are skipped but still climbed through.
			while (vp != null) {
				if (vp instanceof View) {
					if (((View)vp).getId() == referenceViewId) {
						v = (View)vp;
						break;
					}
				}
				vp = vp.getParent();
			}
			if (v != null) {
				ViewGroup.LayoutParams vl = v.getLayoutParams();
				if (vl != null) {
					// A fixed positive layout size is preferred, with the last measured size as
					// the fallback. Example: layout width 400, widthRatio 0.5, paddingX 20 gives
					// vw = 180.
					double vw = ((vl.width > 0)  ? vl.width  : v.getMeasuredWidth())  * widthRatio  - paddingX;
					double vh = ((vl.height > 0) ? vl.height : v.getMeasuredHeight()) * heightRatio - paddingY;
					// The cap can only lower a limit, and a non-positive result such as an
					// unmeasured ancestor leaves the limit unchanged.
					if ((vw > 0) && (maxWidth > vw)) {
						maxWidth = vw;
					}
					if ((vh > 0) && (maxHeight > vh)) {
						maxHeight = vh;
					}
				}
			}
		}
		Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				double originalWidth = d.getIntrinsicWidth();
				double originalHeight = d.getIntrinsicHeight();
				if((originalWidth > 0) && (originalHeight > 0)) {
					// The smaller factor makes the image fit inside both limits. Example: a
					// 200x100 drawable with limits 300x300 gives min(1.5, 3) = 1.5, so 300x150
					// plus padding.
					double factor = Math.min(
						Math.abs(maxWidth / originalWidth), 
						Math.abs(maxHeight / originalHeight)
					);
					// Adding 0.5 before the int cast rounds a positive size to the nearest pixel.
					int w = (int)(originalWidth * factor + 0.5) + paddingX;
					int h = (int)(originalHeight * factor + 0.5) + paddingY;
					super.onMeasure(
						MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
						MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
					);
				} else {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				if (adjustWidth) {
					double originalWidth = d.getIntrinsicWidth();
					if (originalWidth > 0) {
						double originalHeight = d.getIntrinsicHeight();
						// Height is derived from the capped width while the width spec passes
						// through unchanged. Example: maxWidth 300 and a 200x100 drawable give h =
						// 150 + paddingY.
						int h = (int)(maxWidth * originalHeight / originalWidth + 0.5) + paddingY;
						super.onMeasure(
							widthMeasureSpec,
							MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
						);
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				} else {
					if (adjustHeight) {
						double originalHeight = d.getIntrinsicHeight();
						if (originalHeight > 0) {
							double originalWidth = d.getIntrinsicWidth();
							// Mirror of the width case: maxHeight 300 and a 200x100 drawable give
							// w = 600 + paddingX.
							int w = (int)(maxHeight * originalWidth / originalHeight + 0.5) + paddingX;
							super.onMeasure(
								MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
								heightMeasureSpec
							);
						} else {
							super.onMeasure(widthMeasureSpec, heightMeasureSpec);
						}
					} else {
						super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					}
				}
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

}

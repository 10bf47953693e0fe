package com.bririro.nissa.sabyan.offline.mp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/**
 * An image view that auto-adjusts its size to maintain the aspect ratio (and even stay matched
 * in size to another view).
 * You can choose between {@link #adjustWidth}, {@link #adjustHeight} or both.
 * Different values for {@link #widthRatio} and {@link #heightRatio} can be used for the
 * maximum size to match an enclosing view with the ID of {@link #matchViewId}.
 */
public class AspectRatioImageView extends ImageView {

	/**
	 * if {@code true} the height of the view follows its width
	 */
	private final boolean adjustWidth;

	/**
	 * if {@code true} the width of the view follows its height
	 */
	private final boolean adjustHeight;

	/**
	 * the ID of a matching view that the size will adapt to
	 */
	private final int matchViewId;

	/**
	 * ratio with matching view ID (width)
	 */
	private final double widthRatio;

	/**
	 * ratio with matching view ID (height)
	 */
	private final double heightRatio;
	
	/**
	 * create an aspect ratio image view from a resource
	 * @param context current context
	 * @param attrs set of attributes
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * create an aspect ratio image view from a resource
	 * @param context current context
	 * @param attrs set of attributes
	 * @param defStyle default style
	 */
	public AspectRatioImageView(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		final TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.styleable.AspectRatioImageView, defStyle, 0);
		final int adjustTo = a.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		// Bit 0x01 turns on width-driven sizing and bit 0x02 height-driven sizing, so a value of 3
		// turns on both.
		adjustWidth = ((adjustTo & 0x01) == 0x01);
		adjustHeight = ((adjustTo & 0x02) == 0x02);
		// View.NO_ID means no view to match; onMeasure skips the parent search for it.
		matchViewId = a.getResourceId(R.styleable.AspectRatioImageView_matchViewId, View.NO_ID);
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
		a.recycle();
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		MeasureSpec.getMode(widthMeasureSpec);
		MeasureSpec.getMode(heightMeasureSpec);
		MeasureSpec.getSize(widthMeasureSpec);
		MeasureSpec.getSize(heightMeasureSpec);
		final int horizontalPadding = getPaddingLeft() + getPaddingRight();
		final int verticalPadding = getPaddingTop() + getPaddingBottom();
		// Sizes are kept as doubles so that ratios and aspect scaling only round once, when the
		// final spec is built.
		double measuredWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
		double measuredHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;
		// With no match ID, or both ratios at 1, the parent search is skipped entirely.
		if ((matchViewId == View.NO_ID) || ((widthRatio == 1f) && (heightRatio == 1f))) {
			// nothing to match
		} else {
			// search for view to match
			ViewParent p = getParent();
			// the topmost parent is not a view
			while (p instanceof View) {
				// Walks up the parent chain and stops at the first ancestor whose ID matches, or
				// at the root, whose parent is not a View.
				final View v = (View) p;
				if (v.getId() == matchViewId) {
					final ViewGroup.LayoutParams lp = v.getLayoutParams();
					if (lp != null) {
						// contains matching view
						final double maxWidth = (lp.width > 0) ? lp.width * widthRatio - horizontalPadding : v.getMeasuredWidth() * widthRatio - horizontalPadding;
						final double maxHeight = (lp.height > 0) ? lp.height * heightRatio - verticalPadding : v.getMeasuredHeight() * heightRatio - verticalPadding;
						// A limit of zero or less leaves the measured size unchanged, so the limit
						// can only shrink the view, never grow it.
						if ((maxWidth > 0) && (measuredWidth > maxWidth)) {
							measuredWidth = maxWidth;
						}
						if ((maxHeight > 0) && (measuredHeight > maxHeight)) {
							measuredHeight = maxHeight;
						}
					}
					break;
				}
				p = v.getParent();
			}
		}
		final Drawable d = getDrawable();
		if (d != null) {
			if (adjustWidth && adjustHeight) {
				// both is possible
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				if ((intrinsicWidth > 0) && (intrinsicHeight > 0)) {
					// scale the drawable to fit into the available space
					final double factor = Math.min(Math.abs(measuredWidth / intrinsicWidth), Math.abs(measuredHeight / intrinsicHeight));
					// Adding 0.5 before the int cast rounds to the nearest pixel instead of
					// truncating.
					final double width = (intrinsicWidth * factor) + 0.5;
					final double height = (intrinsicHeight * factor) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec((int) height + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// no action possible
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustWidth) {
				// keep width, derive height
				final double intrinsicWidth = d.getIntrinsicWidth();
				if (intrinsicWidth > 0) {
					// For example, a 300 wide space with a 200x100 drawable gives 300*100/200 =
					// 150, or 150.5 before truncation.
					final double height = ((measuredWidth * d.getIntrinsicHeight()) / intrinsicWidth) + 0.5;
					super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) height + verticalPadding, MeasureSpec.EXACTLY));
				} else {
					// no action possible
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else if (adjustHeight) {
				// keep height, derive width
				final double intrinsicHeight = d.getIntrinsicHeight();
				if (intrinsicHeight > 0) {
					// For example, a 150 high space with a 200x100 drawable gives 150*200/100 =
					// 300, or 300.5 before truncation.
					final double width = ((measuredHeight * d.getIntrinsicWidth()) / intrinsicHeight) + 0.5;
					super.onMeasure(MeasureSpec.makeMeasureSpec((int) width + horizontalPadding, MeasureSpec.EXACTLY), heightMeasureSpec);
				} else {
					// no action possible
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				}
			} else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

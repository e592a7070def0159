/*
 * Sizes an ImageView so its drawable keeps its own aspect ratio. The drawable is scaled to fill
 * the available width, the available height, or both, as chosen by the aspectScaleBy attribute.
 * The available space is the measure spec minus padding, and it can be capped further by a
 * fraction of a named ancestor's size. The chosen size goes back to ImageView's own measuring as
 * EXACTLY specs; without a drawable or a fit flag, measuring is left unchanged.
 */
package com.mivorio.dev530702.app1074895;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

	private final boolean fitWidth;
	private final boolean fitHeight;
	private final int parentViewId;
	
	private final double widthRatio;
	private final double heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyleAttr, 0);
		final int scaleBy = a.getInt(R.styleable.AspectRatioImageView_aspectScaleBy, 0);
		// aspectScaleBy is a bit mask: bit 0x1 fits width and bit 0x2 fits height, so 3 sets both,
		// and 0 (the default) sets neither.
		fitWidth = (scaleBy & 0x1) == 0x1;
		fitHeight = (scaleBy & 0x2) == 0x2;
		parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentViewId, View.NO_ID);
		// Both ratios default to 1, and when both are 1 the ancestor cap below is skipped even if
		// parentViewId is set.
		widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1);
		heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1);
		a.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		
		final int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		final int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		final int hPadding = getPaddingLeft() + getPaddingRight();
		final int vPadding = getPaddingTop() + getPaddingBottom();
		
		// This is the content box, which can go negative when padding is larger than the spec
		// size.
		double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - hPadding;
		double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - vPadding;

		// Limit the available size to a fraction of the given ancestor view's size
		if (parentViewId != View.NO_ID && (widthRatio != 1 || heightRatio != 1)) {
			// Walks up the parents and stops at the first one whose id matches; if none matches,
			// no cap applies.
			View parent = (View) this.getParent();
			while (parent != null) {
				if (parent.getId() == parentViewId) {
					android.view.ViewGroup.LayoutParams parentLayoutParams = parent.getLayoutParams();
					if (parentLayoutParams != null) {
						// A positive layout width is preferred because MATCH_PARENT and
						// WRAP_CONTENT are negative constants. Example: ancestor width 1000,
						// widthRatio 0.5, padding 20 gives a cap of 480.
						double imageLimit = parentLayoutParams.width > 0 ? parentLayoutParams.width : parent.getMeasuredWidth();
						imageLimit = imageLimit * widthRatio - hPadding;
						double heightLimit;
						if (parentLayoutParams.height > 0)  {
							heightLimit = parentLayoutParams.height * heightRatio - vPadding;
						}
						else {
							heightLimit = parent.getMeasuredHeight() * heightRatio - vPadding;
						}
						// A cap can only shrink the space, and a non-positive cap is ignored.
						if (imageLimit > 0 && maxWidth > imageLimit) {
							maxWidth = imageLimit;
						}
						if (heightLimit > 0 && maxHeight > heightLimit) {
							maxHeight = heightLimit;
						}
					}
					break;
				}
				parent = (View) parent.getParent();
			}				
		}
		
		final Drawable d = getDrawable();
		
		if (d != null) {
			if (fitWidth && fitHeight) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				final double intrinsicHeight = d.getIntrinsicHeight();
				
				// Drawables with no intrinsic size report -1, so there is no ratio to keep and
				// default measuring is used.
				if (intrinsicWidth <= 0 || intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				final double targetWidth = Math.abs(maxWidth / intrinsicWidth);
				final double targetHeight = Math.abs(maxHeight / intrinsicHeight);
				
				// An unspecified side, as in a scrolling parent, sets no limit: the other side decides.
				final double ratio = heightMode == MeasureSpec.UNSPECIFIED ? targetWidth
						: widthMode == MeasureSpec.UNSPECIFIED ? targetHeight : Math.min(targetWidth, targetHeight);

				int width = (int)(intrinsicWidth * ratio + 0.5);
				int height = (int)(intrinsicHeight * ratio + 0.5);
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(vPadding + height, MeasureSpec.EXACTLY));
			}
			else if (fitWidth) {
				final double intrinsicWidth = d.getIntrinsicWidth();
				
				if (intrinsicWidth <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				final double intrinsicHeight = d.getIntrinsicHeight();
				
				// Example: maxWidth 300 and intrinsic 400x200 give height 150. The width spec is
				// passed through unchanged.
				final double newHeight = maxWidth * intrinsicHeight / intrinsicWidth;
				final int h = (int)(newHeight + 0.5f);
				super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(vPadding + h, MeasureSpec.EXACTLY));
			}
			else if (fitHeight) {
				double intrinsicHeight = d.getIntrinsicHeight();
				
				if (intrinsicHeight <= 0) {
					super.onMeasure(widthMeasureSpec, heightMeasureSpec);
					return;
				}
				
				double intrinsicWidth = d.getIntrinsicWidth();
				
				// This mirrors the fitWidth case: the width comes from maxHeight, and the height
				// spec is kept.
				double newWidth = maxHeight * intrinsicWidth / intrinsicHeight;
				int w = (int)(newWidth + 0.5f);
				
				super.onMeasure(MeasureSpec.makeMeasureSpec(hPadding + w, MeasureSpec.EXACTLY), heightMeasureSpec);				
			}
			else {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);				
			}
		}
		else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}

/*
 * Image view that resizes itself during measuring to match its drawable's aspect ratio. XML
 * attributes choose which dimensions are derived and can name an ancestor whose size, scaled by
 * widthRatio and heightRatio, caps the available space. onMeasure first takes the space inside
 * padding and shrinks it to that ancestor's scaled size. It then rewrites one or both measure
 * specs as EXACTLY and lets ImageView finish measuring.
 */
package com.solrivio.nabimp3;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
	private final boolean adjustWidth, adjustHeight;
	private final int parentId;
	private final double widthRatio, heightRatio;

	public AspectRatioImageView(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public AspectRatioImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);

		TypedArray styles = context.obtainStyledAttributes(attrs,
				R.styleable.AspectRatioImageView, defStyleAttr, 0);

		// adjust is a bit set: bit 1 sets adjustWidth and bit 2 sets adjustHeight, so 3 sets both
		// and the default 0 leaves measuring to ImageView.
		int adjust = styles.getInt(R.styleable.AspectRatioImageView_adjust, 0);
		adjustWidth = (adjust & 1) == 1;
		adjustHeight = (adjust & 2) == 2;

		// -1 means no ratio ancestor; each ratio defaults to 1.0.
		parentId = styles.getResourceId(R.styleable.AspectRatioImageView_ratioParent, -1);
		widthRatio = styles.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
		heightRatio = styles.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

		styles.recycle();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		int widthSpecSize = MeasureSpec.getSize(widthMeasureSpec);
		int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);

		int horizontalPadding = getPaddingLeft() + getPaddingRight();
		int verticalPadding = getPaddingTop() + getPaddingBottom();

		double containerWidth = MeasureSpec.getSize(widthMeasureSpec) -
				horizontalPadding;

		double containerHeight = MeasureSpec.getSize(heightMeasureSpec) -
				verticalPadding;

		// The ancestor cap is applied only when a parent id is set and at least one ratio differs
		// from 1.0.
		if (parentId != -1 && (widthRatio != 1.0 || heightRatio != 1.0))
		{
			View container;

			// Walks up the parent chain until an ancestor with parentId is found or a parent that
			// is not a View ends the search; only the first match is used.
			for (container = (View) getParent();
				 container != null;
				 container = container.getParent() instanceof View ? (View) container.getParent() : null)
			{
				if (container.getId() == parentId)
				{
					ViewGroup.LayoutParams containerLayoutParams = container.getLayoutParams();

					if (containerLayoutParams != null)
					{
						double tempWidth;

						// A positive fixed layout size wins; MATCH_PARENT and WRAP_CONTENT are not
						// positive, so the ancestor's last measured size is used instead. Example:
						// a width of 400 with widthRatio 0.5 and horizontal padding 20 gives 180.
						if (containerLayoutParams.width > 0)
							tempWidth = (containerLayoutParams.width * widthRatio) -
									horizontalPadding;
						else
							tempWidth = (container.getMeasuredWidth() * widthRatio) -
									horizontalPadding;

						double tempHeight;

						if (containerLayoutParams.height > 0)
							tempHeight = (containerLayoutParams.height * heightRatio) -
									verticalPadding;
						else
							tempHeight = (container.getMeasuredHeight() * heightRatio) -
									verticalPadding;

						// The scaled size can only lower the space, never raise it, and a
						// non-positive result is ignored.
						if (tempHeight > 0 && containerHeight > tempHeight)
							containerHeight = tempHeight;

						if (tempWidth > 0 && containerWidth > tempWidth)
							containerWidth = tempWidth;
					}

					break;
				}
			}
		}

		Drawable d = getDrawable();

		// Without a drawable, or when the needed intrinsic size is not positive, the incoming
		// specs pass through unchanged.
		if (d != null)
		{
			if (adjustWidth && adjustHeight)
			{
				double dWidth = d.getIntrinsicWidth();
				double dHeight = d.getIntrinsicHeight();

				if (dWidth > 0 && dHeight > 0)
				{
					// Both flags scale the drawable to fit the space. With space 300x200 and a
					// drawable of 100x50 the multipliers are 3 and 4; the smaller, 3, gives
					// 300x150 plus padding, both EXACTLY, and the +0.5 rounds to the nearest
					// pixel.
					final double ratioMultiplier = Math.min(Math.abs(containerWidth / dWidth),
							Math.abs(containerHeight / dHeight));

					widthSpecSize = ((int) ((dWidth * ratioMultiplier) + 0.5))
							+ horizontalPadding;

					widthSpecMode = MeasureSpec.EXACTLY;

					heightSpecSize = ((int) ((ratioMultiplier * dHeight) + 0.5))
							+ verticalPadding;

					heightSpecMode = MeasureSpec.EXACTLY;
				}
			}
			else if (adjustWidth)
			{
				double dWidth = d.getIntrinsicWidth();

				if (dWidth > 0)
				{
					double dHeight = d.getIntrinsicHeight();

					// Only bit 1 set: the width spec is kept and the height follows the drawable
					// ratio; space width 300 with a drawable of 100x50 gives height 150 plus
					// padding.
					heightSpecSize = ((int) (((containerWidth * dHeight) / dWidth) + 0.5))
							+ verticalPadding;

					heightSpecMode = MeasureSpec.EXACTLY;
				}
			}
			else if (adjustHeight)
			{
				double dHeight = d.getIntrinsicHeight();

				if (dHeight > 0)
				{
					double dWidth = d.getIntrinsicWidth();

					// Only bit 2 set: the height spec is kept and the width follows the ratio;
					// space height 200 with a drawable of 100x50 gives width 400 plus padding.
					widthSpecSize = ((int) (((dWidth * containerHeight) / dHeight) + 0.5))
							+ horizontalPadding;

					widthSpecMode = MeasureSpec.EXACTLY;
				}
			}
		}

		widthMeasureSpec = MeasureSpec.makeMeasureSpec(widthSpecSize, widthSpecMode);
		heightMeasureSpec = MeasureSpec.makeMeasureSpec(heightSpecSize, heightSpecMode);

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}
}

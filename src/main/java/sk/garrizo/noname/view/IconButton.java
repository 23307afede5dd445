/*
 * ImageButton that draws an extra icon on top of its normal content, square and centred, sized to
 * 90% of the measured width. The icon comes from the iconButtonIcon attribute or from
 * setIconDrawable. onMeasure sets the icon bounds, and onDraw paints the icon after super so it
 * sits above the image.
 */
package sk.garrizo.noname.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageButton;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;

import sk.garrizo.noname.R;

public class IconButton extends ImageButton {
	
	private Drawable icon;
	
	public IconButton(final Context context) {
		this(context, null);
	}
	
	public IconButton(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
	}
	
	public IconButton(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.IconButton, 0, 0);
		
		try {
			this.icon = a.getDrawable(R.styleable.IconButton_iconButtonIcon);
		} finally {
			a.recycle();
		}
	}
	
	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		if (icon != null) {
			// The icon is square and sized from the width alone; for example, a 100x100 button
			// gives a 90 px icon with its corner at (5, 5).
			final int iconSize = (int) (getMeasuredWidth() * 0.9);
			final int start = getMeasuredWidth() / 2 - iconSize / 2;
			final int top = getMeasuredHeight() / 2 - iconSize / 2;
			
			icon.setBounds(start, top, start + iconSize, top + iconSize);
		}
	}
	
	@Override protected void onDraw(@NonNull final Canvas canvas) {
		super.onDraw(canvas);
		// With no icon, nothing beyond the normal button is drawn.
		if (icon != null) {
			icon.draw(canvas);
		}
	}
	
	public void setIconDrawable(final @DrawableRes int drawable) {
		this.icon = getResources().getDrawable(drawable);
		// onMeasure gives the new icon its bounds.
		requestLayout();
		invalidate();
	}
	
}

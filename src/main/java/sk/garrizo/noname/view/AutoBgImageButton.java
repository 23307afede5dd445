/*
 * ImageButton that wraps both its background and its image in an AutoBgDrawable, so each one dims
 * when disabled and tints when pressed. setImageResource loads the drawable and passes it through
 * setImageDrawable, so resource images are wrapped too.
 */
package sk.garrizo.noname.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AutoBgImageButton extends ImageButton {
	
	
	public AutoBgImageButton(Context context) {
		super(context);
	}
	
	public AutoBgImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoBgImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	@Override public void setBackgroundDrawable(final Drawable d) {
		super.setBackgroundDrawable(new AutoBgDrawable(d));
	}
	
	@Override public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(new AutoBgDrawable(drawable));
	}
	
	/**
	 * Not wrapped here: the platform's setBackground goes through setBackgroundDrawable, which
	 * wraps it once.
	 */
	@Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void setBackground(final Drawable d) {
		super.setBackground(d);
	}
	
	
	/**
	 * Loading the drawable here, instead of calling super, keeps resource images on the wrapping
	 * path of setImageDrawable.
	 */
	@Override public void setImageResource(final int resId) {
		setImageDrawable(getResources().getDrawable(resId));
	}
	
}

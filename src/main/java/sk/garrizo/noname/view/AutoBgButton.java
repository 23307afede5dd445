/*
 * Wraps any background passed to setBackgroundDrawable in an AutoBgDrawable, which tints it while
 * pressed and fades it while disabled, so one plain drawable serves every button state.
 */
package sk.garrizo.noname.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.Button;

public class AutoBgButton extends Button {
	
	
	public AutoBgButton(Context context) {
		super(context);
	}
	
	public AutoBgButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public AutoBgButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	
	/**
	 * Each call wraps again, so passing in a drawable that is already an AutoBgDrawable, such as
	 * one read back from getBackground, nests a second layer.
	 */
	@Override public void setBackgroundDrawable(final Drawable d) {
		super.setBackgroundDrawable(new AutoBgDrawable(d));
	}
	
	/**
	 * Not wrapped here: the platform's setBackground goes through setBackgroundDrawable, which
	 * wraps it once.
	 */
	@Override @TargetApi(Build.VERSION_CODES.JELLY_BEAN) public void setBackground(final Drawable d) {
		super.setBackground(d);
	}
	
}

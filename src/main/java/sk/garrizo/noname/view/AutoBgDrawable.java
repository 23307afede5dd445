/*
 * Single-layer drawable that restyles the drawable it wraps from the view state. When the view is
 * enabled and pressed, it applies a light grey lighting filter. When the view is disabled, it
 * clears the filter and lowers the alpha. In any other state it clears the filter and restores
 * full opacity. Because it reports itself stateful, the host view passes state changes to
 * onStateChange.
 */
package sk.garrizo.noname.view;

import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;

public class AutoBgDrawable extends LayerDrawable {
	
	/**
	 * Alpha out of 255 that is used while disabled, about 39% opacity.
	 */
	private int			disabledAlpha	= 100;
	/**
	 * Multiplies each colour channel by light grey and adds 1, which darkens the layer while
	 * pressed.
	 */
	private ColorFilter	pressedFilter	= new LightingColorFilter(Color.LTGRAY, 1);
	
	public AutoBgDrawable(final Drawable bg) {
		super(new Drawable[] {bg});
	}
	
	@Override public boolean isStateful() {
		return true;
	}
	
	@Override protected boolean onStateChange(final int[] states) {
		boolean enabled = false;
		boolean pressed = false;
		
		for (final int state : states) {
			if (state == android.R.attr.state_enabled) {
				enabled = true;
			} else if (state == android.R.attr.state_pressed) {
				pressed = true;
			}
		}
		final Drawable mainDrawable = getDrawable(0);
		if (mainDrawable != null) {
			// mutate stops the filter and alpha from reaching other drawables loaded from the same
			// resource, which share their constant state.
			mainDrawable.mutate();
			// The pressed branch sets only the filter, so the alpha stays at whatever the last
			// state left, which is 255 after an enabled, unpressed state.
			if (enabled && pressed) {
				mainDrawable.setColorFilter(pressedFilter);
			} else if (!enabled) {
				mainDrawable.setColorFilter(null);
				mainDrawable.setAlpha(disabledAlpha);
			} else {
				mainDrawable.setColorFilter(null);
				mainDrawable.setAlpha(255);
			}
		}
		invalidateSelf();
		
		return super.onStateChange(states);
	}

}

/*
 * ImageView whose height always equals its measured width, drawing a centred square crop of its
 * image stretched over that square. Every way of setting an image leads to setImage, which turns
 * the drawable into a bitmap and stores the crop in imageSrcRect. onMeasure sizes imageDstRect,
 * and onDraw draws the crop into it in place of ImageView's own drawing.
 */
package sk.garrizo.noname.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SquareImageView extends ImageView {
	
	private final Rect imageSrcRect = new Rect();
	private final Rect imageDstRect = new Rect();
	/**
	 * Bitmap drawn by onDraw; when it is null, nothing is drawn.
	 */
	private Bitmap image;
	
	public SquareImageView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		init();
	}
	
	public SquareImageView(final Context context) {
		this(context, null, 0);
		init();
	}
	
	public SquareImageView(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}

	@Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // we only want the width measured for calculation
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
		//set the DstRect of the image to draw into
		imageDstRect.set(0, 0, getMeasuredWidth(), getMeasuredWidth());
	}
	
	@Override protected void onDraw(@NonNull final Canvas canvas) {
		if (image != null) {
			// Super is not called, so the scale type, padding and image matrix have no effect
			// here.
			canvas.drawBitmap(image, imageSrcRect, imageDstRect, null);
		}
	}
	
	@Override public void setImageDrawable(final Drawable drawable) {
		super.setImageDrawable(drawable);
		// The super constructor calls this (for an image source attribute) before the fields are
		// set; init() then builds the crop.
		if (imageSrcRect != null) {
			setImage(drawable);
		}
	}
	
	/**
	 * ImageView sets a resource image without setImageDrawable, so the crop is built here too.
	 */
	@Override public void setImageResource(final int resId) {
		super.setImageResource(resId);
		setImage(getDrawable());
	}
	
	private void setImage(final Drawable drawable) {
		// A null drawable clears image but leaves the old crop in imageSrcRect, which onDraw then
		// skips.
		image = getBitmapFromDrawable(drawable);
		
		if (image != null) {
			final int width = image.getWidth();
			final int height = image.getHeight();
			
			final int size = Math.min(width, height); // square = min(width, height)
			
			int startX = 0;
			int startY = 0;
			
			// For a landscape image the crop moves right by half the extra width; for example,
			// 400x300 gives a size of 300 and a startX of 50.
			if (size == height) {
				// center in the middle of width
				startX = image.getWidth() / 2 - image.getHeight() / 2;
			}
			
			// For a portrait image the crop moves down; for example, 300x400 gives a startY of 50.
			// A square image passes both checks and keeps 0 for both.
			if (size == width) {
				// center vertically
				startY = image.getHeight() / 2 - image.getWidth() / 2;
			}
			
			imageSrcRect.set(startX, startY, startX + size, startY + size);
		}
		
		
	}
	
	@Nullable private Bitmap getBitmapFromDrawable(final Drawable drawable) {
		if (drawable == null) {
			return null;
		} else if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
			return ((BitmapDrawable) drawable).getBitmap();
		}
		
		final Bitmap bitmap;
		
		// Other drawables are rendered at their intrinsic size, or into a 1x1 bitmap when they
		// report none, as a colour drawable does.
		if (drawable.getIntrinsicHeight() > 0 && drawable.getIntrinsicWidth() > 0) {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
		} else {
			bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
		}
		
		final Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
		drawable.draw(canvas);
		return bitmap;
	}
	
	/**
	 * Builds the crop from the drawable that the super constructor may already have set, before
	 * the fields existed.
	 */
	public void init() {
		setImage(getDrawable());
	}
	
}

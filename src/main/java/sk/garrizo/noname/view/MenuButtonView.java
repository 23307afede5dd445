/*
 * Menu button built from an inflated layout with background, image and text children. The
 * background sets the view size and the image is centred on it. The text is placed just over the
 * top or bottom edge by gravity and shifted sideways by a fraction of its own width. Every child
 * except the background is drawn turned by minus the rotation about the centre. init runs before
 * any setter, because the child fields are filled only there.
 */
package sk.garrizo.noname.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;

import butterknife.ButterKnife;

import sk.garrizo.noname.R;

public class MenuButtonView extends PercentRelativeLayout {

	public static final int GRAVITY_TOP     = 0;
	public static final int GRAVITY_BOTTOM  = 1;
	/**
	 * Sideways text shift as a fraction of the text's own width; 0 keeps the text centred.
	 */
	private float textOffsetPercent;

	/**
	 * GRAVITY_TOP or GRAVITY_BOTTOM; onLayout treats any value other than GRAVITY_TOP as bottom.
	 */
	private int gravity;


	/**
	 * Degrees; every child except the background is drawn turned by the negative of this value.
	 */
	private int rotation;

	@SuppressWarnings("NullableProblems") @NonNull private TextView textView;
	@SuppressWarnings("NullableProblems") @NonNull private ImageView imageView;
	@SuppressWarnings("NullableProblems") @NonNull private ImageView backgroundView;

	public MenuButtonView(Context context) {
		super(context, null, 0);
		// This constructor reads no attributes, so rotation stays 0 and gravity stays 0, which is
		// GRAVITY_TOP.
		init(context);
	}

	public MenuButtonView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MenuButtonView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		// init has to run before the attribute block, whose setters use the child views it looks
		// up.
		init(context);

		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.MenuButtonView, 0, 0);

		try {
			rotation = a.getInteger(R.styleable.MenuButtonView_menuButtonRotation, 45);
			gravity = a.getInteger(R.styleable.MenuButtonView_menuButtonGravity, GRAVITY_BOTTOM);
			// A base and pbase of 1 read the fraction as it is written; for example, 50% gives
			// 0.5.
			textOffsetPercent = a.getFraction(R.styleable.MenuButtonView_menuButtonTextOffset, 1, 1, 0f);

			setText(a.getString(R.styleable.MenuButtonView_menuButtonText));
			setImage(a.getDrawable(R.styleable.MenuButtonView_menuButtonImage));
			backgroundView.setImageDrawable(a.getDrawable(R.styleable.MenuButtonView_menuButtonImageBg));
		} finally {
			a.recycle();
		}
	}

	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// The text is measured without limits, so its full natural size is known whatever the
		// parent allowed.
		textView.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		// The view takes the background's measured size in place of the size the percent layout
		// computed.
		setMeasuredDimension(backgroundView.getMeasuredWidth(), backgroundView.getMeasuredHeight());
	}

	@Override protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// Children are placed by hand here; super.onLayout is not called.
		int width = getWidth(), height = getHeight();

		backgroundView.layout(0, 0, width, height);

		left = width / 2 - imageView.getMeasuredWidth() / 2;
		top = height / 2 - imageView.getMeasuredHeight() / 2;
		right = left + imageView.getMeasuredWidth();
		bottom = top + imageView.getMeasuredHeight();

		imageView.layout(left, top, right, bottom);

		// The text hangs over the edge: with GRAVITY_TOP 90% of it lies above the top, otherwise
		// 90% lies below the bottom. For example, a 20 px tall text gets a top of -18, or height
		// minus 2.
		top = (int) (gravity == GRAVITY_TOP ?
				0 - textView.getMeasuredHeight() * 0.9f :
				getHeight() - textView.getMeasuredHeight() * 0.1f);
		// The text is centred horizontally, then shifted by textOffsetPercent of its width; for
		// example, a width of 200, a text width of 60 and an offset of 0.5 give a left of 100.
		left = (int) (width * 0.5f - textView.getMeasuredWidth() * 0.5f + textOffsetPercent * textView.getMeasuredWidth());
		right = left + textView.getMeasuredWidth();
		bottom = top + textView.getMeasuredHeight();

		textView.layout(left, top, right, bottom);
	}

	@Override protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
		// The background is drawn upright; the other children are turned about the view centre.
		if(backgroundView == child) {
			return super.drawChild(canvas, child, drawingTime);
		}
		int centerX = getWidth() / 2;
		int centerY = getHeight() / 2;

		canvas.save();
		canvas.rotate(-rotation, centerX, centerY);
        boolean more = super.drawChild(canvas, child, drawingTime);
		canvas.restore();
		return more;
    }

    public void setImage(Drawable d) {
		imageView.setImageDrawable(d);
	}

	public void setImage(int drawable) {
		this.setImage(getResources().getDrawable(drawable));
	}

	public void setText(String text) {
		textView.setText(text);
	}

	private void init(Context context) {
		// Inflating with this view as root attaches the layout's views under it, where the lookups
		// below find them.
		inflate(context, R.layout.view_menu_button, this);

		textView = ButterKnife.findById(this, R.id.text_main);
		imageView = ButterKnife.findById(this, R.id.image_main);
		backgroundView = ButterKnife.findById(this, R.id.background);

		// Clickable, so the whole button receives touches.
		setClickable(true);
	}
}

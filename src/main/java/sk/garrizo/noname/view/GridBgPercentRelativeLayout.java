/*
 * Percent layout that paints a rotated grid of square tiles behind its children. The constructor
 * reads the rotation, the tile drawable, the tile count and the square mode from attributes.
 * onLayout takes the grid origin, anchor and tile size from the first child flagged as reference,
 * or from the whole view, and turns flagged children about that anchor. dispatchDraw renders the
 * fill drawable into a cached bitmap for each tile size and repeats it across the rotated canvas
 * before the children are drawn. Every child carries this class's LayoutParams, which hold the two
 * flags.
 */
package sk.garrizo.noname.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import android.support.percent.PercentRelativeLayout;

import sk.garrizo.noname.R;

public class GridBgPercentRelativeLayout extends PercentRelativeLayout {
	
	/**
	 * Top-left corner of the tile the grid is laid out from; tiles spread from here in all four
	 * directions.
	 */
	private       float       startPosX       = 0f;
	private       float       startPosY       = 0f;
	/**
	 * Pivot of the grid rotation: the centre of the reference view, or of this layout.
	 */
	private       float       anchorX         = 0f;
	private       float       anchorY         = 0f;
	/**
	 * Edge length in pixels of one tile, the reference width divided by widthReference; for
	 * example, a 300 px reference with 4 tiles gives 75.
	 */
	private       float       tileSize        = 0f;
	/**
	 * Rendering of fillDrawable at the truncated tileSize, rebuilt when that integer size changes.
	 */
	private       Bitmap      backgroundTile  = null;
	private final RectF       tileRect        = new RectF();
	private final Paint       tilePaint       = new Paint(Paint.ANTI_ALIAS_FLAG);
	private       Drawable    fillDrawable    = null;
	/**
	 * Grid rotation in degrees, applied around the anchor.
	 */
	private       int         rotation        = 0;
	/**
	 * Number of tiles across the reference width; the constructor keeps it at 1 or more so the
	 * tile size stays finite.
	 */
	private       int         widthReference  = 1;
	/**
	 * When true, the layout is measured as a square.
	 */
	private       boolean     heightEqualWidth    = false;
	
	
	public GridBgPercentRelativeLayout(final Context context) {
		this(context, null, 0);
		init();
	}
	
	public GridBgPercentRelativeLayout(final Context context, final AttributeSet attrs) {
		this(context, attrs, 0);
		init();
	}
	
	public GridBgPercentRelativeLayout(final Context context, final AttributeSet attrs, final int defStyle) {
		super(context, attrs, defStyle);
		
		final TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.GridBgPercentRelativeLayout, 0, 0);
		try {
			rotation        = a.getInt(R.styleable.GridBgPercentRelativeLayout_gridRotation, 0);
			fillDrawable    = a.getDrawable(R.styleable.GridBgPercentRelativeLayout_gridFill);
			widthReference  = a.getInt(R.styleable.GridBgPercentRelativeLayout_gridReferenceTiles, 1);
			heightEqualWidth = a.getBoolean(R.styleable.GridBgPercentRelativeLayout_gridHeightEqualWidth, false);
			// A zero or negative tile count falls back to one tile across.
			if(widthReference <= 0) {
				widthReference = 1;
			}
			// Without a gridFill attribute the grey tile resource is used, so dispatchDraw has a
			// drawable to render.
			if(fillDrawable == null) {
				fillDrawable = getResources().getDrawable(R.drawable.tile_grey);
			}
		} finally {
			a.recycle();
		}
		
		init();
	}
	
	@Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Measures once normally, then again with both sides fixed to the smaller measured side,
		// so percent-sized children lay out against the square; for example, 400x300 is measured
		// again as 300x300.
		if(heightEqualWidth) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			final int size = Math.min(getMeasuredWidth(), getMeasuredHeight());
			final int sizeSpec = MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY);
			super.onMeasure(sizeSpec, sizeSpec);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		// Children are positioned first, because the position and size of the reference view are
		// read right after.
		super.onLayout(changed, l, t, r, b);
		
		final View reference = getReferenceView();
		
		if(reference != null) {
			startPosX = reference.getX();
			startPosY = reference.getY();
			anchorX = reference.getX() + reference.getWidth() / 2f;
			anchorY = reference.getY() + reference.getHeight() / 2f;
			tileSize = (float)reference.getWidth() / widthReference;
		} else {
			startPosX = 0f;
			startPosY = 0f;
			anchorX = getWidth() / 2f;
			anchorY = getHeight() / 2f;
			tileSize = (float)getWidth() / widthReference;
		}
		
		for(int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams params = (LayoutParams) child.getLayoutParams();
			// The pivot is given relative to each child, so the child turns about the grid anchor
			// rather than about its own centre.
			if(params.isRotateWithGrid()) {
				child.setRotation(rotation);
				child.setPivotX(anchorX - child.getX());
				child.setPivotY(anchorY - child.getY());
			}
		}
	}
	
	@Override protected void dispatchDraw(@NonNull final Canvas canvas) {
		// The save and the restore below bracket the rotation, so it reaches the tiles only; the
		// children turn through the rotation set on them in onLayout.
		canvas.save();
		canvas.rotate(rotation, anchorX, anchorY);
		
		// The comparison uses the truncated size, so a tile size change within the same whole
		// pixel keeps the bitmap; for example, 75.2 and 75.8 both give 75.
		if(backgroundTile == null || backgroundTile.getWidth() != (int)tileSize) {
			if(backgroundTile != null) {
				backgroundTile.recycle();
				backgroundTile = null;
			}
			final int intTileSize = (int)tileSize;
			// createBitmap rejects a zero size, so tiles under one pixel are never built; the
			// children are still drawn.
			if(intTileSize == 0) {
				// The save above is restored before returning, so the canvas stack stays balanced.
				canvas.restore();
				super.dispatchDraw(canvas);
				return;
			}
			backgroundTile = Bitmap.createBitmap(intTileSize, intTileSize, Bitmap.Config.ARGB_8888);
			final Canvas tmpCanvas = new Canvas(backgroundTile);
			fillDrawable.setBounds(0, 0, intTileSize, intTileSize);
			fillDrawable.draw(tmpCanvas);
		}
		
		// Without rotation the tiles fill the view bounds; with rotation they span the view's
		// diagonal, so no corner of the turned grid is left bare.
		float maxWidth = getWidth();
		float maxHeight = getHeight();
		
		if(Math.abs(rotation) > 0.01) { // rotation is set -> use the diagonal of the view as max width and height
			maxWidth = maxHeight = (float)Math.hypot(getWidth(), getHeight());
		}
		
		// origLeft and origTop are negative margins of half the extra size. For example, a 300x400
		// view with rotation has a diagonal of 500, so origLeft is -100 and origTop is -50. The
		// leftward and upward passes run until they pass these limits.
		final float origLeft = (maxWidth - getWidth()) / -2f;
		
		final float origTop = (maxHeight - getHeight()) / -2f;
		
		// Tiles are drawn in rows from the start tile. Rows go downward from startPosY, and each
		// row is filled rightward and then leftward. After that, rows go upward from the row above
		// startPosY in the same way.
		tileRect.top = startPosY;
		tileRect.bottom = startPosY + tileSize;
		
		while(tileRect.top < maxHeight) {
			tileRect.left = startPosX;
			tileRect.right = startPosX + tileSize;
			
			//moving to right of screen until far away
			while(tileRect.left < maxWidth) {
				canvas.drawBitmap(backgroundTile, null, tileRect, tilePaint);
				tileRect.left += tileSize;
				tileRect.right += tileSize;
			}
			//moving to left of screen until far away
			tileRect.left = startPosX - tileSize;
			tileRect.right = startPosX;
			
			while(tileRect.right > origLeft) {
				canvas.drawBitmap(backgroundTile, null, tileRect, tilePaint);
				tileRect.left -= tileSize;
				tileRect.right -= tileSize;
			}
			
			tileRect.top += tileSize;
			tileRect.bottom += tileSize;
		}
		
		// The upward rows begin one tile above startPosY, so the starting row is not drawn twice.
		tileRect.top = startPosY - tileSize;
		tileRect.bottom = startPosY;
		
		while(tileRect.bottom > origTop) {
			tileRect.left = startPosX;
			tileRect.right = startPosX + tileSize;
			while(tileRect.left < maxWidth) {
				canvas.drawBitmap(backgroundTile, null, tileRect, tilePaint);
				tileRect.left += tileSize;
				tileRect.right += tileSize;
			}
			
			tileRect.left = startPosX - tileSize;
			tileRect.right = startPosX;
			
			while(tileRect.right > origLeft) {
				canvas.drawBitmap(backgroundTile, null, tileRect, tilePaint);
				tileRect.left -= tileSize;
				tileRect.right -= tileSize;
			}
			
			tileRect.top -= tileSize;
			tileRect.bottom -= tileSize;
		}
		
		canvas.restore();
		
		// Children are drawn after the tiles, so they appear on top of them.
		super.dispatchDraw(canvas);
	}
	
	@Override
	protected boolean drawChild(@NonNull Canvas canvas, @NonNull View child, long drawingTime) {
		// In edit mode, flagged children are drawn on a canvas rotated about the grid anchor.
		if(!isInEditMode()) {
			return super.drawChild(canvas, child, drawingTime);
		}

		final LayoutParams params = (LayoutParams) child.getLayoutParams();
		canvas.save();
		if (params.isRotateWithGrid()) {
			canvas.rotate(rotation, anchorX, anchorY);
		}
		final boolean more = super.drawChild(canvas, child, drawingTime);
		// Restoring to one below the current count undoes exactly the save above.
		canvas.restoreToCount(canvas.getSaveCount() - 1);
		return more;
	}

	/**
	 * Params converted from another type lose the grid flags, which then default to false.
	 */
	@Override protected LayoutParams generateLayoutParams(@NonNull ViewGroup.LayoutParams p) {
		return new LayoutParams(p);
	}

	@Override public PercentRelativeLayout.LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new LayoutParams(getContext(), attrs);
	}

	/**
	 * Only this class's LayoutParams pass the check, so other params are converted through
	 * generateLayoutParams and the casts in onLayout and getReferenceView hold.
	 */
	@Override protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
		return p instanceof LayoutParams;
	}

	/**
	 * Returns the first child flagged useAsReference, or null; any later flagged children are
	 * ignored.
	 */
	private View getReferenceView() {
		for(int i = 0; i < getChildCount(); i++) {
			final View child = getChildAt(i);
			final LayoutParams params = (LayoutParams) child.getLayoutParams();
			if(params.isUseAsReference()) {
				return child;
			}
		}
		return null;
	}

	private void init() {
		// Filtering smooths the tile bitmap when drawBitmap scales it into the fractional
		// tileRect.
		tilePaint.setAntiAlias(true);
		tilePaint.setFilterBitmap(true);
	}

	/**
	 * Per-child params with rotateWithGrid, which makes onLayout turn the child with the grid, and
	 * useAsReference, which makes the child define the grid origin and tile size. Both flags are
	 * read from XML and are false in every other constructor.
	 */
	public class LayoutParams extends PercentRelativeLayout.LayoutParams {

		private final boolean rotateWithGrid;
		private final boolean useAsReference;

		public LayoutParams(Context c, AttributeSet attrs) {
			super(c, attrs);

			final TypedArray a = c.getTheme().obtainStyledAttributes(attrs, R.styleable.GridBgPercentRelativeLayout_LayoutParams, 0, 0);
			try {
				rotateWithGrid  = a.getBoolean(R.styleable.GridBgPercentRelativeLayout_LayoutParams_layout_rotateWithGrid, false);
				useAsReference  = a.getBoolean(R.styleable.GridBgPercentRelativeLayout_LayoutParams_layout_useAsReference, false);
			} finally {
				a.recycle();
			}
		}

		public LayoutParams(int width, int height) {
			super(width, height);

			this.rotateWithGrid = false;
			this.useAsReference = false;
		}

		public LayoutParams(ViewGroup.LayoutParams source) {
			super(source);
			rotateWithGrid = false;
			useAsReference = false;
		}

		public LayoutParams(MarginLayoutParams source) {
			super(source);
			rotateWithGrid = false;
			useAsReference = false;
		}

		public boolean isRotateWithGrid() {
			return rotateWithGrid;
		}

		public boolean isUseAsReference() {
			return useAsReference;
		}
	}
}

/*
 * Draws a wall of rounded poster tiles in three columns, rotated by -8 degrees about the view's
 * centre and reaching past every edge by fixed overflow margins. onSizeChanged builds the tile
 * rectangles for the current size, and setPosterBitmap fills up to twelve slots with a bitmap and
 * its shader. onDraw paints each tile from its slot's shader, center-cropped through one shared
 * matrix. It uses the flat placeholder colour when the slot is empty, the bitmap is recycled, or
 * the tile index is past the last slot.
 */
package com.zenledor.android.feature.splash;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.zenledor.android.R;

public final class PosterWallView extends View {

	/**
	 * Number of bitmap slots; the layout can produce more tiles than this, and the extra tiles
	 * always get the placeholder.
	 */
	private static final int POSTER_COUNT = 12;

	private final Paint placeholderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float gap;
	private final float cornerRadius;
	/**
	 * Pixel margins by which the first column and first row start outside the view, so tiles cover
	 * the edges even after rotation.
	 */
	private final float horizontalOverflow;
	private final float verticalOverflow;
	private final Paint posterPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	/**
	 * Shared by every tile: fitBitmapToTile overwrites it right before each setLocalMatrix call,
	 * so it only ever holds the current tile's transform.
	 */
	private final Matrix posterMatrix = new Matrix();
	private final Bitmap[] bitmaps = new Bitmap[POSTER_COUNT];
	private final BitmapShader[] shaders = new BitmapShader[POSTER_COUNT];

	/**
	 * Empty until the first onSizeChanged, so a draw before layout paints nothing.
	 */
	private RectF[] tiles = new RectF[0];

	public PosterWallView(Context context, @Nullable AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		gap = 12f * density;
		cornerRadius = 14f * density;
		horizontalOverflow = 40f * density;
		verticalOverflow = 60f * density;
		placeholderPaint.setColor(ContextCompat.getColor(context, R.color.surface_secondary));
		// Keeps drawing enabled so onDraw runs for this view.
		setWillNotDraw(false);
	}

	public void setPosterBitmap(int index, Bitmap bitmap) {
		// Indexes outside 0..11 are dropped silently; passing null clears the slot back to the
		// placeholder.
		if (index < 0 || index >= POSTER_COUNT) return;
		bitmaps[index] = bitmap;
		shaders[index] = bitmap == null
				? null
				: new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.rotate(-8f, getWidth() / 2f, getHeight() / 2f);
		for (int i = 0; i < tiles.length; i++) {
			RectF tile = tiles[i];
			// Bounds check is needed because tiles.length can exceed POSTER_COUNT.
			BitmapShader shader = i < POSTER_COUNT ? shaders[i] : null;
			Bitmap bitmap = i < POSTER_COUNT ? bitmaps[i] : null;
			if (shader != null && bitmap != null && !bitmap.isRecycled()) {
				fitBitmapToTile(bitmap, tile);
				shader.setLocalMatrix(posterMatrix);
				posterPaint.setShader(shader);
				canvas.drawRoundRect(tile, cornerRadius, cornerRadius, posterPaint);
			} else {
				canvas.drawRoundRect(tile, cornerRadius, cornerRadius, placeholderPaint);
			}
		}
		// Drops the last shader so posterPaint does not keep pointing at a bitmap between frames.
		posterPaint.setShader(null);
		canvas.restore();
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		int columns = 3;
		// Three columns span the width plus both side overflows, minus two gaps. With width 1080
		// and density 3, that is (1080 + 240 - 72) / 3 = 416 px, and tiles are 1.5 times taller
		// (624 px).
		float tileWidth = (width + (2f * horizontalOverflow) - gap * (columns - 1)) / columns;
		float tileHeight = tileWidth * 1.5f;
		// Rows fill the height plus the top overflow, plus one spare row. With height 1920 that is
		// ceil(2100 / 660) + 1 = 5 rows, or 15 tiles, so three of them are placeholders.
		int rows = (int) Math.ceil((height + verticalOverflow) / (tileHeight + gap)) + 1;
		tiles = new RectF[rows * columns];
		for (int i = 0; i < tiles.length; i++) {
			int column = i % columns;
			int row = i / columns;
			float left = -horizontalOverflow + column * (tileWidth + gap);
			float top = -verticalOverflow + row * (tileHeight + gap);
			tiles[i] = new RectF(left, top, left + tileWidth, top + tileHeight);
		}
	}

	// Center-crops the bitmap into the tile.
	private void fitBitmapToTile(Bitmap bitmap, RectF tile) {
		// Takes the larger scale so the bitmap covers the tile on both axes. A 400x400 bitmap in a
		// 416x624 tile scales by max(1.04, 1.56) = 1.56 to 624x624, and left becomes tile.left -
		// 104, cropping equal strips on both sides.
		float scale = Math.max(tile.width() / bitmap.getWidth(), tile.height() / bitmap.getHeight());
		float left = tile.left + (tile.width() - bitmap.getWidth() * scale) / 2f;
		float top = tile.top + (tile.height() - bitmap.getHeight() * scale) / 2f;
		posterMatrix.setScale(scale, scale);
		// Scale is set first and the translate is applied after it, so left and top are in canvas
		// coordinates, not bitmap pixels.
		posterMatrix.postTranslate(left, top);
	}
}

package net.teldevio.documentsmanager.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class DrawableBitmapUtils {

	public static Drawable convertBitmapToDrawable(Context context, Bitmap bitmap) {
		return new BitmapDrawable(context.getResources(), bitmap);
	}

	/**
	 * Draws @drawable on a bitmap of @width x @height (at least 1 x 1: a drawable without
	 * an intrinsic size reports -1).
	 */
	public static Bitmap convertDrawableToBitmap(Drawable drawable, int width, int height) {
		width = Math.max(width, 1);
		height = Math.max(height, 1);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(canvas);
		return bitmap;
	}
}

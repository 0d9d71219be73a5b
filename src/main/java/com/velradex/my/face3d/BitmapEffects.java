package com.velradex.my.face3d;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

/**
 * The look of the My Creations thumbnails: rounded corners and a border.
 */
public class BitmapEffects {

    /**
     * Returns a new ARGB_8888 bitmap the size of the source. Pixels outside the rounded corners
     * stay transparent, and the source is left unchanged.
     */
    public static Bitmap getRoundedBitmap(Bitmap bitmap, int radius) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(output).drawRoundRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), radius, radius, paint);
        return output;
    }

    /**
     * Places the bitmap margin pixels in from each side of a larger one and draws a border of the
     * given width and colour around it.
     */
    public static Bitmap addBorder(Bitmap bitmap, int margin, int width, int color) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth() + 2 * margin, bitmap.getHeight() + 2 * margin, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        canvas.drawBitmap(bitmap, margin, margin, null);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(width);
        paint.setColor(color);
        // A stroke is centred on its path, so this inset keeps the border inside the margin. For
        // example, margin 10 and width 4 give an inset of 8, and the stroke covers 6 to 10, ending
        // where the bitmap starts.
        float inset = margin - width / 2f;
        canvas.drawRect(inset, inset, output.getWidth() - inset, output.getHeight() - inset, paint);
        return output;
    }
}

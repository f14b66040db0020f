/*
 * A Glide transformation that paints the source bitmap into a same-size ARGB_8888 bitmap from the
 * pool, clipped to a rounded rectangle inset by margin on every side, leaving the corners and the
 * margin transparent. The constructor turns radius and margin from dp into pixels once. equals,
 * hashCode and updateDiskCacheKey all build on those pixel values, so Glide's memory and disk
 * caches reuse a result only for the same sizes at the same density.
 */
package helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * Glide transformation that rounds an image's corners by radius dp, inside a transparent margin of
 * margin dp.
 */
public class RoundedCornersTransform extends BitmapTransformation {

    private static final String ID = "helper.RoundedCornersTransform";

    private final float radius;
    private final float margin;

    public RoundedCornersTransform(Context context, int radiusDp, int marginDp) {
        // For example, radiusDp 8 at density 2.0 gives a radius of 16 px.
        float density = context.getResources().getDisplayMetrics().density;
        radius = radiusDp * density;
        margin = marginDp * density;
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        int width = toTransform.getWidth();
        int height = toTransform.getHeight();
        // outWidth and outHeight are not used; the result keeps the source's size.
        Bitmap result = pool.get(width, height, Bitmap.Config.ARGB_8888);
        // Without alpha the corners outside the rounded rectangle could not stay transparent.
        result.setHasAlpha(true);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The shader maps the bitmap at the canvas origin, so the inset rectangle crops the image
        // rather than scaling it: width 100 with margin 10 draws columns 10 to 90.
        paint.setShader(new BitmapShader(toTransform, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(margin, margin, width - margin, height - margin),
                radius, radius, paint);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundedCornersTransform && ((RoundedCornersTransform) o).radius == radius
                && ((RoundedCornersTransform) o).margin == margin;
    }

    @Override
    public int hashCode() {
        // The same radius and margin give the same string, which keeps hashCode consistent with
        // equals.
        return (ID + radius + "," + margin).hashCode();
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // The ID prefix keeps these cache keys apart from other transformations that use the same
        // numbers.
        messageDigest.update((ID + radius + "," + margin).getBytes(StandardCharsets.UTF_8));
    }
}

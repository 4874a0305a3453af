/*
 * Copies a fixed list of numbered PNG assets into app storage, and loads and rescales bitmaps. The
 * static block builds the name list once and copyMapResources walks it. scaleBitmapForDensity
 * picks a factor from the screen's dpi and hands off to scaleBitmap, which may recycle its input.
 */
package com.evlabex.indoor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>Provides image Preparation utilities.</p>
 *
 */
public class ImageUtils {

    // filenames
    private static final List<String> resourceNames = new ArrayList<String>();
    static {
        // Two ranges of 101 numbers each (0 to 100 and 200 to 300) give 202 names; nothing from
        // 101 to 199 is listed.
        for (int i = 0; i <= 100; i++) {
            String name = buildFileName(i);
            if (name != null) {
                resourceNames.add(name);
            }
        }
        for (int i = 200; i <= 300; i++) {
            String name = buildFileName(i);
            if (name != null) {
                resourceNames.add(name);
            }
        }
    }

    /**
     * Pads to three digits only below 100: 7 gives "007.png", 42 gives "042.png" and 250 stays
     * "250.png".
     */
    private static String buildFileName(int i) {
        if (i < 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (i >= 0 && i < 10) {
            sb.append("00");
        } else if (i >= 10 && i < 100) {
            sb.append("0");
        }
        sb.append(i);
        sb.append(".png");
        return sb.toString();
    }

    public static void copyMapResources(Context ctx) {
        for (String file : resourceNames) {
            String toFile = FileUtils.getFilePath(ctx, "ibt_indoor/maps/res/" + file);
            IndoorLog.verbose("ImageUtils", "initResources, copying: " + toFile);

            // Each asset is copied under its own name into the files dir; a failure on one file is
            // logged and the loop moves on, so a partial copy reports nothing to the caller.
            try (InputStream in = ctx.getResources().getAssets().open(file);
                 FileOutputStream out = new FileOutputStream(toFile)) {
                FileUtils.copyStream(in, out);
            } catch (Exception ex) {
                IndoorLog.error("ImageUtils", ex.toString());
            }
        }
    }

    public static Bitmap scaleBitmapForDensity(Context ctx, Bitmap bitmap) {
        float factor;

        // Buckets by densityDpi: 240 dpi gives 0.87, so a 100×100 bitmap becomes 87×87, and
        // anything above 480 falls back to 0.9.
        int dens = ctx.getResources().getDisplayMetrics().densityDpi;
        if (dens <= 120) {
            factor = 0.5f;
        } else if (dens <= 160) {
            factor = 0.6f;
        } else if (dens <= 240) {
            factor = 0.87f;
        } else if (dens <= 320) {
            factor = 1f;
        } else if (dens <= 480) {
            factor = 1.5f;
        } else {
            factor = 0.9f;
        }

        return scaleBitmap(bitmap, factor);
    }

    private static Bitmap scaleBitmap(Bitmap bitmap, float factor) {
        if (bitmap == null) {
            return null;
        }
        // Casting truncates, so a small result can reach 0; each side is then raised to at least 1
        // pixel.
        int w = (int) (bitmap.getWidth() * factor);
        int h = (int) (bitmap.getHeight() * factor);
        Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, w > 0 ? w : 1, h > 0 ? h : 1, true);
        // The input is recycled whenever a new bitmap was made, so callers must use only the
        // returned one afterwards.
        if (newBitmap != bitmap) {
            bitmap.recycle();
        }
        return newBitmap;
    }

    /**
     * Returns null if the asset cannot be opened or decoded; the stream is closed either way.
     */
    public static Bitmap loadBitmapFromAssets(Context ctx, String filename) {
        try (InputStream in = ctx.getResources().getAssets().open(filename)) {
            return BitmapFactory.decodeStream(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

}

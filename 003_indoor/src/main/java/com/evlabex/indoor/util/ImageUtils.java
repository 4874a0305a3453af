package com.evlabex.indoor.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

public class ImageUtils {
    private static final List<String> resourceFileNames = new ArrayList<String>();

    static {
        for (int i = 0; i <= 17; i++) {
            String name = toPngFileName(i);
            if (name != null) {
                resourceFileNames.add(name);
            }
        }

        for (int i = 200; i <= 210; i++) {
            String name = toPngFileName(i);
            if (name != null) {
                resourceFileNames.add(name);
            }
        }
    }

    private static String toPngFileName(int iconIndex) {
        if (iconIndex < 0) return null;

        StringBuilder builder = new StringBuilder();
        if (iconIndex >= 0 && iconIndex < 10) {  // 1-digit
            builder.append("00");
        } else if (iconIndex >= 10 && iconIndex < 100) {  // 2-digit
            builder.append("0");
        }
        builder.append(iconIndex).append(".png");

        return builder.toString();
    }

    public static void copyResourcesToCache(Context context) {
        for (String resourceFile : resourceFileNames) {
            String cacheFile = FileUtils.getCacheFilePath(context, "ibt_indoor/maps/res/" + resourceFile);
            IndoorLog.verbose("ImageUtils", "initResources, copying: " + cacheFile);

            try {
                InputStream inputStream = context.getResources().getAssets().open(resourceFile);
                FileOutputStream out = new FileOutputStream(cacheFile);
                FileUtils.copyStream(inputStream, out);
                out.close();
                inputStream.close();
            } catch (Exception e) {
                IndoorLog.error("ImageUtils", e.toString());
            }
        }
    }

    public static Bitmap scaleBitmapForDensity(Context context, Bitmap srcBitmap) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int densityDpi = displayMetrics.densityDpi;
        float scaleRatio = 0.0f;

        if (densityDpi <= 120) {
            scaleRatio = 0.5f;
        } else if (densityDpi <= 160) {
            scaleRatio = 0.6f;
        } else if (densityDpi <= 240) {
            scaleRatio = 0.87f;
        } else if (densityDpi <= 320) {
            scaleRatio = 1.0f;
        } else if (densityDpi <= 480) {
            scaleRatio = 1.5f;
        } else {
            scaleRatio = 0.9f;
        }

        return scaleBitmap(srcBitmap, scaleRatio);
    }

    private static Bitmap scaleBitmap(Bitmap srcBitmap, float byScale) {
        if (srcBitmap == null) return null;

        int scaledWidth = (int) (srcBitmap.getWidth() * byScale);
        int scaledHeight = (int) (srcBitmap.getHeight() * byScale);

        Bitmap scaledBitmap = Bitmap.createScaledBitmap(srcBitmap,
                scaledWidth > 0 ? scaledWidth : 1,
                scaledHeight > 0 ? scaledHeight : 1,
                true);
        if (scaledBitmap != srcBitmap) {
            srcBitmap.recycle();
        }

        return scaledBitmap;
    }

    public static Bitmap loadAssetBitmap(Context context, String filename) {
        try {
            InputStream inputStream = context.getResources().getAssets().open(filename);
            return BitmapFactory.decodeStream(inputStream);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


}

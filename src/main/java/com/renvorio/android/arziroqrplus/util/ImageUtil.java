/*
 * Gathers image helpers: downsampled decoding of resources, dp and pixel conversion by screen
 * density, JPEG encoding to a file or to bytes, and loading a remote image into an ImageView with
 * Picasso while a progress bar is shown. decodeSampledBitmapFromResource calls
 * calculateInSampleSize between its two decodes. Both save helpers go through
 * saveImageAndGetFileObject, which blocks until a background task has written the file.
 */
package com.renvorio.android.arziroqrplus.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.renvorio.android.arziroqrplus.R;
import com.melletra.mobile.android_sdk.core.SimpleImage;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.ExecutionException;

public class ImageUtil {
    private final static String logTag = "ImageUtil";

    /**
     * Reads the size from options, so outWidth and outHeight must already be filled by a
     * bounds-only decode. The factor doubles while both halved sides divided by it stay above the
     * request, so it is always a power of two. For 4000x3000 and a request of 1000x750 the halves
     * are 2000 and 1500; factor 1 passes and becomes 2, then 2000/2 = 1000 is not above 1000, so 2
     * is returned and the bitmap decodes at 2000x1500, never below the request.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int height = options.outHeight;
        int width = options.outWidth;
        int inSampleSize = 1;
        if (height > reqHeight || width > reqWidth) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize > reqHeight) && (halfWidth / inSampleSize > reqWidth)) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first decode only fills the size fields and returns no bitmap; the flag must be
        // cleared before the second decode, or that one would return no bitmap either.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, resId, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, resId, options);
    }

    public static int dp2Px(Context context, float dp) {
        // Adding 0.5 before the int cast rounds positive values to the nearest int: 10.3 dp at
        // density 2.0 is 20.6 + 0.5 = 21.1, giving 21.
        return (int) (0.5F + dp * context.getResources().getDisplayMetrics().density);
    }

    public static String getImgSavedPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    public static int px2Dp(Context context, float px) {
        return (int) (0.5F + px / context.getResources().getDisplayMetrics().density);
    }

    public static String saveImageAndGetAbsolutePath(final String path, final String fileName, final SimpleImage image, final int quality, Context context) {
        final File file = saveImageAndGetFileObject(path, fileName, image, quality, context);
        // An empty string stands for a save that failed or was skipped because the image was null.
        return (file == null) ? "" : file.getAbsolutePath();
    }

    /**
     * The write runs on an AsyncTask, but get() blocks the caller until it finishes. The result is
     * null when image is null, the write fails or the wait is interrupted.
     */
    public static File saveImageAndGetFileObject(final String path, final String fileName, final SimpleImage image, final int quality, Context context) {
        File file = null;
        final AsyncTask<Void, Void, File> task = new AsyncTask<Void, Void, File>() {
            @Override
            protected File doInBackground(Void... voids) {
                // Quality out of range falls back to 90
                final int q;
                if (quality > 100 || quality < 0) {
                    q = 90;
                } else {
                    q = quality;
                }
                Bitmap b = null;
                File file = null;
                OutputStream outputStream = null;
                try {
                    if (image != null) {
                        // The File is created before the write, so each failure below sets it back
                        // to null.
                        file = new File(path, fileName);
                        outputStream = new FileOutputStream(file);
                        b = image.CreateBitmap();
                        b.compress(Bitmap.CompressFormat.JPEG, q, outputStream);
                        outputStream.flush();
                        outputStream.close();
                    }
                } catch (FileNotFoundException ex) {
                    Log.d(logTag, "File not found: " + ex.getMessage());
                    file = null;
                } catch (IOException ex) {
                    Log.d(logTag, "Error accessing file: " + ex.getMessage());
                    file = null;
                } catch (Exception ex) {
                    Log.e(logTag, "Error:" + ex.getMessage());
                    file = null;
                } finally {
                    // Closes again after the close in the try block, which covers the case where
                    // compress or flush threw before reaching it.
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (IOException ignored) {
                        }
                    }
                    // The bitmap is created only for this write, so its memory is freed here
                    // whether or not the write succeeded.
                    if (b != null) {
                        b.recycle();
                    }
                }
                return file;
            }
        };

        try {
            file = task.execute().get();
        } catch (InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
        return file;
    }

    public static void setImgByUrl(Context context, ImageView view, String url, final ProgressBar progressBar) {
        // Clears any earlier background first so that a reused view does not keep an old image.
        view.setBackground(null);
        if (TextUtils.isEmpty(url)) {
            Log.d(logTag, "img url is empty");
            view.setBackground(context.getResources().getDrawable(R.drawable.bitmap));
            if (progressBar != null) {
                progressBar.setVisibility(View.GONE);
            }
        } else {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The drawable used for an empty URL is also shown when loading fails, and both
            // callbacks hide the progress bar so that it never stays visible once the load ends.
            Picasso.get().load(url).error(R.drawable.bitmap).into(view, new Callback() {
                @Override
                public void onSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    public static byte[] toByteArrayFromJpeg(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // Quality 100 keeps the most detail at the cost of size; the bytes are copied out before
        // the stream is closed, and closing a ByteArrayOutputStream has no effect.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);

        byte[] byteArray = stream.toByteArray();
        try {
            stream.flush();
            stream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return byteArray;
    }
}

/*
 * Chooses the icon a file row shows. Images and APKs get a placeholder at once, plus a
 * BitmapWorkerTask that decodes a thumbnail or loads the app icon off the main thread; the task is
 * stored in the view's tag so FileAdapter can cancel it when the row is reused. Any other file
 * gets the generic file icon with a coloured label holding its extension (up to four characters)
 * drawn on it; the colour comes from backgroundColors, with defaultBackgroundColor for other
 * extensions. The label geometry comes from the labelRect fields.
 */
package com.pelmerio.wifiarchive.filemanager;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.wifiarchive.R;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public class FileImageLoader {
    /**
     * Length in pixels of a thumbnail's longer side; BitmapWorkerTask scales the other side to
     * match.
     */
    public final static int MAX_SIZE = 72;

    public static void load(ImageView imageView, FileInfo fileInfo) {
        Resources resources = imageView.getContext().getResources();

        if (fileInfo.isImage()) {
            // The placeholder stays visible until the task finishes, and stays for good if it
            // returns null or is cancelled.
            imageView.setImageResource(R.drawable.picture);

            BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView);
            imageView.setTag(bitmapWorkerTask);
            bitmapWorkerTask.execute(fileInfo.getPath());
        } else {
            String fileName = fileInfo.getName();
            if (fileName.endsWith(".apk")) {
                imageView.setImageResource(R.drawable.android_apk);

                BitmapWorkerTask bitmapWorkerTask = new BitmapWorkerTask(imageView);
                imageView.setTag(bitmapWorkerTask);
                bitmapWorkerTask.execute(fileInfo.getPath());
            } else {
                String ext = fileInfo.getExtension();
                // Only the first four characters are drawn, so "xlsx" stays whole and "properties"
                // becomes "prop".
                if (ext.length() > 4) {
                    ext = ext.substring(0, 4);
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // With no density scaling the bitmap keeps its pixel size, so the fixed label
                // coordinates land on the same place on every screen.
                options.inScaled = false;

                Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.icon_file, options);
                // A file with no extension shows the bare icon with no label.
                if (ext.equals("")) {
                    imageView.setImageBitmap(bitmap);
                } else {
                    // Decoded resource bitmaps are immutable and a Canvas needs a mutable one, so
                    // the label is drawn on a copy.
                    bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                    Canvas canvas = new Canvas(bitmap);

                    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

                    int backgroundColor = defaultBackgroundColor;
                    // The lookup uses the extension before it is upper-cased, so it must match the
                    // lower-case keys exactly.
                    if (backgroundColors.containsKey(ext)) {
                        backgroundColor = backgroundColors.get(ext);
                    }
                    paint.setColor(backgroundColor);

                    canvas.drawRect(labelRectX, labelRectY, labelRectX + labelRectW, labelRectY + labelRectH, paint);

                    paint.setColor(0x33000000);
                    // A translucent black strip over the bottom three pixels of the label, rows 53
                    // to 56.
                    canvas.drawRect(labelRectX, labelRectY + labelRectH - 3, labelRectX + labelRectW, labelRectY + labelRectH, paint);

                    paint.setColor(0xFFFFFFFF);
                    paint.setTextSize(18);
                    paint.setFakeBoldText(true);

                    Rect bounds = new Rect();
                    ext = ext.toUpperCase();
                    paint.getTextBounds(ext, 0, ext.length(), bounds);

                    // Centres the text in the label: text 14 pixels high gives difY = (28 − 14) /
                    // 2 = 7 and a baseline at 28 + 14 + 7 = 49; text 30 pixels wide starts at x =
                    // 2 + (52 − 30) / 2 = 13.
                    int difY = (labelRectH - bounds.height()) / 2;
                    canvas.drawText(ext, labelRectX + (labelRectW - bounds.width()) / 2, labelRectY + bounds.height() + difY, paint);

                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Label colours keyed by lower-case extension; extensions of four or more letters are matched
     * only on their first four.
     */
    public static HashMap<String, Integer> backgroundColors = new HashMap<String, Integer>() {
        {
            put("pdf", 0xFFC40701);
            put("txt", 0xFFFF6600);

            int blue = 0xFF0089CD;
            put("doc", blue);
            put("docx", blue);
            put("psd", blue);

            put("apk", 0xFF86AD1A);

            int green = 0xFF009537;
            put("xls", green);
            put("xlsx", green);
            put("xml", green);

            int purple = 0xFF950055;
            put("zip", purple);
            put("rar", purple);
        }
    };

    public static class BitmapWorkerTask extends AsyncTask<String, Void, Bitmap> {
        private Context context;
        /**
         * The view is held weakly so a pending task doesn't keep a discarded row in memory.
         */
        private final WeakReference<ImageView> imageViewReference;

        public BitmapWorkerTask(ImageView imageView) {
            context = imageView.getContext();
            imageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(String... params) {
            String path = params[0];
            if (path.endsWith(".apk")) {
                PackageManager packageManager = context.getPackageManager();
                // Reads the package metadata straight from the archive file, whether or not that
                // package is installed.
                PackageInfo packageInfo = packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES);
                if (packageInfo != null) {
                    ApplicationInfo applicationInfo = packageInfo.applicationInfo;
                    // Pointing both source paths at the archive lets loadIcon read the icon from
                    // this file instead of from an installed package.
                    applicationInfo.sourceDir = path;
                    applicationInfo.publicSourceDir = path;
                    Drawable icon = applicationInfo.loadIcon(context.getPackageManager());
                    if (icon instanceof BitmapDrawable) {
                        return ((BitmapDrawable) icon).getBitmap();
                    }
                    // Adaptive and vector icons are drawn into a bitmap of their own size.
                    Bitmap bitmap = Bitmap.createBitmap(icon.getIntrinsicWidth(), icon.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
                    icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
                    icon.draw(new Canvas(bitmap));
                    return bitmap;
                }
                // An archive that can't be parsed returns null, and onPostExecute leaves the
                // placeholder in place.
                return null;
            } else {
                int[] dimensions = BitmapUtils.getBitmapSize(path);
                int width = 0;
                int height = 0;
                // The longer side, with width winning when both are equal, is set to MAX_SIZE and
                // the other side is derived from it below.
                if (dimensions[0] >= dimensions[1]) width = MAX_SIZE;
                if (dimensions[0] < dimensions[1]) height = MAX_SIZE;

                if (width > 0 && height == 0) {
                    // For a 1600×1200 image: height = round(72 / 1600 × 1200) = 54, then width =
                    // round(54 / 1200 × 1600) = 72, giving 72×54.
                    height = Math.round(((float) width / dimensions[0]) * dimensions[1]);
                    width = Math.round(((float) height / dimensions[1]) * dimensions[0]);
                } else if (width == 0 && height > 0) {
                    // For a 1200×1600 image: width = round(72 / 1600 × 1200) = 54, then height =
                    // round(54 / 1200 × 1600) = 72, giving 54×72.
                    width = Math.round(((float) height / dimensions[1]) * dimensions[0]);
                    height = Math.round(((float) width / dimensions[0]) * dimensions[1]);
                }

                return BitmapUtils.getScaledBitmap(path, width, height);
            }
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task's bitmap is dropped so that a reused row keeps what its new entry
            // set.
            if (isCancelled()) {
                bitmap = null;
            }

            if (imageViewReference != null && bitmap != null) {
                ImageView imageView = imageViewReference.get();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }
            }
        }
    }

    /**
     * Label rectangle in pixels of the unscaled generic file icon: a 52×28 box starting at (2,
     * 28).
     */
    public static int labelRectX = 2;
    public static int labelRectY = 28;
    public static int labelRectW = 52;
    public static int labelRectH = 28;
    public static int defaultBackgroundColor = 0xFF505050;
}

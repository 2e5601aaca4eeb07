/*
 * Static helpers for two jobs: measuring and classifying the display, and decoding images into
 * bitmaps capped at a given side length, then re-encoding them as in-memory streams. Display data
 * comes from a passed Context or Activity or, in the describe and size-class methods, from
 * ApplicationCustom's app context. Methods that catch exceptions log them through AppLog and
 * return fallback values. decodeScaledBitmap and scaleImageStream share the same scaling rule, and
 * compress simply delegates to scaleImageStream.
 */
package app.animation;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import ru.talvovan.app_288000054413.ApplicationCustom;

public class ScreenUtils {

    /**
     * Display.getSize gives the area available to the app, which can be smaller than the real
     * panel size from getRealDisplaySize when system bars are excluded.
     */
    public static Point getDisplaySize(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getSize(pt);

        return pt;
    }

    /**
     * Returns (0, 0) when activity is null, or when the lookup throws (after logging).
     */
    public static Point getWindowDisplaySize(Activity activity) {

        Point pt = new Point(0, 0);

        if (activity != null) {

            try {
                WindowManager wm = activity.getWindowManager();
                Display display = wm.getDefaultDisplay();
                display.getSize(pt);
            } catch (Exception e) {
                AppLog.logException(e);
            }
        }

        return pt;
    }


    /**
     * Formats the real display size of the app context; a missing context or any exception gives
     * the fixed not-available text.
     */
    public static String describeDisplaySize() {

        String s;
        Context absContext = ApplicationCustom.getAppContext();

        if (absContext != null) {
            try {
                Point pt = getRealDisplaySize(absContext);
                s = String.format("display size x=%d y=%d", pt.x, pt.y); 
            } catch (Exception e) {
                AppLog.logException(e);
                s = "display size not available";
            }
        }
        else {
            s = "display size not available";
        }

        return s;
    }




    // [0] - insetX
    // [1] - insetY
    // [2] - screenWidth
    public static int[] getScreenInsets(Context context) {

        // The axis on which the usable size falls short of the real size is taken as the inset.
        // Usable 1080x2148 and real 1080x2280 give {0, 132, 1080}; usable 2148x1080 and real
        // 2280x1080 give {132, 0, 2148}.
        Point pt1 = getDisplaySize(context);
        Point pt2 = getRealDisplaySize(context);

        int[] res = new int[3];
        res[2] = pt1.x;

        if (pt1.x < pt2.x) {
            res[0] = pt2.x - pt1.x;
            res[1] = 0;
        }
        else {
            res[0] = 0;
            res[1] = pt2.y - pt1.y;
        }
        
        return res;
    }



    public static Point getRealDisplaySize(Context context) {

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point pt = new Point();
        display.getRealSize(pt);
        
        return pt;
    }

    /**
     * A null stream gives null. An undecodable stream makes decodeStream return null, so getHeight
     * throws; that exception and any other are logged and give null.
     */
    public static Bitmap decodeScaledBitmap(
        InputStream stream, int maxImageSize, Bitmap.CompressFormat imageCodec) {

        if(stream == null)
            return null;

        Bitmap bitmap;

        try {
            bitmap = BitmapFactory.decodeStream(new BufferedInputStream(stream));

            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int iHeight;
            int iWidth;

            //scale to the maxImageSize
            if (Math.max(width, height) > maxImageSize && maxImageSize > 0) {
                if (width > height) {
                    iWidth = maxImageSize;
                    iHeight = height * iWidth / width;
                } else {
                    iHeight = maxImageSize;
                    iWidth = width * iHeight / height;
                }
            } else {
                iHeight = height;
                iWidth = width;
            }

            // createScaledBitmap is called even when the size is unchanged.
            bitmap = Bitmap.createScaledBitmap(bitmap, iWidth, iHeight, true);
        } catch (Exception e) {
            AppLog.logException(e);
            return null;
        }

        return bitmap;
    }


    //Note: the input stream is not closed here; on failure it is returned whole, from its start

    public static InputStream scaleImageStream(InputStream stream,
            int maxImageSize, Bitmap.CompressFormat imageCodec) {

        if(stream == null)
            return null;

        Bitmap bitmap;
        // marked at its start, so that on failure the stream is handed back whole
        BufferedInputStream buffered = new BufferedInputStream(stream);
        // A read limit of Integer.MAX_VALUE lets reset succeed however many bytes decoding reads,
        // at the cost of the buffer keeping all of them in memory.
        buffered.mark(Integer.MAX_VALUE);

        try {
            bitmap = BitmapFactory.decodeStream(buffered);

            int height = bitmap.getHeight();
            int width = bitmap.getWidth();
            int iHeight;
            int iWidth;

            //scale to the maxImageSize
            if (Math.max(width, height) > maxImageSize && maxImageSize > 0) {
                if (width > height) {
                    iWidth = maxImageSize;
                    iHeight = height * iWidth / width;
                } else {
                    iHeight = maxImageSize;
                    iWidth = width * iHeight / height;
                }
            }
            else {
                iHeight = height;
                iWidth = width;
            }

            bitmap = Bitmap.createScaledBitmap(bitmap, iWidth, iHeight, true);

            //transform bitmap to stream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Quality 100 is the highest setting for lossy formats; for PNG the quality value is
            // ignored.
            bitmap.compress(imageCodec, 100, bos); //always compress 100% quality
            InputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
            return inputStream;
        }
        catch (Exception e) {
            AppLog.logException(e);
            try {
                // Only when reset throws does control fall through to returning the original
                // stream, positioned wherever decoding left it.
                buffered.reset();
                return buffered;
            } catch (IOException ignored) {
            }
        }

        return stream;
    }



    /**
     * Only the size bits of screenLayout are read. An undefined size, a missing context or an
     * exception all end as the undefined-screen text.
     */
    public static String describeScreenLayout() {

        String s;

        try {
            Context absContext = ApplicationCustom.getAppContext();
            if (absContext != null) {
                
                int layout = absContext.getResources().getConfiguration().screenLayout;
                layout = layout & Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (layout) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        s = "small screen";
                        break;

                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        s = "normal screen";
                        break;

                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        s = "large screen";
                        break;

                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        s = "extra large screen";
                        break;

                    default:
                        s = null;
                }
            }
            else {
                s = null;
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
            s = null;
        }

        if (s == null) {
            s = "undefined screen";
        }
        
        return s;
    }


    /**
     * Maps the configured size to -1 small, 0 normal, 1 large or 2 extra large. With undefined
     * size bits, the real display size in dp is classified by its longer and shorter sides.
     */
    public static int getScreenSizeClass() {

        try {
            Context absContext = ApplicationCustom.getAppContext();
            if (absContext != null) {
                
                int layout = absContext.getResources().getConfiguration().screenLayout;
                layout = layout & Configuration.SCREENLAYOUT_SIZE_MASK;

                switch (layout) {
                    case Configuration.SCREENLAYOUT_SIZE_SMALL:
                        return -1; //small

                    case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                        return 0; //normal

                    case Configuration.SCREENLAYOUT_SIZE_LARGE:
                        return 1; //large

                    case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                        return 2; //extra large
                }

                //size class undefined: classify by the real display size in dp
                Point pt = getRealDisplaySize(absContext);
                float wDp = ViewUtils.pxToDp(pt.x, absContext);
                float hDp = ViewUtils.pxToDp(pt.y, absContext);
                float max = Math.max(wDp, hDp);
                float min = Math.min(wDp, hDp);

                // Both sides must pass a threshold. For example, 731 by 411 dp fails large on the
                // shorter side (411 < 480) but passes normal (731 >= 470, 411 >= 320), giving 0.
                if (max >= 960.0f && min >= 720.0f) {
                    return 2; //extra large
                }
                else if (max >= 640.0f && min >= 480.0f) {
                    return 1; //large
                }
                else if (max >= 470.0f && min >= 320.0f) {
                    return 0; //normal
                }
            }
        }
        catch (Exception e) {
            AppLog.logException(e);
        }

        // Reached for displays below the normal thresholds, a missing context or a logged
        // exception, so all of these look like a small screen.
        return -1;
    }


    /**
     * Encodes at quality 100 into a byte-array stream; a null bitmap or any exception returns
     * null, and the exception is not logged.
     */
    public static InputStream bitmapToStream(Bitmap bitmap, Bitmap.CompressFormat imageCodec) {

        if (bitmap == null) {
            return null;
        }

        try {
            //transform bitmap to stream
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            bitmap.compress(imageCodec, 100, bos); //always compress 100% quality
            InputStream inputStream = new ByteArrayInputStream(bos.toByteArray());
            return inputStream;
        }
        catch (Exception e) {
        }

        return null;
    }



    /**
     * Gives the same result as scaleImageStream, including handing back the original stream on
     * failure.
     */
    public static InputStream compress(InputStream stream, int maxImageSize, Bitmap.CompressFormat imageCodec) {
        return scaleImageStream(stream, maxImageSize, imageCodec);
    }

}

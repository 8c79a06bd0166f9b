/*
 * Static helpers that the screens share. Layout lengths are given against a fixed 1080 x 1920
 * design and scaled to the real display. Toasts are posted to the main thread so that any thread
 * can call them. The remaining helpers cover the app's music folder, visibility switches, dialogs
 * and screen starts. fullScreen must run in an activity before the scaling helpers give
 * real-screen sizes, because it stores the display size that they read.
 */
package syvitix.bjg.voicechangervoicerecorder;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class SYVITIX_Help {
    // The path of the last saved voice, read by the player screen.
    public static String mMusicPath;
    /**
     * These defaults equal the design size, so until fullScreen runs, w and h return their input
     * unchanged. Each later call scales against whichever activity last ran fullScreen.
     */
    static int screenWidth = 1080, screenHeight = 1920;

    public static void fullScreen(Activity activity) {
        activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
    }

    // Lengths are given in pixels of a 1080 x 1920 design and scaled to the screen.
    public static int w(int v) {
        // The multiplication comes before the division so that integer truncation happens only
        // once. For example, on a 720-pixel-wide screen w(300) = 300 * 720 / 1080 = 200.
        return v * screenWidth / 1080;
    }

    static int h(int v, boolean byWidth) {
        // byWidth makes a height follow the screen width, so a square in the design stays square.
        // For example, on 720 x 1600, a height of 200 gives 133 by width but 200 * 1600 / 1920 =
        // 166 by height.
        return byWidth ? w(v) : v * screenHeight / 1920;
    }

    public static void setSize(View view, int width, int height, boolean byWidth) {
        // This writes into the view's existing layout params without calling setLayoutParams. The
        // view must already have params, and the new size shows at the next layout pass.
        view.getLayoutParams().width = w(width);
        view.getLayoutParams().height = h(height, byWidth);
    }

    /**
     * The cast needs margin-capable layout params, which depend on the parent; other params throw
     * ClassCastException.
     */
    public static void setMargin(View view, int left, int top, int right, int bottom, boolean byWidth) {
        ((ViewGroup.MarginLayoutParams) view.getLayoutParams()).setMargins(w(left), h(top, byWidth), w(right), h(bottom, byWidth));
    }

    public static Typeface getTypeface(Context context, String name) {
        return Typeface.createFromAsset(context.getAssets(), name);
    }

    public static void visible(View view) {
        view.setVisibility(View.VISIBLE);
    }

    public static void gone(View view) {
        view.setVisibility(View.GONE);
    }

    public static void Toast(final Context context, final String msg) {
        // Posting to the main looper lets background threads call this. Even on the main thread,
        // the toast appears only after the current main-thread task ends.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                android.widget.Toast.makeText(context, msg, android.widget.Toast.LENGTH_SHORT).show();
            }
        });
    }

    public static void showLog(String msg) {
        Log.d("SYVITIX", msg);
    }

    public static String getFolderPath(Context context) {
        // This is the app's own Music folder on external storage; the editor test checks that
        // saved voices land directly in it.
        return context.getExternalFilesDir(Environment.DIRECTORY_MUSIC).getAbsolutePath();
    }

    public static ProgressDialog newProgressDialog(Context context, String msg, boolean cancelable) {
        // The dialog is only built; the caller must show and dismiss it.
        ProgressDialog pd = new ProgressDialog(context);
        pd.setMessage(msg);
        pd.setCancelable(cancelable);
        return pd;
    }

    public static void startActivity(Activity activity, Class<?> cls) {
        activity.startActivity(new Intent(activity, cls));
    }
}

/*
 * A Robolectric run that prints instead of asserting: it drives the editor through create, start,
 * resume and visible, then waits on the paused main looper. The path property is optional. Without
 * it, the intent carries no path extra, and the run shows how the editor copes with a missing
 * file. Native graphics mode makes view.draw produce real pixels for the capture. Every toast
 * shown during the run is printed at the end.
 */
package syvitix.bjg.voicechangervoicerecorder;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The host's part on a device: starts the editor on the file given as -Dpath, lets it play for a
 * while and draws the screen into target/screen.png. Run: mvn -q test -Dtest=EditAudioStart -Dpath=FILE
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class EditAudioStart {
    @Test
    public void start() throws Exception {
        Intent intent = new Intent();
        if (System.getProperty("path") != null) {
            // The path is made absolute so that a path relative to the Maven working directory
            // still names the same file inside the activity.
            intent.putExtra("path", new File(System.getProperty("path")).getAbsolutePath());
        }
        ActivityController<SYVITIX_EditAudioActivity> controller = Robolectric.buildActivity(SYVITIX_EditAudioActivity.class, intent).create();
        SYVITIX_EditAudioActivity activity = controller.get();
        // create can already finish the activity. The editor test expects this for a missing path
        // or an undecodable file. In that case the lifecycle and capture are skipped, and only the
        // toasts are printed.
        if (!activity.isFinishing()) {
            controller.start().postCreate(null).resume().visible();
            // This polls up to 500 times every 10 ms, about 5 s, until the editor has created
            // progressTimer. Each idle runs the main-looper tasks posted meanwhile, which
            // Robolectric's paused looper would otherwise hold back.
            for (int i = 0; i < 500 && activity.progressTimer == null; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // A further 100 rounds of 10 ms, about 1 s, let playback and the progress display move
            // before the capture.
            for (int i = 0; i < 100; i++) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
            View view = activity.getWindow().getDecorView();
            // The qualifiers give 360 x 640 dp at xhdpi, 2 px per dp, so the screen is 720 x 1280
            // pixels.
            Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            File png = new File("target/screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality value of 100 is ignored.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen: " + png.getAbsolutePath());
        }
        // Handler-posted toasts, such as SYVITIX_Help.Toast, appear only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
            // Toast has no getter for its text, so the text is read from a field of its
            // Robolectric shadow by reflection.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toast), "text"));
        }
    }
}

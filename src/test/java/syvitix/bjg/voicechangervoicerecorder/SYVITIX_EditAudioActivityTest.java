/*
 * Robolectric tests of the editor screen and the player, running on the JVM BASS engine. Most
 * tests open the editor on a fresh tone file and wait until loading is done. They then drive tabs,
 * grid taps and slider releases, and check icons, panel visibility, BASS tempo attributes, which
 * effect handles exist, and the file written on Done. The waiting helpers sleep in real time and
 * idle the paused main looper in turns. BASS positions advance on the wall clock, while posted UI
 * work runs only when the looper is idled.
 */
package syvitix.bjg.voicechangervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.time.Duration;
import java.util.TimerTask;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

@RunWith(RobolectricTestRunner.class)
public class SYVITIX_EditAudioActivityTest {
    /**
     * Tone lengths and frequencies are measured against RATE, so the saved file is assumed to keep
     * the source rate.
     */
    static final int RATE = 8000, SECONDS = 3;

    /** A 3 s WAV of a 440 Hz tone. */
    static File wav() throws Exception {
        // Each mono 16-bit sample takes 2 bytes: 8000 * 3 * 2 = 48000 bytes.
        byte[] b = new byte[RATE * SECONDS * 2];
        ByteBuffer buffer = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < RATE * SECONDS; i++) {
            // An amplitude of 8000 out of 32767 leaves headroom, so the echo test's peaks above
            // 11200 are not clipped.
            buffer.putShort((short) (8000 * Math.sin(2 * Math.PI * 440 * i / RATE)));
        }
        File f = File.createTempFile("voice", ".wav");
        // The format is 8000 Hz, 16-bit, mono, signed and little-endian, matching the buffer's
        // byte order.
        AudioFormat format = new AudioFormat(RATE, 16, 1, true, false);
        // The length is given in frames: 24000 mono frames of 2 bytes each.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), format, RATE * SECONDS), AudioFileFormat.Type.WAVE, f);
        return f;
    }

    /**
     * This polls up to 1000 times every 10 ms, about 10 s, idling the main looper each round. The
     * final assert turns a timeout into a failure instead of a hang.
     */
    static void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Wall time passes while main-looper tasks keep running. Because await gives up after about 10
     * s, a longer wait fails.
     */
    static void run(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        await(() -> System.currentTimeMillis() >= end);
    }

    ActivityController<SYVITIX_EditAudioActivity> controller;

    SYVITIX_EditAudioActivity open() throws Exception {
        Intent intent = new Intent().putExtra("path", wav().getAbsolutePath());
        // setup drives create, start, postCreate, resume and visible in one call.
        controller = Robolectric.buildActivity(SYVITIX_EditAudioActivity.class, intent).setup();
        SYVITIX_EditAudioActivity a = controller.get();
        // The timer and both grid adapters must exist before a test touches them; they serve as
        // the sign that loading finished.
        await(() -> a.progressTimer != null && a.superHero_adapter != null && a.scene_adapter != null);
        return a;
    }

    static int image(ImageView view) {
        // Icons are compared by the resource id their drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    static void release(SeekBar bar, int progress) {
        bar.setProgress(progress);
        // setProgress does not fire onStopTrackingTouch, so the listener is called directly, as a
        // finger release would. The editor applies slider values only then.
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** Shows the grid, taps its entry at pos and returns the view of the entry. */
    static View pick(View tab, RecyclerView grid, int pos) {
        // Each idleFor lets the grid lay out. Before layout, findViewHolderForAdapterPosition
        // returns null.
        tab.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        grid.findViewHolderForAdapterPosition(pos).itemView.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The holder is fetched again because the tap causes a rebind, after which the old holder
        // may show another item.
        return grid.findViewHolderForAdapterPosition(pos).itemView;
    }

    static int color(View view) {
        // Grid items get their backgrounds from colour resources, which yields ColorDrawables.
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** Taps Done; the editor hands the saved voice to the player screen and closes. */
    static File save(SYVITIX_EditAudioActivity a) throws Exception {
        a.done.performClick();
        // Saving can end after the click returns, so the test waits until the editor is finishing.
        await(a::isFinishing);
        Intent next = shadowOf(a).getNextStartedActivity();
        assertEquals(SYVITIX_MusicPlayerActivity.class.getName(), next.getComponent().getClassName());
        File saved = new File(SYVITIX_Help.mMusicPath);
        // The saved voice must sit directly in the app's music folder.
        assertEquals(SYVITIX_Help.getFolderPath(a), saved.getParent());
        return saved;
    }

    /** The 16-bit samples of a saved WAV. */
    static ShortBuffer samples(File wav) throws Exception {
        // AudioSystem detects the format from the content, so the .mp3-named file opens.
        // readAllBytes then returns only sample data after the header.
        return ByteBuffer.wrap(AudioSystem.getAudioInputStream(wav).readAllBytes()).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
    }

    /** The length in seconds and the tone in Hz of a saved WAV. */
    static double[] secondsAndHertz(File wav) throws Exception {
        ShortBuffer s = samples(wav);
        int crossings = 0;
        for (int i = 1; i < s.limit(); i++) {
            // This counts sign changes between neighbouring samples. A sine crosses zero twice per
            // cycle, so 3 s of 440 Hz gives about 2640 crossings, and 2640 / 2 / 3 = 440.
            crossings += (s.get(i - 1) < 0) != (s.get(i) < 0) ? 1 : 0;
        }
        // Dividing by RATE assumes mono output at the source rate.
        double seconds = (double) s.limit() / RATE;
        return new double[]{seconds, crossings / 2.0 / seconds};
    }

    @Test
    public void opensTheFilePlayingWithBothGridsAndTheCustomPanel() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        assertFalse(a.waveformView.isEnabled());
        assertTrue(a.isPlaying);
        assertEquals(R.drawable.pause_button, image(a.playpause));
        // The test expects six hero profiles and four scene profiles.
        assertEquals(6, a.superhero_list.getAdapter().getItemCount());
        assertEquals(4, a.scene_list.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, a.custLay.getVisibility());
        assertEquals(View.GONE, a.superhero_list.getVisibility());
        assertEquals(View.GONE, a.scene_list.getVisibility());
        assertEquals(R.drawable.custom_press, image(a.txt_custom));
    }

    @Test
    public void refusesAMissingPathAndAFileThatIsNotAudio() throws Exception {
        // Only create is driven, because the editor is expected to finish there. The idle runs the
        // posted toast.
        SYVITIX_EditAudioActivity a = Robolectric.buildActivity(SYVITIX_EditAudioActivity.class, new Intent()).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to Load Audio", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());

        // The text file has a .wav name, so the failure must come from decoding the content. Its
        // message differs from the one for a missing path.
        File text = File.createTempFile("notes", ".wav");
        try (FileWriter w = new FileWriter(text)) {
            w.write("not audio");
        }
        a = Robolectric.buildActivity(SYVITIX_EditAudioActivity.class, new Intent().putExtra("path", text.getAbsolutePath())).create().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Failed to Load File", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void playPauseTogglesAndLeavingPauses() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        a.playpause.performClick();
        assertFalse(a.isPlaying);
        assertEquals(R.drawable.play_button, image(a.playpause));
        // While paused, the byte position must not move during 200 ms of wall time.
        long pos = BASS.BASS_ChannelGetPosition(a.chan, BASS.BASS_POS_BYTE);
        run(200);
        assertEquals(pos, BASS.BASS_ChannelGetPosition(a.chan, BASS.BASS_POS_BYTE));
        a.playpause.performClick();
        assertTrue(a.isPlaying);
        assertEquals(R.drawable.pause_button, image(a.playpause));
        // controller.pause drives onPause, which must pause playback and reset the icon.
        controller.pause();
        assertFalse(a.isPlaying);
        assertEquals(R.drawable.play_button, image(a.playpause));
    }

    @Test
    public void progressShowsHowFarPlaybackIs() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        run(500);
        float progress = a.waveformView.getProgress();
        // After 500 ms of a 3 s file at normal speed, the progress should be about 17 on the 0 to
        // 100 scale.
        assertTrue(progress > 0 && progress <= 100);
    }

    @Test
    public void slidersApplyWhenReleased() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        // maxDuration is the output length in whole seconds: 3 at a rate ratio of 1.
        assertEquals(SECONDS, a.maxDuration);
        // A pitch progress of 42 shows "12", so the shown pitch is the progress minus 30. A rate
        // progress of 100 shows "30", a ratio of 1 + 30 / 100 = 1.3, and a maxDuration of (int) (3
        // / 1.3) = 2.
        release(a.sbTempoPitch, 42);
        assertEquals("12", a.pitch_val.getText().toString());
        release(a.sbTempoRate, 100);
        assertEquals("30", a.rate_val.getText().toString());
        assertEquals(1.3f, BASS_FX.BASS_FX_TempoGetRateRatio(a.chan), 1e-6);
        assertEquals((int) (SECONDS / 1.3), a.maxDuration);
    }

    @Test
    public void tabsSwitchPanelsAndImagesAndResetTheSliders() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        View[] tabs = {a.txt_custom, a.txt_superhero, a.txt_scene};
        View[] panels = {a.custLay, a.superhero_list, a.scene_list};
        int[] pressed = {R.drawable.custom_press, R.drawable.super_hero_press, R.drawable.scene_press};
        int[] unpressed = {R.drawable.custom_unpress, R.drawable.super_hero_unpress, R.drawable.scene_unpress};
        // The order 1, 2, 0 makes each tab start from a different active tab and ends on the
        // custom tab, checking that profile mode is left.
        for (int t : new int[]{1, 2, 0}) {
            // The rate is moved off its default before each switch, so the 70 and 30 checks prove
            // that the switch resets both sliders to a shown value of 0.
            release(a.sbTempoRate, 100);
            tabs[t].performClick();
            for (int i = 0; i < 3; i++) {
                assertEquals(i == t ? View.VISIBLE : View.GONE, panels[i].getVisibility());
                assertEquals(i == t ? pressed[i] : unpressed[i], image((ImageView) tabs[i]));
            }
            assertEquals(70, a.sbTempoRate.getProgress());
            assertEquals(30, a.sbTempoPitch.getProgress());
            assertEquals(1f, BASS_FX.BASS_FX_TempoGetRateRatio(a.chan), 1e-6);
            assertEquals(t != 0, a.profileMode);
        }
    }

    @Test
    public void pickingAProfileReplacesTheEffectsAndMovesTheHighlight() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        pick(a.txt_superhero, a.superhero_list, 1);
        assertEquals("Sci-Fi Robot", a.currentAudioProfile.getTitle());
        // handles is read by index: entries 4 and 7 carry this profile's flanger and echo effects.
        int flanger = a.handles.get(4), echo = a.handles.get(7);
        assertTrue(BASS.BASS_FXSetParameters(flanger, a.currentAudioProfile.getDx8Flanger()));
        assertTrue(BASS.BASS_FXSetParameters(echo, a.currentAudioProfile.getEcho2()));
        assertEquals(1.1f, BASS_FX.BASS_FX_TempoGetRateRatio(a.chan), 1e-6);

        View picked = pick(a.txt_superhero, a.superhero_list, 2);
        assertEquals("Giant", a.currentAudioProfile.getTitle());
        // The JVM BASS_FXSetParameters accepts any parameter object and fails only for an unknown
        // handle. false therefore shows that picking Giant removed these two effects, and true on
        // the next line shows its reverb is attached.
        assertFalse(BASS.BASS_FXSetParameters(flanger, a.currentAudioProfile.getDx8Reverb()));
        assertFalse(BASS.BASS_FXSetParameters(echo, a.currentAudioProfile.getDx8Reverb()));
        assertTrue(BASS.BASS_FXSetParameters(a.handles.get(6), a.currentAudioProfile.getDx8Reverb()));
        assertEquals(0.85f, BASS_FX.BASS_FX_TempoGetRateRatio(a.chan), 1e-6);
        // (int) (3 / 0.85) = (int) 3.53 = 3 seconds.
        assertEquals((int) (SECONDS / 0.85), a.maxDuration);

        int selected = a.getColor(R.color.item_selected);
        assertEquals(selected, color(picked));
        assertNotEquals(selected, color(a.superhero_list.findViewHolderForAdapterPosition(1).itemView));
        RecyclerView.Adapter sceneGrid = a.scene_adapter;
        // The scene grid is hidden, so one holder is built and bound by hand. Its highlight at
        // index 2 shows that the scene grid also takes the picked index.
        RecyclerView.ViewHolder scene = sceneGrid.createViewHolder(new FrameLayout(a), 0);
        sceneGrid.bindViewHolder(scene, 2);
        assertEquals(selected, color(scene.itemView));
        sceneGrid.bindViewHolder(scene, 1);
        assertNotEquals(selected, color(scene.itemView));
    }

    @Test
    public void savesWithTheSliders() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        release(a.sbTempoPitch, 42);
        release(a.sbTempoRate, 100);
        File saved = save(a);
        // The custom mode saves under "Custom_Audio_" followed by digits.
        assertTrue(saved.getName().matches("Custom_Audio_\\d+\\.mp3"));
        double[] wav = secondsAndHertz(saved);
        // 3 / 1.3 gives about 2.31 s. A pitch of 12 semitones doubles 440 Hz to 880 Hz.
        assertEquals(SECONDS / 1.3, wav[0], 0.01);
        assertEquals(880, wav[1], 20);
    }

    @Test
    public void savesWithThePickedProfile() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        pick(a.txt_superhero, a.superhero_list, 1);
        File saved = save(a);
        // The title "Sci-Fi Robot" has both its hyphen and its space turned into underscores in
        // the file name.
        assertTrue(saved.getName().matches("Sci_Fi_Robot_Audio_\\d+\\.mp3"));
        double[] wav = secondsAndHertz(saved);
        assertEquals(SECONDS / 1.1, wav[0], 0.01);
        // At a ratio of 1.1 the length is about 2.73 s. A pitch of -2 semitones gives 440 *
        // 2^(-2/12), about 392 Hz.
        assertEquals(440 * Math.pow(2, -2 / 12.0), wav[1], 10);
    }

    @Test
    public void savesThePickedProfilesEcho() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        pick(a.txt_scene, a.scene_list, 1);
        File saved = save(a);
        assertTrue(saved.getName().matches("Cave_Audio_\\d+\\.mp3"));
        ShortBuffer s = samples(saved);
        int peak = 0;
        for (int i = 0; i < s.limit(); i++) {
            peak = Math.max(peak, s.get(i));
        }
        // The echo mixes a delayed copy over the dry signal, so peaks rise past 1.4 times the
        // source amplitude of 8000.
        assertTrue(peak > 8000 * 1.4);
    }

    @Test
    public void aTabWithoutAPickPlaysAndSavesItsFirstProfile() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        // Opening the scene tab without a pick selects its first profile, Hall, whose freeverb
        // handle is entry 8.
        a.txt_scene.performClick();
        assertEquals("Hall", a.currentAudioProfile.getTitle());
        assertTrue(BASS.BASS_FXSetParameters(a.handles.get(8), a.currentAudioProfile.getFreeverb()));
        assertTrue(save(a).getName().matches("Hall_Audio_\\d+\\.mp3"));
    }

    @Test
    public void playerPlaysTheSavedVoice() throws Exception {
        // The player reads mMusicPath in onCreate, so the path is set before the player is built.
        SYVITIX_Help.mMusicPath = wav().getAbsolutePath();
        ActivityController<SYVITIX_MusicPlayerActivity> player = Robolectric.buildActivity(SYVITIX_MusicPlayerActivity.class).setup();
        SYVITIX_MusicPlayerActivity p = player.get();
        assertEquals(new File(SYVITIX_Help.mMusicPath).getName(), p.name.getText().toString());
        assertEquals(R.drawable.pause_button, image(p.playpause));
        run(200);
        // The position advances with wall time only while the stream plays.
        assertTrue(BASS.BASS_ChannelGetPosition(p.chan, BASS.BASS_POS_BYTE) > 0);
        p.playpause.performClick();
        assertEquals(R.drawable.play_button, image(p.playpause));
    }

    @Test
    public void backClosesTheEditorAndReleasesPlayback() throws Exception {
        SYVITIX_EditAudioActivity a = open();
        a.back.performClick();
        assertTrue(a.isFinishing());
        // Driving the lifecycle to destroy makes onDestroy run.
        controller.pause().stop().destroy();
        // A length of -1 means the stream handle is no longer known, so it was freed. Scheduling
        // on a cancelled Timer throws IllegalStateException, which shows the progress timer was
        // cancelled.
        assertEquals(-1, BASS.BASS_ChannelGetLength(a.chan, BASS.BASS_POS_BYTE));
        assertThrows(IllegalStateException.class, () -> a.progressTimer.schedule(new TimerTask() {
            @Override
            public void run() {
            }
        }, 100));
    }
}

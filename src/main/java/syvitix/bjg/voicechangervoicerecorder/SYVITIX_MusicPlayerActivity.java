/*
 * Plays back one saved voice. onCreate reads SYVITIX_Help.mMusicPath at once, so that path must be
 * set before the screen starts. It opens the file as a BASS stream, shows the file name and starts
 * playback. The one button swaps between play and pause, and its icon shows what the next tap will
 * do. Leaving the screen pauses playback, and destroying the screen frees the stream.
 */
package syvitix.bjg.voicechangervoicerecorder;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.un4seen.bass.BASS;

import java.io.File;

/**
 * Plays the voice that the editor saved last (SYVITIX_Help.mMusicPath).
 */
public class SYVITIX_MusicPlayerActivity extends AppCompatActivity {
    TextView name;
    ImageView playpause;
    /**
     * This is the BASS stream handle. It is 0 when the file could not be opened; then play and
     * pause have no stream to act on, but the icon still toggles.
     */
    int chan;
    boolean isPlaying;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syvitix_activity_music_player);
        SYVITIX_Help.fullScreen(this);
        name = findViewById(R.id.name);
        playpause = findViewById(R.id.playpause);
        name.setText(new File(SYVITIX_Help.mMusicPath).getName());
        // An offset of 0 and a length of 0 read the whole file. Flags of 0 give a playable stream
        // rather than a decode-only one.
        chan = BASS.BASS_StreamCreateFile(SYVITIX_Help.mMusicPath, 0L, 0L, 0);
        playpause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPlaying) {
                    pause();
                } else {
                    play();
                }
            }
        });
        // Playback starts on open, so the first icon shown is the pause button.
        play();
    }

    void play() {
        BASS.BASS_ChannelPlay(chan, false);
        isPlaying = true;
        playpause.setImageResource(R.drawable.pause_button);
    }

    void pause() {
        BASS.BASS_ChannelPause(chan);
        isPlaying = false;
        playpause.setImageResource(R.drawable.play_button);
    }

    @Override
    protected void onPause() {
        // Playback stops when the screen leaves the foreground. Coming back does not resume it;
        // the user taps play.
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The stream is freed here, so chan must not be used after destroy.
        BASS.BASS_StreamFree(chan);
        super.onDestroy();
    }
}

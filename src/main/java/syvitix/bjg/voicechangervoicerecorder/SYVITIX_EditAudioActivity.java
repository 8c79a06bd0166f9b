/*
 * Loads one audio file into a looping BASS tempo stream, plays it and moves a waveform's progress
 * marker, and lets the user reshape the sound in one of two ways. The user can move pitch and
 * tempo sliders, or pick a preset profile from one of two grids built from JSON assets. A preset
 * adds a set of effects to the playback channel. On done, the file is decoded again on a
 * background thread with the same settings and written to a new file, and then the player screen
 * opens. The playback handle chan, the effect handle list handles, currentAudioProfile and
 * profileMode are shared by all of these steps. The order that matters is init, then initTabs,
 * then setLay; playback and the progress timer only start once loadMusic has finished.
 */
package syvitix.bjg.voicechangervoicerecorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;
import com.un4seen.bass.BASSenc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;

import syvitix.bjg.voicechangervoicerecorder.adapter.SYVITIX_SuperHero_Adapter;
import syvitix.bjg.voicechangervoicerecorder.model.SYVITIX_AudioProfile;

import rm.com.audiowave.AudioWaveView;

public class SYVITIX_EditAudioActivity extends AppCompatActivity {
    Timer progressTimer;
    timerTask_Progress progressTimerTask;
    RelativeLayout wave_lay;
    AudioWaveView waveformView;
    SeekBar sbTempoPitch, sbTempoRate;
    TextView rate_val;
    ImageView playpause;
    /**
     * Starts true although playback only begins when loadMusic ends; playpause reads it to choose
     * pause or play, and play and pause keep it in step with the button image.
     */
    boolean isPlaying = true;
    TextView pitch_val;
    File musicFile;
    TextView title;
    ImageView txt_superhero;
    ImageView txt_custom;
    ImageView txt_scene;
    LinearLayout custLay, tab_lay;
    TextView txt_pitch_val, txt_rate_val;
    RecyclerView superhero_list;
    RecyclerView scene_list;
    SYVITIX_SuperHero_Adapter superHero_adapter;
    SYVITIX_SuperHero_Adapter scene_adapter;
    /**
     * Profile written by saveProfileAudio; profileClick sets it and unPressAll resets it to the
     * first entry of list.
     */
    SYVITIX_AudioProfile currentAudioProfile;
    /**
     * Each loadCategories result replaces this, so it holds whichever of the two JSON lists
     * finished loading last.
     */
    ArrayList<SYVITIX_AudioProfile> list;
    /**
     * True after a superhero or scene tab tap, false after a custom tab tap; saveAudio's task
     * picks its save method from it.
     */
    boolean profileMode;
    /**
     * chan is the playback tempo stream once init succeeds. maxDuration is the playback length in
     * whole seconds after the tempo ratio is applied; the progress timer divides by it.
     */
    int bpmChan = 0, chan, maxDuration = 0;
    /**
     * Length of the source in whole seconds, set once by loadMusic.
     */
    protected int sourceDuration;
    BASS.BASS_CHANNELINFO info = new BASS.BASS_CHANNELINFO();
    Activity mContext;
    /**
     * Nine slots, one per effect kind in applyAudioProfiles (0 autowah through 8 freeverb). Zero
     * means no effect was added to that slot; setDefaultAudioProfile removes whatever each slot
     * holds.
     */
    ArrayList<Integer> handles = new ArrayList<>();
    /**
     * Parameter structs filled in initValues and passed to setFreeVerb and setDx8Parameq.
     */
    private BASS_FX.BASS_BFX_FREEVERB freeverb = new BASS_FX.BASS_BFX_FREEVERB();
    private BASS.BASS_DX8_PARAMEQ dx8Parameq = new BASS.BASS_DX8_PARAMEQ();
    ImageView back, done;
    InterstitialAd interstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.syvitix_activity_edit_audio);
        mContext = this;
        SYVITIX_Help.fullScreen(mContext);

        // Loading starts here and runs while the user edits; the done handler only shows the ad if
        // isLoaded reports it has finished.
        loadInterstitial();

        back = findViewById(R.id.back);
        done = findViewById(R.id.done);
        title = findViewById(R.id.title);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        done.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback stops before the ad or the render starts, so it is not heard while the
                // ad shows or while the file is being written.
                pause();
                // If the ad is ready, saving waits until the ad is closed; otherwise it starts at
                // once. Either way one saveAudio task runs per tap.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public void onAdClosed() {
                            new saveAudio().execute();
                        }
                    });

                    interstitialAd.show();
                } else {
                    new saveAudio().execute();
                }

            }
        });

        // Without a path extra the screen closes with a toast before any BASS setup is done.
        String path = getIntent().getStringExtra("path");
        if (path == null) {
            SYVITIX_Help.Toast(mContext, "Failed to Load Audio");
            finish();
        } else {
            musicFile = new File(path);
            // init must run first because initTabs's click handlers and setLay use the views and
            // channel it sets up. setLay also needs the views found in initTabs.
            init();
            initTabs();
            setLay();
        }

    }

    /**
     * Applies fonts from assets and sizes every main view through SYVITIX_Help, with values in the
     * helper's units. It must run after init and initTabs because it uses views that both of them
     * find.
     */
    void setLay() {
        title.setTypeface(SYVITIX_Help.getTypeface(mContext, "arialbd.ttf"));
        txt_pitch_val.setTypeface(SYVITIX_Help.getTypeface(mContext, "arial.ttf"));
        pitch_val.setTypeface(SYVITIX_Help.getTypeface(mContext, "arial.ttf"));
        txt_rate_val.setTypeface(SYVITIX_Help.getTypeface(mContext, "arial.ttf"));
        rate_val.setTypeface(SYVITIX_Help.getTypeface(mContext, "arial.ttf"));
        SYVITIX_Help.setSize(back, 90, 90, false);
        SYVITIX_Help.setSize(done, 90, 90, false);
        SYVITIX_Help.setSize(wave_lay, 1080, 486, false);
        SYVITIX_Help.setMargin(wave_lay, 0, 50, 0, 50, false);
        // The padding goes through SYVITIX_Help.w so it scales the same way as the sizes set by
        // the helper.
        wave_lay.setPadding(0, SYVITIX_Help.w(110), 0, SYVITIX_Help.w(110));
        SYVITIX_Help.setSize(playpause, 170, 170, false);
        // The negative top margin lifts the play button 110 units into the space above it.
        SYVITIX_Help.setMargin(playpause, 0, -110, 0, 0, false);
        SYVITIX_Help.setSize(tab_lay, 1080, 166, false);
        SYVITIX_Help.setMargin(tab_lay, 0, 70, 0, 40, false);


        SYVITIX_Help.setMargin(superhero_list, 15, 0, 15, 0, false);
        SYVITIX_Help.setMargin(scene_list, 15, 0, 15, 0, false);
    }


    /**
     * Finds the tab and panel views, then calls setClick, which also starts loading both profile
     * lists.
     */
    void initTabs() {
        custLay = findViewById(R.id.custLay);
        txt_custom = findViewById(R.id.txt_custom);
        txt_superhero = findViewById(R.id.txt_superhero);
        txt_scene = findViewById(R.id.txt_scene);
        superhero_list = findViewById(R.id.superhero_list);
        scene_list = findViewById(R.id.scene_list);

        wave_lay = findViewById(R.id.wave_lay);
        tab_lay = findViewById(R.id.tab_lay);

        txt_pitch_val = findViewById(R.id.txt_pitch_val);
        txt_rate_val = findViewById(R.id.txt_rate_val);

        setClick();
    }

    /**
     * Each tab tap first resets everything with unPressAll, then shows its own panel and marks its
     * image as pressed. The superhero and scene taps read adapter.list.get(0), so they need their
     * loadCategories task to have finished and built that adapter.
     */
    void setClick() {
        txt_custom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unPressAll();
                SYVITIX_Help.visible(custLay);
                profileMode = false;
                txt_custom.setImageResource(R.drawable.custom_press);

            }
        });
        txt_superhero.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unPressAll();
                profileClick(superHero_adapter.list.get(0), 0);
                SYVITIX_Help.visible(superhero_list);
                profileMode = true;
                txt_superhero.setImageResource(R.drawable.super_hero_press);
            }
        });
        txt_scene.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unPressAll();
                profileClick(scene_adapter.list.get(0), 0);
                SYVITIX_Help.visible(scene_list);
                profileMode = true;
                txt_scene.setImageResource(R.drawable.scene_press);
            }
        });
        // The two lists load in separate tasks. Each task's onPostExecute builds one adapter and
        // overwrites list.
        new loadCategories("sceneaudio.json", false).execute();
        new loadCategories("superherovoice.json", true).execute();
    }

    /**
     * Returns the editor to neutral. It clears both grid selections, sets currentAudioProfile to
     * the first entry of list, resets the sliders and effects, hides all three panels and shows
     * all three tabs unpressed. unPressAll uses both adapters, so both lists must have loaded.
     */
    void unPressAll() {
        superHero_adapter.setPos(0);
        scene_adapter.setPos(0);
        currentAudioProfile = list.get(0);
        setDefaultAudioProfile();
        SYVITIX_Help.gone(custLay);
        SYVITIX_Help.gone(superhero_list);
        SYVITIX_Help.gone(scene_list);
        txt_custom.setImageResource(R.drawable.custom_unpress);
        txt_superhero.setImageResource(R.drawable.super_hero_unpress);
        txt_scene.setImageResource(R.drawable.scene_unpress);
    }

    /**
     * Progress 30 and 70 are the slider centres, and they map to pitch 0 and tempo 0. setProgress
     * fires onProgressChanged, so the labels read 0, but it does not fire onStopTrackingTouch, so
     * the channel attributes are set directly here.
     */
    void setDefaultAudioProfile() {
        sbTempoPitch.setProgress(30);
        sbTempoRate.setProgress(70);
        BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, 0);
        BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO, 0f);
        // maxDuration is recalculated after the tempo reset so the progress bar matches the
        // unmodified rate.
        recalculateMaxPosition();
        // Removes every effect recorded in handles so a newly applied profile does not stack on
        // the previous one. It runs before applyAudioProfiles in profileClick for that reason.
        for (int i = 0; i < handles.size(); i++) {
            BASS.BASS_ChannelRemoveFX(chan, handles.get(i));
        }
    }

    /**
     * Finds the player views, sets the slider ranges, starts BASS and builds the playback chain: a
     * decode stream, or a MOD music file if that fails, wrapped in a tempo stream. On success it
     * starts loadMusic, fills handles and sets the effect defaults. The slider listeners are
     * attached in every case.
     */
    private void init() {
        int freq = 44100;
        waveformView = findViewById(R.id.waveform);
        sbTempoPitch = findViewById(R.id.sbTempoPitch);
        sbTempoRate = findViewById(R.id.sbTempoRate);
        playpause = findViewById(R.id.playpause);
        pitch_val = findViewById(R.id.pitch_val);
        rate_val = findViewById(R.id.rate_val);
        sbTempoPitch.setMax(60);
        sbTempoRate.setMax(140);
        sbTempoPitch.setProgress(30);
        sbTempoRate.setProgress(70);

        waveformView.setExpansionDuration(600);

        // Opens output device 1 at 44100 Hz. A failure is only logged; the stream creation below
        // is what closes the screen on error.
        if (!BASS.BASS_Init(1, freq, 0)) {
            SYVITIX_Help.showLog("init: failed to init BASS " + BASS.BASS_ErrorGetCode());
        }
        // Frees any earlier handles before new ones are created; on the first run both are 0.
        BASS_FX.BASS_FX_BPM_Free(bpmChan);
        BASS.BASS_StreamFree(chan);
        // The DECODE flag is needed because this stream feeds the tempo processor rather than
        // playing directly.
        chan = BASS.BASS_StreamCreateFile(musicFile.getAbsolutePath(), 0L, 0L, BASS.BASS_STREAM_DECODE);
        if (chan == 0) {
            // not a stream, try loading it as a MOD music file
            chan = BASS.BASS_MusicLoad(musicFile.getAbsolutePath(), 0L, 0, BASS.BASS_MUSIC_RAMP | BASS.BASS_MUSIC_PRESCAN | BASS.BASS_STREAM_DECODE, 1);
            if (chan == 0) {
                printErrorMsg("isn't playable");
                SYVITIX_Help.Toast(mContext, "Failed to Load File");
                finish();
            }
        }

        // Reads the format of the source before it is wrapped by the tempo stream.
        BASS.BASS_ChannelGetInfo(chan, info);

        // After this line chan is the tempo stream. FREESOURCE frees the source stream when chan
        // is freed, and LOOP makes playback start again at the end.
        chan = BASS_FX.BASS_FX_TempoCreate(chan, BASS_FX.BASS_FX_FREESOURCE | BASS.BASS_SAMPLE_LOOP);

        if (chan == 0) {
            printErrorMsg("Failed to create new stream");
            BASS.BASS_StreamFree(chan);
            SYVITIX_Help.Toast(mContext, "Failed to Load File");
            finish();
        } else {
            new loadMusic().execute();

            // Fills the nine slots that applyAudioProfiles writes by index 0 to 8 and that the
            // removal loop in setDefaultAudioProfile walks.
            for (int i = 0; i < 9; i++) {
                handles.add(0);
            }

            initValues();
        }
        setOnSeekChangeListeners();

    }

    /**
     * Sets a reverb mix of wet 0.9 to dry 0.3, with all channel bits set so every channel is
     * processed, and a flat EQ band at 100 Hz. It then raises the channel volume attribute to 2,
     * twice the unity level of 1.
     */
    private void initValues() {
        freeverb.fRoomSize = .5f;
        freeverb.fWidth = 1f;
        freeverb.fDamp = .5f;
        freeverb.fWetMix = .9f;
        freeverb.fDryMix = 0.3f;
        freeverb.lMode = 0;
        freeverb.lChannel = 0xFFFFFFFF;

        dx8Parameq.fGain = 0;
        dx8Parameq.fBandwidth = 18.0f;
        dx8Parameq.fCenter = 100f;

        setDx8Parameq();
        setFreeVerb();
        BASS.BASS_ChannelSetAttribute(chan, BASS.BASS_ATTRIB_VOL, 2);
    }

    /**
     * The labels change while dragging, but the channel changes only on release. Pitch progress 0
     * to 60 maps to -30 to 30, so 42 gives 12. Tempo progress 0 to 140 maps to a change of -70 to
     * +70, so 90 gives 20.
     */
    private void setOnSeekChangeListeners() {
        sbTempoPitch.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                pitch_val.setText(progress - 30 + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float pitch = seekBar.getProgress() - 30;
                BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, pitch);
            }
        });
        sbTempoRate.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                rate_val.setText(progress - 70 + "");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                float tempo = seekBar.getProgress() - 70;
                BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO, tempo);
                // A tempo change alters the rate ratio, so maxDuration is recalculated for the
                // progress bar.
                recalculateMaxPosition();
            }
        });
    }

    /**
     * These two methods pass a parameter struct to the effect handle stored in the named slot and
     * log BASS's result code.
     */
    private void setDx8Parameq() {
        BASS.BASS_FXSetParameters(handles.get(1), dx8Parameq);
        printErrorMsg("dx8param");
    }

    private void setFreeVerb() {
        BASS.BASS_FXSetParameters(handles.get(0), freeverb);
        printErrorMsg("freeverb");
    }

    /**
     * Renders the custom-slider version. It opens a new decode chain from the file, separate from
     * the playback channel, applies the slider values, runs it through an encoder to
     * Custom_Audio_<millis>.mp3 and returns the path, or null on failure. It runs on the AsyncTask
     * worker thread.
     */
    private String saveAudio() {

        File file = new File(SYVITIX_Help.getFolderPath(mContext));
        file.mkdirs();

        String path = file.getAbsolutePath() + "/Custom_Audio_" + System.currentTimeMillis() + ".mp3";

        // Uses the same offsets as the slider listeners, so the file gets the values the labels
        // show.
        float tempoPitch = sbTempoPitch.getProgress() - 30;
        float tempoRate = sbTempoRate.getProgress() - 70;

        int decoder = BASS.BASS_StreamCreateFile(musicFile.getAbsolutePath(), 0, 0, BASS.BASS_STREAM_DECODE);
        printErrorMsg("stream create");
        if (decoder == 0) {
            // the stream could not be created
            BASS.BASS_StreamFree(decoder);
            SYVITIX_Help.Toast(mContext, "Failed to save");
            return null;

        } else {

            // create the duplicate tempo channel used for encoding
            int tempoChan = BASS_FX.BASS_FX_TempoCreate(decoder, BASS.BASS_STREAM_DECODE | BASS_FX.BASS_FX_FREESOURCE);
            BASS.BASS_ChannelSetAttribute(tempoChan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, tempoPitch);
            BASS.BASS_ChannelSetAttribute(tempoChan, BASS_FX.BASS_ATTRIB_TEMPO, tempoRate);
            // With AUTOFREE the encoder is released together with tempoChan when the stream is
            // freed below.
            boolean success = BASSenc.BASS_Encode_Start(tempoChan, path, BASSenc.BASS_ENCODE_PCM | BASSenc.BASS_ENCODE_AUTOFREE, null, 0) != 0;
            if (success) {
                printErrorMsg("save start");
                try {
                    // The 20000-byte direct buffer is reused, and its contents are thrown away
                    // because the encoder captures the data as it is decoded. BASS_ChannelGetData
                    // returns -1 at the end of the stream or on error, which ends the loop.
                    ByteBuffer pcm = ByteBuffer.allocateDirect(20000);
                    // pull the decoded data through the encoder until the end
                    while (BASS.BASS_ChannelGetData(tempoChan, pcm, pcm.capacity()) != -1) {

                    }

                } catch (Exception e) {
                    success = false;
                    printErrorMsg("save failed");
                    SYVITIX_Help.Toast(mContext, "Failed to save");
                    e.printStackTrace();
                }
            } else {
                SYVITIX_Help.Toast(mContext, "Failed to save");
            }

            // Freeing tempoChan also frees decoder, through FREESOURCE, and the encoder, through
            // AUTOFREE.
            BASS.BASS_StreamFree(tempoChan);
            return success ? path : null;
        }

    }

    /**
     * Renders the selected profile through its own decode chain. It uses the profile's pitch and
     * tempo and adds each effect the profile defines. The file name comes from the title with
     * spaces and hyphens replaced by underscores, so "Deep Cave-Echo" becomes
     * Deep_Cave_Echo_Audio_<millis>.mp3. It returns the path, or null on failure.
     */
    private String saveProfileAudio() {
        File file = new File(SYVITIX_Help.getFolderPath(mContext));
        file.mkdirs();
        String name=currentAudioProfile.getTitle().replace(" ","_");
        name=name.replace("-","_");
        String path = file.getAbsolutePath() + "/"+name+"_Audio_" + System.currentTimeMillis() + ".mp3";

        int decoder = BASS.BASS_StreamCreateFile(musicFile.getAbsolutePath(), 0, 0, BASS.BASS_STREAM_DECODE);
        printErrorMsg("stream create");
        if (decoder == 0) {
            // the stream could not be created
            BASS.BASS_StreamFree(decoder);
            SYVITIX_Help.Toast(mContext, "Failed to save");
            return null;

        } else {

            // create the duplicate tempo channel used for encoding
            int tempoChan = BASS_FX.BASS_FX_TempoCreate(decoder, BASS.BASS_STREAM_DECODE | BASS_FX.BASS_FX_FREESOURCE);

            // Each non-null effect group is added to the temporary tempoChan in a fixed order. The
            // effect handles are not kept because they are released with that stream.
            if (currentAudioProfile != null) {
                BASS.BASS_ChannelSetAttribute(tempoChan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, currentAudioProfile.getTempoPitch());
                BASS.BASS_ChannelSetAttribute(tempoChan, BASS_FX.BASS_ATTRIB_TEMPO, currentAudioProfile.getTempoRate());
                if (currentAudioProfile.getAutowah() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS_FX.BASS_FX_BFX_AUTOWAH, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getAutowah());

                }
                if (currentAudioProfile.getChorus() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS_FX.BASS_FX_BFX_CHORUS, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getChorus());

                }
                if (currentAudioProfile.getFreeverb() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS_FX.BASS_FX_BFX_FREEVERB, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getFreeverb());

                }
                if (currentAudioProfile.getDx8Chorus() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS.BASS_FX_DX8_CHORUS, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getDx8Chorus());

                }
                if (currentAudioProfile.getDx8Distortion() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS.BASS_FX_DX8_DISTORTION, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getDx8Distortion());

                }
                if (currentAudioProfile.getDx8Flanger() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS.BASS_FX_DX8_FLANGER, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getDx8Flanger());

                }
                if (currentAudioProfile.getDx8Parameq() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS.BASS_FX_DX8_PARAMEQ, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getDx8Parameq());

                }
                if (currentAudioProfile.getDx8Reverb() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS.BASS_FX_DX8_REVERB, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getDx8Reverb());

                }
                if (currentAudioProfile.getEcho2() != null) {
                    int tempFx = BASS.BASS_ChannelSetFX(tempoChan, BASS_FX.BASS_FX_BFX_ECHO2, 0);
                    BASS.BASS_FXSetParameters(tempFx, currentAudioProfile.getEcho2());

                }


            }

            // The encode, drain and free steps are the same as in saveAudio.
            boolean success = BASSenc.BASS_Encode_Start(tempoChan, path, BASSenc.BASS_ENCODE_PCM | BASSenc.BASS_ENCODE_AUTOFREE, null, 0) != 0;
            if (success) {
                printErrorMsg("save start");
                try {
                    ByteBuffer pcm = ByteBuffer.allocateDirect(20000);
                    // pull the decoded data through the encoder until the end
                    while (BASS.BASS_ChannelGetData(tempoChan, pcm, pcm.capacity()) != -1) {

                    }

                } catch (Exception e) {
                    success = false;
                    printErrorMsg("save failed");
                    SYVITIX_Help.Toast(mContext, "Failed to save");
                    e.printStackTrace();
                }
            } else {
                SYVITIX_Help.Toast(mContext, "Failed to save");
            }

            BASS.BASS_StreamFree(tempoChan);
            return success ? path : null;
        }

    }


    /**
     * Takes a View so it can act as a click handler, and switches between pause and play using
     * isPlaying.
     */
    public void playpause(View view) {
        if (isPlaying) {
            pause();
        } else {
            play();
        }
    }

    /**
     * BASS_ErrorGetCode reports the most recent BASS call on the current thread, so this must be
     * called right after the call it describes. A positive code logs msg::code and 0 logs a
     * no-error line; -1, the unknown error, matches neither branch and logs nothing.
     */
    public void printErrorMsg(String msg) {

        int error = BASS.BASS_ErrorGetCode();
        if (error > 0) {
            String errorMsg = msg + "::" + error;
            SYVITIX_Help.showLog("printErrorMsg: error message " + errorMsg);
        }

        if (error == 0) {
            SYVITIX_Help.showLog("printErrorMsg: No error in " + msg);
        }
    }

    void play() {
        // Passing false resumes from the current position instead of restarting.
        BASS.BASS_ChannelPlay(chan, false);
        isPlaying = true;
        playpause.setImageResource(R.drawable.pause_button);
    }

    void pause() {
        BASS.BASS_ChannelPause(chan);
        isPlaying = false;
        playpause.setImageResource(R.drawable.play_button);
    }

    @SuppressLint("StaticFieldLeak")
    class loadMusic extends AsyncTask<Void, Void, byte[]> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected byte[] doInBackground(Void... voids) {
            byte[] b = null;
            try {
                // The file length is cast to int to size the buffer, and a single read call fills
                // it.
                b = new byte[(int) musicFile.length()];
                FileInputStream fileFI = new FileInputStream(musicFile);
                fileFI.read(b);
                fileFI.close();
            } catch (Exception e) {
                SYVITIX_Help.showLog("init: Failed to load file " + e);
                return null;
            }
            return b;
        }

        @Override
        protected void onPostExecute(byte[] bytes) {
            super.onPostExecute(bytes);
            if (bytes != null) {

                // The length is converted to seconds and truncated, so 61.8 s gives 61.
                sourceDuration = (int) BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetLength(chan, BASS.BASS_POS_BYTE));

                recalculateMaxPosition();

                // A daemon Timer thread runs the progress task every 100 ms, starting after 100
                // ms.
                progressTimer = new Timer("progressTimer", true);
                progressTimerTask = new timerTask_Progress();
                progressTimer.schedule(progressTimerTask, 100, 100);

                waveformView.setRawData(bytes);
                waveformView.setEnabled(false);
            }
            // Playback starts whether or not the bytes were read.
            play();
        }
    }

    /**
     * For updating progress
     */
    private class timerTask_Progress extends TimerTask {
        @Override
        public void run() {
            if (BASS_FX.BASS_FX_TempoGetRateRatio(chan) != 0) {
                double position = BASS.BASS_ChannelBytes2Seconds(chan, BASS.BASS_ChannelGetPosition(chan, BASS.BASS_POS_BYTE)) / BASS_FX.BASS_FX_TempoGetRateRatio(chan);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // At position 25 s with maxDuration 50 the result is 50. Values over 100
                        // are drawn as 100. Position 0 with maxDuration 0 gives NaN, which fails
                        // both tests and leaves the view as it is.
                        float percentComplete = (float) (position * 100 / maxDuration);
                        if (percentComplete <= 100f) {
                            waveformView.setProgress(percentComplete);
                            waveformView.invalidate();
                        } else if (percentComplete > 100f) {
                            waveformView.setProgress(100f);
                            waveformView.invalidate();
                        }
                    }
                });
            }
        }
    }

    private void recalculateMaxPosition() {
        // The source length is divided by the tempo ratio and truncated, so 60 s at a ratio of 1.2
        // gives 50.
        maxDuration = (int) (sourceDuration / BASS_FX.BASS_FX_TempoGetRateRatio(chan));
        SYVITIX_Help.showLog("recalculateMaxPosition: maxduration " + maxDuration);
    }

    @Override
    protected void onPause() {
        // Playback stops whenever the screen leaves the foreground.
        pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The progress timer and the playback stream end with the screen.
        if (progressTimer != null) {
            progressTimer.cancel();
        }
        // Because the tempo stream was made with FREESOURCE, this frees the source decode stream
        // as well.
        BASS.BASS_StreamFree(chan);
        super.onDestroy();
    }

    /**
     * Reads the asset in one read sized by available() and decodes it as UTF-8. It returns null on
     * IOException.
     */
    private String loadJSONFromAsset(String filename) {
        String json = null;
        try {
            InputStream is = mContext.getAssets().open(filename);
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            json = new String(buffer, StandardCharsets.UTF_8);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }

    /**
     * Parses one JSON asset into profiles on a worker thread, then builds the matching grid
     * adapter on the UI thread. isSuperHero picks the grid that receives it.
     */
    class loadCategories extends AsyncTask<Void, Void, ArrayList<SYVITIX_AudioProfile>> {
        String toLoadJSon;
        boolean isSuperHero;

        loadCategories(String toLoadJSon, boolean isSuperHero) {
            this.toLoadJSon = toLoadJSon;
            this.isSuperHero = isSuperHero;
        }


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected ArrayList<SYVITIX_AudioProfile> doInBackground(Void... voids) {

            ArrayList<SYVITIX_AudioProfile> listTemp = new ArrayList<>();
            try {
                JSONArray profiles = new JSONArray(loadJSONFromAsset(toLoadJSon));
                for (int i = 0; i < profiles.length(); i++) {
                    // Each array element is read as a string and passed to the profile
                    // constructor.
                    SYVITIX_AudioProfile audioProfile = new SYVITIX_AudioProfile(profiles.getString(i));
                    listTemp.add(audioProfile);
                }
            } catch (JSONException e) {
                // A JSONException makes the task return null instead of a partial list.
                SYVITIX_Help.Toast(mContext, "Failed to Load");
                SYVITIX_Help.showLog("Failed from json");
                return null;
            }
            return listTemp;
        }

        @Override
        protected void onPostExecute(ArrayList<SYVITIX_AudioProfile> listTemp) {
            super.onPostExecute(listTemp);
            list = listTemp;
            if (isSuperHero) {
                superHero_adapter = new SYVITIX_SuperHero_Adapter(mContext, listTemp, 0);
                superhero_list.setAdapter(superHero_adapter);
                // Both grids show three columns.
                superhero_list.setLayoutManager(new GridLayoutManager(mContext, 3));
            } else {
                scene_adapter = new SYVITIX_SuperHero_Adapter(mContext, listTemp, 0);
                scene_list.setAdapter(scene_adapter);
                scene_list.setLayoutManager(new GridLayoutManager(mContext, 3));
            }


        }
    }

    /**
     * The order matters. Both grid selections move to pos, then the old effects are removed and
     * the sliders and attributes reset, and only then is the new profile added, so effects never
     * stack. maxDuration is recalculated last because applyAudioProfiles sets a new tempo.
     */
    public void profileClick(SYVITIX_AudioProfile p, int pos) {
        currentAudioProfile = p;
        superHero_adapter.setPos(pos);
        scene_adapter.setPos(pos);
        setDefaultAudioProfile();
        applyAudioProfiles(p);
        recalculateMaxPosition();
    }

    /**
     * Each effect group the profile defines is added to the playback channel, and its handle is
     * stored in the fixed slot for its kind so that setDefaultAudioProfile can remove it. The
     * profile's pitch and tempo are set without moving the sliders, so the labels still show 0.
     */
    void applyAudioProfiles(SYVITIX_AudioProfile p) {

        if (p.getAutowah() != null) {
            handles.set(0, BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_AUTOWAH, 0));
            BASS.BASS_FXSetParameters(handles.get(0), p.getAutowah());
            printErrorMsg("autoWah");
        }

        if (p.getChorus() != null) {
            handles.set(1, BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_CHORUS, 0));
            BASS.BASS_FXSetParameters(handles.get(1), p.getChorus());
            printErrorMsg("chorus");
        }

        if (p.getDx8Chorus() != null) {
            handles.set(2, BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_CHORUS, 0));
            BASS.BASS_FXSetParameters(handles.get(2), p.getDx8Chorus());
            printErrorMsg("dx8chrous");
        }

        if (p.getDx8Distortion() != null) {
            handles.set(3, BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_DISTORTION, 0));
            BASS.BASS_FXSetParameters(handles.get(3), p.getDx8Distortion());
            printErrorMsg("dx8 distort");

        }

        if (p.getDx8Flanger() != null) {
            handles.set(4, BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_FLANGER, 0));
            BASS.BASS_FXSetParameters(handles.get(4), p.getDx8Flanger());
            printErrorMsg("flanger");
        }

        if (p.getDx8Parameq() != null) {
            handles.set(5, BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_PARAMEQ, 0));
            BASS.BASS_FXSetParameters(handles.get(5), p.getDx8Parameq());
            printErrorMsg("dx8param");
        }
        if (p.getDx8Reverb() != null) {
            handles.set(6, BASS.BASS_ChannelSetFX(chan, BASS.BASS_FX_DX8_REVERB, 0));
            BASS.BASS_FXSetParameters(handles.get(6), p.getDx8Reverb());
            printErrorMsg("dx8reverb");
        }
        if (p.getEcho2() != null) {
            handles.set(7, BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_ECHO2, 0));
            BASS.BASS_FXSetParameters(handles.get(7), p.getEcho2());
            printErrorMsg("echo2");
        }
        if (p.getFreeverb() != null) {
            handles.set(8, BASS.BASS_ChannelSetFX(chan, BASS_FX.BASS_FX_BFX_FREEVERB, 0));
            BASS.BASS_FXSetParameters(handles.get(8), p.getFreeverb());
            printErrorMsg("freeverb");
        }

        BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO_PITCH, p.getTempoPitch());
        printErrorMsg("TempoPitch");
        BASS.BASS_ChannelSetAttribute(chan, BASS_FX.BASS_ATTRIB_TEMPO, p.getTempoRate());
        printErrorMsg("TempoRate");
    }

    @SuppressLint("StaticFieldLeak")
    class saveAudio extends AsyncTask<Void, Void, String> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progress = SYVITIX_Help.newProgressDialog(mContext, "Creating Audio...", false);
            progress.show();
        }

        @Override
        protected String doInBackground(Void... voids) {
            // The superhero and scene tabs both set profileMode and save with the selected
            // profile. The custom tab saves with the slider values.
            if (profileMode) {
                return saveProfileAudio();
            } else {
                return saveAudio();
            }
        }

        @Override
        protected void onPostExecute(String mMusicPath) {
            super.onPostExecute(mMusicPath);
            progress.dismiss();
            // On a failed save the toast has been shown and the editor stays open.
            if (mMusicPath == null) {
                return;
            }
            // The saved path is passed on through SYVITIX_Help for the player screen opened next.
            SYVITIX_Help.mMusicPath = mMusicPath;
            // Scanning registers the new file with the media store so other apps can list it.
            MediaScannerConnection.scanFile(mContext,
                    new String[]{mMusicPath},
                    new String[]{"audio/*"}, null);
            SYVITIX_Help.startActivity(mContext, SYVITIX_MusicPlayerActivity.class);
            finish();

        }
    }

    /**
     * Builds the interstitial ad with the unit id from resources and a request from ConsentSDK.
     * Loading is asynchronous, and the done handler checks isLoaded.
     */
    private void loadInterstitial() {
        interstitialAd = new InterstitialAd(SYVITIX_EditAudioActivity.this);
        interstitialAd.setAdUnitId(getString(R.string.admob_fullscreen_id));
        interstitialAd.loadAd(ConsentSDK.getAdRequest(SYVITIX_EditAudioActivity.this));
    }
}

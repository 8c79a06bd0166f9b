/*
 * Stand-in for the BASS audio library (com.un4seen.bass), which no registry serves: a small engine
 * on the JVM with only the members this project calls. It decodes WAV, AIFF and AU files with
 * javax.sound.sampled, renders tempo and pitch (BASS_FX), and keeps a playing stream's position on
 * the clock. There is no sound device. Of the effects only BASS_FX's echo is rendered into decoded
 * data; the others are kept on their channel but not rendered: that is the real library's renderer.
 */
package com.un4seen.bass;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class BASS {
    public static final int BASS_OK = 0;
    public static final int BASS_ERROR_FILEOPEN = 2;
    public static final int BASS_ERROR_HANDLE = 5;
    public static final int BASS_ERROR_CREATE = 33;
    public static final int BASS_ERROR_FILEFORM = 41;
    public static final int BASS_ERROR_ENDED = 45;

    public static final int BASS_SAMPLE_LOOP = 4;
    public static final int BASS_MUSIC_RAMP = 0x200;
    public static final int BASS_MUSIC_PRESCAN = 0x20000;
    public static final int BASS_STREAM_DECODE = 0x200000;
    public static final int BASS_POS_BYTE = 0;
    public static final int BASS_ATTRIB_VOL = 2;
    public static final int BASS_FX_DX8_CHORUS = 0;
    public static final int BASS_FX_DX8_DISTORTION = 2;
    public static final int BASS_FX_DX8_FLANGER = 4;
    public static final int BASS_FX_DX8_PARAMEQ = 7;
    public static final int BASS_FX_DX8_REVERB = 8;

    public static class BASS_CHANNELINFO {
        public int freq, chans;
    }

    public static class BASS_DX8_CHORUS {
        public float fWetDryMix, fDepth, fFeedback, fFrequency, fDelay;
        public int lWaveform, lPhase;
    }

    public static class BASS_DX8_DISTORTION {
        public float fGain, fEdge, fPostEQCenterFrequency, fPostEQBandwidth, fPreLowpassCutoff;
    }

    public static class BASS_DX8_FLANGER {
        public float fWetDryMix, fDepth, fFeedback, fFrequency, fDelay;
        public int lWaveform, lPhase;
    }

    public static class BASS_DX8_PARAMEQ {
        public float fCenter, fBandwidth, fGain;
    }

    public static class BASS_DX8_REVERB {
        public float fInGain, fReverbMix, fReverbTime, fHighFreqRTRatio;
    }

    static class Channel {
        short[] pcm; // interleaved 16-bit samples; a tempo stream reads its source's
        Channel source;
        int freq, chans, flags;
        float tempo, pitch, vol = 1;
        double pos; // in source frames
        long rendered; // output frames of a decode stream
        long since; // when a playing stream's position was last brought up to the clock
        boolean playing;
        RandomAccessFile encoder;

        int frames() {
            return (source != null ? source : this).pcm.length / chans;
        }

        double ratio() {
            return 1 + tempo / 100;
        }

        double position() {
            if (playing) {
                long now = System.nanoTime();
                pos += (now - since) / 1e9 * freq * ratio();
                since = now;
                if (pos >= frames()) {
                    if ((flags & BASS_SAMPLE_LOOP) != 0) {
                        pos %= frames();
                    } else {
                        pos = frames();
                        playing = false;
                    }
                }
            }
            return pos;
        }
    }

    static class Fx {
        final int chan, type;
        Object params;
        float[] line; // an echo's delay line of interleaved samples
        int at;

        Fx(int chan, int type) {
            this.chan = chan;
            this.type = type;
        }

        /** Echoes the 16-bit samples of a block: the delayed line is mixed in and fed back. */
        void echo(ByteBuffer block, int freq, int chans) {
            BASS_FX.BASS_BFX_ECHO2 p = (BASS_FX.BASS_BFX_ECHO2) params;
            if (line == null) {
                line = new float[Math.max(1, (int) (p.fDelay * freq)) * chans];
            }
            for (int i = 0; i < block.position(); i += 2) {
                float in = block.getShort(i), delayed = line[at];
                line[at] = in + p.fFeedback * delayed;
                at = (at + 1) % line.length;
                block.putShort(i, (short) Math.max(-32768, Math.min(32767, p.fDryMix * in + p.fWetMix * delayed)));
            }
        }
    }

    static final Map<Integer, Channel> channels = new ConcurrentHashMap<>();
    static final Map<Integer, Fx> effects = new ConcurrentHashMap<>();
    static final AtomicInteger nextHandle = new AtomicInteger(1);
    static final ThreadLocal<Integer> error = new ThreadLocal<>();

    static int fail(int code) {
        error.set(code);
        return 0;
    }

    static Channel get(int handle) {
        Channel c = channels.get(handle);
        error.set(c == null ? BASS_ERROR_HANDLE : BASS_OK);
        return c;
    }

    static int add(Channel c) {
        int handle = nextHandle.getAndIncrement();
        channels.put(handle, c);
        error.set(BASS_OK);
        return handle;
    }

    public static int BASS_ErrorGetCode() {
        Integer code = error.get();
        return code == null ? BASS_OK : code;
    }

    /**
     * This stub always succeeds and ignores the device, rate and flags, whereas the real BASS_Init
     * opens an output device and can fail.
     */
    public static boolean BASS_Init(int device, int freq, int flags) {
        error.set(BASS_OK);
        return true;
    }

    /**
     * This stub ignores offset and length and opens only formats that javax.sound.sampled decodes.
     * The real call reads just the given part of the file and also opens formats such as MP3 and
     * OGG.
     */
    public static int BASS_StreamCreateFile(String file, long offset, long length, int flags) {
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new File(file))) {
            AudioFormat f = in.getFormat();
            AudioFormat pcm16 = new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false);
            byte[] bytes = AudioSystem.getAudioInputStream(pcm16, in).readAllBytes();
            Channel c = new Channel();
            c.pcm = new short[bytes.length / 2];
            ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(c.pcm);
            c.freq = (int) f.getSampleRate();
            c.chans = f.getChannels();
            c.flags = flags;
            return add(c);
        } catch (UnsupportedAudioFileException | IllegalArgumentException e) {
            return fail(BASS_ERROR_FILEFORM);
        } catch (IOException e) {
            return fail(BASS_ERROR_FILEOPEN);
        }
    }

    /**
     * This stub always fails with BASS_ERROR_FILEFORM, whereas the real call loads tracker music
     * such as MOD, XM and IT files.
     */
    public static int BASS_MusicLoad(String file, long offset, int length, int flags, int freq) {
        return fail(BASS_ERROR_FILEFORM);
    }

    public static boolean BASS_StreamFree(int handle) {
        Channel c = channels.remove(handle);
        if (c == null) {
            return fail(BASS_ERROR_HANDLE) != 0;
        }
        effects.values().removeIf(fx -> fx.chan == handle);
        if (c.source != null && (c.flags & BASS_FX.BASS_FX_FREESOURCE) != 0) {
            channels.values().remove(c.source);
        }
        if (c.encoder != null) {
            try {
                c.encoder.seek(0);
                c.encoder.write(BASSenc.header(c.freq, c.chans, (int) c.encoder.length() - 44));
                c.encoder.close();
            } catch (IOException e) {
                return fail(BASS_ERROR_CREATE) != 0;
            }
        }
        error.set(BASS_OK);
        return true;
    }

    public static boolean BASS_ChannelGetInfo(int handle, BASS_CHANNELINFO info) {
        Channel c = get(handle);
        if (c == null) {
            return false;
        }
        info.freq = c.freq;
        info.chans = c.chans;
        return true;
    }

    public static long BASS_ChannelGetLength(int handle, int mode) {
        Channel c = get(handle);
        return c == null ? -1 : (long) c.frames() * c.chans * 2;
    }

    public static long BASS_ChannelGetPosition(int handle, int mode) {
        Channel c = get(handle);
        return c == null ? -1 : (long) c.position() * c.chans * 2;
    }

    public static double BASS_ChannelBytes2Seconds(int handle, long pos) {
        Channel c = get(handle);
        return c == null ? -1 : (double) pos / (c.freq * c.chans * 2);
    }

    /**
     * This stub accepts and ignores an unknown attribute, whereas the real call returns false with
     * BASS_ERROR_ILLTYPE.
     */
    public static boolean BASS_ChannelSetAttribute(int handle, int attrib, float value) {
        Channel c = get(handle);
        if (c == null) {
            return false;
        }
        c.position();
        if (attrib == BASS_FX.BASS_ATTRIB_TEMPO) {
            c.tempo = value;
        } else if (attrib == BASS_FX.BASS_ATTRIB_TEMPO_PITCH) {
            c.pitch = value;
        } else if (attrib == BASS_ATTRIB_VOL) {
            c.vol = value;
        }
        return true;
    }

    /**
     * This stub also plays a decode stream, whereas the real library refuses one with
     * BASS_ERROR_DECODE.
     */
    public static boolean BASS_ChannelPlay(int handle, boolean restart) {
        Channel c = get(handle);
        if (c == null) {
            return false;
        }
        c.position();
        if (restart) {
            c.pos = 0;
        }
        c.since = System.nanoTime();
        c.playing = true;
        return true;
    }

    /**
     * This stub returns true for a channel that is not playing, whereas the real call returns
     * false with BASS_ERROR_NOPLAY.
     */
    public static boolean BASS_ChannelPause(int handle) {
        Channel c = get(handle);
        if (c == null) {
            return false;
        }
        c.position();
        c.playing = false;
        return true;
    }

    /**
     * Renders the next block of a decode stream at its tempo and pitch, in grains of 50 ms: each
     * grain starts in the source at its tempo-scaled time and steps through it at the pitch ratio.
     */
    public static int BASS_ChannelGetData(int handle, ByteBuffer buffer, int length) {
        Channel c = get(handle);
        if (c == null) {
            return -1;
        }
        short[] pcm = (c.source != null ? c.source : c).pcm;
        int frames = c.frames(), grain = Math.max(1, c.freq / 20);
        double ratio = c.ratio(), step = Math.pow(2, c.pitch / 12);
        byte[] block = new byte[length / (2 * c.chans) * 2 * c.chans];
        ByteBuffer out = ByteBuffer.wrap(block).order(ByteOrder.LITTLE_ENDIAN);
        while (out.hasRemaining() && c.rendered * ratio < frames) {
            int at = (int) ((c.rendered / grain) * grain * ratio + (c.rendered % grain) * step);
            for (int ch = 0; ch < c.chans; ch++) {
                out.putShort(at < frames ? pcm[at * c.chans + ch] : 0);
            }
            c.rendered++;
        }
        c.pos = Math.min(frames, c.rendered * ratio);
        for (Fx fx : effects.values()) {
            if (fx.chan == handle && fx.params instanceof BASS_FX.BASS_BFX_ECHO2) {
                fx.echo(out, c.freq, c.chans);
            }
        }
        if (out.position() == 0) {
            return fail(BASS_ERROR_ENDED) - 1;
        }
        buffer.duplicate().clear().put(block, 0, out.position());
        if (c.encoder != null) {
            try {
                c.encoder.write(block, 0, out.position());
            } catch (IOException e) {
                return fail(BASS_ERROR_CREATE) - 1;
            }
        }
        return out.position();
    }

    /**
     * This stub accepts any effect type and ignores priority. The real library rejects an unknown
     * type with BASS_ERROR_ILLTYPE and orders effects by priority.
     */
    public static int BASS_ChannelSetFX(int handle, int type, int priority) {
        if (get(handle) == null) {
            return 0;
        }
        int fx = nextHandle.getAndIncrement();
        effects.put(fx, new Fx(handle, type));
        return fx;
    }

    public static boolean BASS_FXSetParameters(int handle, Object params) {
        Fx fx = effects.get(handle);
        if (fx == null) {
            return fail(BASS_ERROR_HANDLE) != 0;
        }
        fx.params = params;
        error.set(BASS_OK);
        return true;
    }

    public static boolean BASS_ChannelRemoveFX(int handle, int fx) {
        Fx removed = effects.get(fx);
        if (removed == null || removed.chan != handle) {
            return fail(BASS_ERROR_HANDLE) != 0;
        }
        effects.remove(fx);
        error.set(BASS_OK);
        return true;
    }
}

/*
 * Stand-in for the BASS_FX add-on (com.un4seen.bass), which no registry serves: tempo streams over
 * a source stream of the BASS stand-in, rendered there, and the parameter structures of the
 * effects this project uses. Only the echo is rendered, by the BASS stand-in.
 */
package com.un4seen.bass;

public class BASS_FX {
    public static final int BASS_ATTRIB_TEMPO = 0x10000;
    public static final int BASS_ATTRIB_TEMPO_PITCH = 0x10001;
    public static final int BASS_FX_FREESOURCE = 0x10000;
    public static final int BASS_FX_BFX_AUTOWAH = 0x10009;
    public static final int BASS_FX_BFX_CHORUS = 0x1000d;
    public static final int BASS_FX_BFX_ECHO2 = 0x1000f;
    public static final int BASS_FX_BFX_FREEVERB = 0x10018;

    public static class BASS_BFX_AUTOWAH {
        public float fDryMix, fWetMix, fFeedback, fRate, fRange, fFreq;
    }

    public static class BASS_BFX_CHORUS {
        public float fDryMix, fWetMix, fFeedback, fMinSweep, fMaxSweep, fRate;
    }

    public static class BASS_BFX_ECHO2 {
        public float fDryMix, fWetMix, fFeedback, fDelay;
    }

    public static class BASS_BFX_FREEVERB {
        public float fDryMix, fWetMix, fRoomSize, fDamp, fWidth;
        public int lMode, lChannel;
    }

    public static int BASS_FX_TempoCreate(int chan, int flags) {
        BASS.Channel source = BASS.get(chan);
        if (source == null) {
            return 0;
        }
        BASS.Channel c = new BASS.Channel();
        c.source = source;
        c.freq = source.freq;
        c.chans = source.chans;
        c.flags = flags;
        return BASS.add(c);
    }

    public static float BASS_FX_TempoGetRateRatio(int chan) {
        BASS.Channel c = BASS.get(chan);
        return c == null ? 0 : (float) c.ratio();
    }

    public static boolean BASS_FX_BPM_Free(int handle) {
        return BASS.fail(BASS.BASS_ERROR_HANDLE) != 0;
    }
}

/*
 * Builds a voice profile from one JSON element; all its fields are final and set once in the
 * constructor. Tempo values are read as doubles and narrowed to float. Each effect that is present
 * is filled in place, by reflection, on a fresh parameter structure, so fields the JSON omits keep
 * that structure's defaults. Every malformed input ends in a JSONException, so a caller gets
 * either a complete profile or none. The getters return the parameter objects themselves, ready to
 * pass to BASS_FXSetParameters.
 */
package syvitix.bjg.voicechangervoicerecorder.model;

import com.un4seen.bass.BASS;
import com.un4seen.bass.BASS_FX;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;

/**
 * One voice profile, read from one element of a JSON asset. Each effect is an object whose keys
 * are the field names of its BASS parameter structure; an effect the profile leaves out is null.
 */
public class SYVITIX_AudioProfile {
    private final String title;
    private final float tempoPitch, tempoRate;
    private final BASS_FX.BASS_BFX_AUTOWAH autowah;
    private final BASS_FX.BASS_BFX_CHORUS chorus;
    private final BASS_FX.BASS_BFX_ECHO2 echo2;
    private final BASS_FX.BASS_BFX_FREEVERB freeverb;
    private final BASS.BASS_DX8_CHORUS dx8Chorus;
    private final BASS.BASS_DX8_DISTORTION dx8Distortion;
    private final BASS.BASS_DX8_FLANGER dx8Flanger;
    private final BASS.BASS_DX8_PARAMEQ dx8Parameq;
    private final BASS.BASS_DX8_REVERB dx8Reverb;

    public SYVITIX_AudioProfile(String json) throws JSONException {
        // Input that is not a JSON object, such as "5", throws here.
        JSONObject o = new JSONObject(json);
        // getString throws when title is missing, so every profile has a title.
        title = o.getString("title");
        // A missing tempo value becomes 0; the profile test relies on this for tempoPitch.
        tempoPitch = (float) o.optDouble("tempoPitch", 0);
        tempoRate = (float) o.optDouble("tempoRate", 0);
        // Each effect gets its own new structure, so no two profiles share parameter objects.
        autowah = effect(o, "autowah", new BASS_FX.BASS_BFX_AUTOWAH());
        chorus = effect(o, "chorus", new BASS_FX.BASS_BFX_CHORUS());
        echo2 = effect(o, "echo2", new BASS_FX.BASS_BFX_ECHO2());
        freeverb = effect(o, "freeverb", new BASS_FX.BASS_BFX_FREEVERB());
        dx8Chorus = effect(o, "dx8Chorus", new BASS.BASS_DX8_CHORUS());
        dx8Distortion = effect(o, "dx8Distortion", new BASS.BASS_DX8_DISTORTION());
        dx8Flanger = effect(o, "dx8Flanger", new BASS.BASS_DX8_FLANGER());
        dx8Parameq = effect(o, "dx8Parameq", new BASS.BASS_DX8_PARAMEQ());
        dx8Reverb = effect(o, "dx8Reverb", new BASS.BASS_DX8_REVERB());
    }

    /**
     * Returns null when the key is absent. Otherwise it sets one public field of params per JSON
     * key and returns the same object, so a key naming no field rejects the whole element.
     */
    private static <T> T effect(JSONObject o, String key, T params) throws JSONException {
        if (!o.has(key)) {
            return null;
        }
        // getJSONObject throws when the effect is not an object, as in "echo2": 3.
        JSONObject values = o.getJSONObject(key);
        for (Iterator<String> it = values.keys(); it.hasNext(); ) {
            String name = it.next();
            try {
                // getField finds only public fields. A name the structure lacks, such as fSpeed on
                // the echo structure, throws NoSuchFieldException.
                Field field = params.getClass().getField(name);
                // int fields take getInt, and every other field type is set through setFloat. A
                // value that is not a number throws JSONException from getInt or getDouble.
                if (field.getType() == int.class) {
                    field.setInt(params, values.getInt(name));
                } else {
                    field.setFloat(params, (float) values.getDouble(name));
                }
            } catch (ReflectiveOperationException e) {
                // Reflection failures are rethrown as JSONException, so callers catch one type;
                // for example: "echo2 has no parameter fSpeed".
                throw new JSONException(key + " has no parameter " + name);
            }
        }
        return params;
    }

    public String getTitle() {
        return title;
    }

    public float getTempoPitch() {
        return tempoPitch;
    }

    public float getTempoRate() {
        return tempoRate;
    }

    public BASS_FX.BASS_BFX_AUTOWAH getAutowah() {
        return autowah;
    }

    public BASS_FX.BASS_BFX_CHORUS getChorus() {
        return chorus;
    }

    public BASS_FX.BASS_BFX_ECHO2 getEcho2() {
        return echo2;
    }

    public BASS_FX.BASS_BFX_FREEVERB getFreeverb() {
        return freeverb;
    }

    public BASS.BASS_DX8_CHORUS getDx8Chorus() {
        return dx8Chorus;
    }

    public BASS.BASS_DX8_DISTORTION getDx8Distortion() {
        return dx8Distortion;
    }

    public BASS.BASS_DX8_FLANGER getDx8Flanger() {
        return dx8Flanger;
    }

    public BASS.BASS_DX8_PARAMEQ getDx8Parameq() {
        return dx8Parameq;
    }

    public BASS.BASS_DX8_REVERB getDx8Reverb() {
        return dx8Reverb;
    }
}

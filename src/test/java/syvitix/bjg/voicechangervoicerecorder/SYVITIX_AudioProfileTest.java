/*
 * Checks profile parsing: defaults for absent tempo values, number conversion into float and int
 * fields, null for each effect left out, and a JSONException for each kind of malformed element.
 */
package syvitix.bjg.voicechangervoicerecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import org.json.JSONException;
import org.junit.Test;

import syvitix.bjg.voicechangervoicerecorder.model.SYVITIX_AudioProfile;

public class SYVITIX_AudioProfileTest {
    @Test
    public void readsTheEffectsThatAProfileNamesAndNoOthers() throws JSONException {
        SYVITIX_AudioProfile p = new SYVITIX_AudioProfile("{\"title\": \"Hall\", \"tempoRate\": 12.5, \"freeverb\": {\"fRoomSize\": 0.8, \"lChannel\": -1}}");
        // tempoPitch is absent from the JSON, so it takes the default of 0.
        assertEquals(0f, p.getTempoPitch(), 0);
        assertEquals(12.5f, p.getTempoRate(), 0);
        assertEquals(0.8f, p.getFreeverb().fRoomSize, 1e-6);
        // lChannel is an int field, so -1 arrives through getInt as an exact int.
        assertEquals(-1, p.getFreeverb().lChannel);
        Object[] absent = {p.getAutowah(), p.getChorus(), p.getEcho2(), p.getDx8Chorus(), p.getDx8Distortion(), p.getDx8Flanger(), p.getDx8Parameq(), p.getDx8Reverb()};
        for (Object effect : absent) {
            assertNull(effect);
        }
    }

    @Test
    public void refusesAMalformedElement() {
        // The four cases are: not an object, no title, an effect that is not an object, and a
        // parameter the echo structure lacks.
        String[] malformed = {"5", "{\"tempoPitch\": 1}", "{\"title\": \"X\", \"echo2\": 3}", "{\"title\": \"X\", \"echo2\": {\"fSpeed\": 1}}"};
        for (String json : malformed) {
            assertThrows(JSONException.class, () -> new SYVITIX_AudioProfile(json));
        }
    }
}

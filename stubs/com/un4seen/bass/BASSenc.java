/*
 * Stand-in for the BASSenc add-on (com.un4seen.bass), which no registry serves: it encodes a
 * channel of the BASS stand-in to a WAV file as its data is read with BASS_ChannelGetData; the
 * header's sizes are set when the channel is freed.
 */
package com.un4seen.bass;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

public class BASSenc {
    public static final int BASS_ENCODE_PCM = 0x40;
    public static final int BASS_ENCODE_AUTOFREE = 0x40000;

    public static int BASS_Encode_Start(int handle, String file, int flags, Object proc, Object user) {
        BASS.Channel c = BASS.get(handle);
        if (c == null) {
            return 0;
        }
        try {
            RandomAccessFile out = new RandomAccessFile(file, "rw");
            out.setLength(0);
            out.write(header(c.freq, c.chans, 0));
            c.encoder = out;
        } catch (IOException e) {
            return BASS.fail(BASS.BASS_ERROR_CREATE);
        }
        return BASS.nextHandle.getAndIncrement();
    }

    static byte[] header(int freq, int chans, int dataSize) {
        ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        h.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize);
        h.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) chans);
        h.putInt(freq).putInt(freq * chans * 2).putShort((short) (chans * 2)).putShort((short) 16);
        h.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        return h.array();
    }
}

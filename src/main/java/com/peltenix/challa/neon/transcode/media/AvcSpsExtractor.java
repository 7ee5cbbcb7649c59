/*
 * Pulls the sequence parameter set out of an H.264 track's "csd-0" data. It copies the data, skips
 * a three- or four-byte start code, checks that the next byte is an SPS NAL header, and returns
 * the bytes after that header. Any other layout raises IllegalStateException.
 */
package com.peltenix.challa.neon.transcode.media;

import android.media.MediaFormat;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class AvcSpsExtractor {

    private static final byte[] shortStartCode = new byte[]{0, 0, 1};
    private static final byte[] longStartCode = new byte[]{0, 0, 0, 1};

    public static ByteBuffer extractSps(MediaFormat format) {
        // put below advances the source's position, so it reads through a separate read-only view
        // and leaves the format's own buffer untouched.
        ByteBuffer csd0 = format.getByteBuffer("csd-0").asReadOnlyBuffer();
        ByteBuffer buffer = ByteBuffer.allocate(csd0.limit())
                .order(csd0.order());
        buffer.put(csd0);
        ((Buffer) buffer).flip();

        skipStartCode(buffer);
        byte nalHeader = buffer.get();
        switch (nalHeader) {
            case 0x67: // Sequence parameter set, nal_ref_idc 3
            case 0x27: // Sequence parameter set, nal_ref_idc 1
            case 0x47: // Sequence parameter set, nal_ref_idc 2
                // The slice begins at the current position, just past the header byte.
                return buffer.slice();
            default:
                throw new IllegalStateException("Got non SPS NAL data.");
        }
    }

    private static void skipStartCode(ByteBuffer buffer) {
        byte[] startCode = new byte[3];
        buffer.get(startCode);
        if (Arrays.equals(startCode, shortStartCode)) {
            return;
        }

        // Three bytes did not match, so one more byte is read to test the four-byte form.
        startCode = Arrays.copyOf(startCode, 4);
        startCode[3] = buffer.get();
        if (Arrays.equals(startCode, longStartCode)) {
            return;
        }

        throw new IllegalStateException("AVC NAL start code does not found in csd.");
    }
}

// Stand-in for a device's hardware video encoder with surface input (MediaCodec's
// createInputSurface and signalEndOfInputStream), which Robolectric's codec lacks and which the
// host cannot run: a Robolectric shadow (registered by the tests that record) over Robolectric's
// MediaCodec shadow. It encodes no H.264: each frame posted on the input surface becomes one
// sample (the frame as PNG), which Robolectric's muxer writes to the file as it is.
package com.soltenia.artflow.export;

import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

@Implements(MediaCodec.class)
public class SurfaceEncoderStandIn extends ShadowMediaCodec {

    private static final Map<Surface, MediaCodec> inputs = Collections.synchronizedMap(new HashMap<>());

    @RealObject private MediaCodec codec;

    /** Makes the device's AVC encoder available; a sample holds one whole frame. */
    public static void install() {
        addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                new CodecConfig(1 << 20, 1 << 20, (in, out) -> out.put(in)));
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface(new SurfaceTexture(false));
        inputs.put(surface, codec);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queue(codec, new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** What the engine's drawing of a frame on the input surface gives the encoder. */
    public static void post(Surface surface, Bitmap frame) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.PNG, 100, png);
        queue(inputs.get(surface), png.toByteArray(), 0);
    }

    private static void queue(MediaCodec codec, byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(1000000);
        codec.getInputBuffer(index).put(data);
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }
}

/*
 * Wraps an Android MediaCodec H.264 decoder configured to render straight onto the given Surface.
 * start creates and starts the codec, queueFrame feeds one access unit and releases every ready
 * output buffer for display, and stop frees the codec. queueFrame does nothing until start has
 * succeeded. All three methods share the object's lock.
 */
package com.garrevan.videosdk.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes an H.264 (AVC) stream frame by frame onto a surface.
 */
public class AVCDecoder {

    private static final String TAG = "AVCDecoder";
    private static final long TIMEOUT_US = 10000;

    private final MediaFormat format;
    private final Surface surface;
    private final int frameRate;
    private MediaCodec codec;
    private long frameIndex = 0;

    public AVCDecoder(int width, int height, int frameRate, Surface surface) {
        this.format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        this.frameRate = frameRate;
        this.surface = surface;
    }

    public synchronized void start() {
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            codec.configure(format, surface, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the decoder: " + e);
            codec = null;
        }
    }

    /** Decodes one access unit and renders what the decoder has ready. */
    public synchronized void queueFrame(byte[] frame) {
        if (codec == null) {
            return;
        }
        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer in = codec.getInputBuffer(inIndex);
            in.clear();
            in.put(frame);
            // Timestamps advance by 1,000,000 / frameRate microseconds per queued frame, so at 25
            // fps the fourth frame (index 3) gets 120000 us. A frame dropped for lack of an input
            // buffer does not advance the count.
            codec.queueInputBuffer(inIndex, 0, frame.length, frameIndex++ * 1000000L / frameRate, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        while ((outIndex = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            // true renders the decoded frame to the configured surface instead of discarding it.
            codec.releaseOutputBuffer(outIndex, true);
        }
    }

    public synchronized void stop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}

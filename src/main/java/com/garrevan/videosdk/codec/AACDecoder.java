/*
 * Wraps an Android MediaCodec AAC decoder that turns raw AAC frames into PCM byte arrays pushed to
 * a DataCallback. The constructor builds the input format, including a two-byte
 * AudioSpecificConfig as csd-0. start must run before queueFrame, which does nothing while no
 * codec exists. Each queueFrame call feeds one frame and then drains every output buffer ready at
 * that moment. start, queueFrame and requestStop share the object's lock, so the codec cannot be
 * released while a frame is being decoded.
 */
package com.garrevan.videosdk.codec;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes raw AAC frames to 16-bit PCM, handed to the listener.
 */
public class AACDecoder {

    private static final String TAG = "AACDecoder";
    private static final long TIMEOUT_US = 10000;
    /**
     * The position in this table is the AAC sampling frequency index; a rate that is not listed
     * ends the search at the last index, 12.
     */
    private static final int[] SAMPLE_RATES = {96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350};

    private final MediaFormat format;
    private MediaCodec codec;
    private DataCallback listener;

    /** @param profile the AAC audio object type, e.g. 2 for AAC LC */
    public AACDecoder(int sampleRate, int channels, int profile) {
        format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, sampleRate, channels);
        int rateIndex = 0;
        while (rateIndex < SAMPLE_RATES.length - 1 && SAMPLE_RATES[rateIndex] != sampleRate) {
            rateIndex++;
        }
        // AudioSpecificConfig: object type (5 bits), sampling frequency index (4), channel configuration (4)
        byte[] config = {(byte) ((profile << 3) | (rateIndex >> 1)), (byte) (((rateIndex & 1) << 7) | (channels << 3))};
        // Worked example of the config bytes: profile 2, 44100 Hz (index 4) and 2 channels give
        // 0x12 and 0x10.
        format.setByteBuffer("csd-0", ByteBuffer.wrap(config));
    }

    public void setListener(DataCallback listener) {
        this.listener = listener;
    }

    public synchronized void start() {
        try {
            codec = MediaCodec.createDecoderByType(MediaFormat.MIMETYPE_AUDIO_AAC);
            codec.configure(format, null, null, 0);
            codec.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "cannot start the decoder: " + e);
            codec = null;
        }
    }

    /** Decodes one frame and hands on the PCM the decoder has ready. */
    public synchronized void queueFrame(byte[] frame) {
        if (codec == null) {
            return;
        }
        // If no input buffer frees up within TIMEOUT_US, this frame is dropped, but ready output
        // is still drained below.
        int inIndex = codec.dequeueInputBuffer(TIMEOUT_US);
        if (inIndex >= 0) {
            ByteBuffer in = codec.getInputBuffer(inIndex);
            in.clear();
            in.put(frame);
            // Every frame gets presentation time 0; PCM is passed on in output order without
            // timestamps.
            codec.queueInputBuffer(inIndex, 0, frame.length, 0, 0);
        }
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int outIndex;
        // Timeout 0 drains without waiting; any negative status, such as no output ready or an
        // output format change, ends the loop until the next call.
        while ((outIndex = codec.dequeueOutputBuffer(info, 0)) >= 0) {
            ByteBuffer out = codec.getOutputBuffer(outIndex);
            // The bytes are copied out before releaseOutputBuffer hands the buffer back to the
            // codec.
            byte[] pcm = new byte[info.size];
            out.position(info.offset);
            out.get(pcm);
            codec.releaseOutputBuffer(outIndex, false);
            if (listener != null && pcm.length > 0) {
                listener.onData(pcm);
            }
        }
    }

    /** Stops decoding and frees the decoder. */
    public synchronized void requestStop() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
    }
}

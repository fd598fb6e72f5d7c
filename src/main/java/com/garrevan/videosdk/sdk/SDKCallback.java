package com.garrevan.videosdk.sdk;

/**
 * Events of the native video SDK: the connection state and each received video or audio frame.
 */
public interface SDKCallback {
    void onResult(int state);

    void onVideoFrame(byte[] data, int frameRate, int width, int height, int flags, int liveLaps);

    void onAudioFrame(byte[] data, int frameRate, int liveLaps, int channel, int sampleSize, int bitrate);
}

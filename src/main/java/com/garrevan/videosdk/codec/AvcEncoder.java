/*
 * Hardware-encodes raw YUV420 frames to H.264 ("video/avc") with Android MediaCodec and hands each
 * encoded chunk to a DataCallback. The constructor picks an encoder and colour format and
 * configures the codec. setEncodeListener must be called before startEncoding, which starts the
 * codec and a worker thread running encodeLoop. Callers push frames through queueFrame into a
 * bounded blocking queue that the worker drains. stopEncoding sets a flag and wakes the worker so
 * that it releases the codec on its own thread and leaves the loop.
 */
package com.garrevan.videosdk.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import com.garrevan.videosdk.sdk.DataCallback;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 视频编码器.使用MediaCode进行硬编码
 */
public class AvcEncoder {

    private static final String TAG = "AVCEncoder";
    private static final String MIME_AVC = "video/avc";
    private static final int DEQUEUE_TIMEOUT_US = 12000;

    private MediaCodec codec;
    private boolean running = false;
    /**
     * Set by stopEncoding on the caller's thread and read by the encoder thread after each take();
     * releaseCodec clears it again.
     */
    private boolean stopRequested = false;
    /**
     * Last codec-config output. It is prepended to every later encoded frame, so each callback
     * chunk carries it.
     */
    private byte[] configData;
    private int width;
    private int height;
    private int frameRate;
    private int bitRate;

    private int frameCounter = 0;
    /**
     * True when the chosen colour format interleaves chroma. It decides which converter encodeLoop
     * uses.
     */
    private boolean semiPlanar;

    // 需要编码的yuv数据存入队列中.
    private ArrayBlockingQueue<byte[]> frameQueue;
    /**
     * Queue capacity. queueFrame drops the oldest frame once this many are waiting.
     */
    private int maxQueueSize = 100;
    private DataCallback encodeListener;

    public AvcEncoder(int width, int height, int frameRate, int bitRate) {
        this.width = width;
        this.height = height;
        this.frameRate = frameRate;
        this.bitRate = bitRate;
        frameQueue = new ArrayBlockingQueue<>(maxQueueSize);
        initEncoder();
    }

    /**
     * 初始化
     */
    private void initEncoder() {
        // findEncoder returns the first AVC encoder in MediaCodecList order. If there is none, the
        // codec is never created and stays null.
        MediaCodecInfo codecInfo = findEncoder(MIME_AVC);
        if (codecInfo == null) {
            Log.e(TAG, "没有找到合适的编解码器： " + MIME_AVC);
            return;
        }
        int colorFormat = selectColorFormat(codecInfo, MIME_AVC);
        // When selectColorFormat found no supported format it returns 0, and isSemiPlanarFormat
        // throws RuntimeException for 0, so construction fails here.
        semiPlanar = isSemiPlanarFormat(selectColorFormat(codecInfo, MIME_AVC));
        MediaFormat mediaFormat = MediaFormat.createVideoFormat(MIME_AVC, width, height);
        mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
        mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
        // The key frame interval is given in seconds, so a sync frame is requested about every 2
        // seconds.
        mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2);
        try {
            codec = MediaCodec.createEncoderByType(MIME_AVC);
        } catch (IOException e) {
            e.printStackTrace();
        }
        codec.configure(mediaFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
    }


    /**
     * 停止编码
     */
    public void stopEncoding() {
        Log.e(TAG, "停止编码.");
        // Sets a flag and queues an empty frame so the encoding thread wakes from take() and
        // releases the codec.
        stopRequested = true;
        frameQueue.offer(new byte[0]);
    }

    /**
     * 开启编码
     */
    public void startEncoding() {
        Log.e(TAG, "开始编码");
        // Without a listener the method returns before codec.start(), so no thread is created and
        // queued frames are never consumed.
        if (encodeListener == null) {
            Log.e(TAG, "未设置编码监听，启动编码失败，请调用setEncodeListener()设置");
            return;
        }
        codec.start();
        Thread encoderThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // running is set inside the new thread, so the while condition in encodeLoop sees
                // true when the loop starts.
                running = true;
                try {
                    encodeLoop();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
        encoderThread.start();
    }

    /**
     * 执行编码
     */
    private void encodeLoop() throws InterruptedException {
        ByteBuffer[] inputBuffers, outputBuffers;
        byte[] input;
        long frameIndex = 0L;
        // Y plane size in bytes. A YUV420 frame is 1.5 times this, e.g. 640x480 gives 307200 luma
        // bytes and a 460800-byte buffer.
        int size = width * height;
        byte[] nv12 = new byte[size * 3 / 2];
        while (running) {
            // Blocks until a frame arrives; stopEncoding queues an empty frame to wake it.
            input = frameQueue.take();
            // The empty frame queued by stopEncoding lands here. releaseCodec sets running to
            // false, so continue ends the loop without feeding that frame to the codec.
            if (stopRequested) {
                releaseCodec();
                continue;
            }

            // Both converters fill the same reused nv12 buffer in place, so no per-frame array is
            // allocated for the input layout.
            if (semiPlanar) {
                convertToSemiPlanar(input, nv12, size);
            } else {
                convertToPlanar(input, nv12, size);
            }
            if (nv12 == null) {
                releaseCodec();
                Thread.sleep(2);
                continue;
            }

            // Holds the config bytes plus every frame output drained in this pass. Its capacity is
            // one raw frame's size.
            byte[] outData = new byte[size * 3 / 2];// 分配size取决于前面视频支持的宽度和高度
            try {
                inputBuffers = codec.getInputBuffers();
                // A timeout of -1 blocks until an input buffer is free, so each dequeued frame is
                // always submitted.
                int inputBufferIndex = codec.dequeueInputBuffer(-1);
                if (inputBufferIndex >= 0) {
                    long pts = computePresentationTimeUs(frameIndex);
                    ByteBuffer inputBuffer = inputBuffers[inputBufferIndex];
                    ((Buffer) inputBuffer).clear();
                    inputBuffer.put(nv12);
                    // The timestamp comes from frameIndex. The index only advances when a buffer
                    // was actually queued, which keeps timestamps evenly spaced.
                    codec.queueInputBuffer(inputBufferIndex, 0, nv12.length, pts, 0);
                    frameIndex += 1;
                }

                outputBuffers = codec.getOutputBuffers();
                MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                // Each dequeue waits up to 12 ms. The inner loop keeps draining until none is
                // ready or a negative status such as a format or buffer change is returned.
                int outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                int outputBytePos = 0;
                while (outputBufferIndex >= 0) {
                    ByteBuffer outputBuffer = outputBuffers[outputBufferIndex];
                    byte[] outByteData = new byte[bufferInfo.size];
                    outputBuffer.get(outByteData);
                    ((Buffer) outputBuffer).clear();
                    // Flags are compared for exact equality, so only a buffer whose flags are the
                    // codec-config bit alone is stored as configData.
                    if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
                        configData = new byte[bufferInfo.size];
                        System.arraycopy(outByteData, 0, configData, 0, outByteData.length);
                        HexDebug.dumpHex(configData);
                    } else {
                        // Frame data is laid out as configData followed by the encoded frame.
                        // Several outputs drained in one pass are concatenated in order.
                        System.arraycopy(configData, 0, outData, outputBytePos, configData.length);
                        outputBytePos += configData.length;
                        System.arraycopy(outByteData, 0, outData, outputBytePos, outByteData.length);
                        outputBytePos += outByteData.length;
                    }
                    codec.releaseOutputBuffer(outputBufferIndex, false);
                    outputBufferIndex = codec.dequeueOutputBuffer(bufferInfo, DEQUEUE_TIMEOUT_US);
                }
                // The output is trimmed to the bytes actually written. A pass with no frame
                // output, or with only config data, sends nothing.
                if (outputBytePos > 0) {
                    byte[] finalData = new byte[outputBytePos];
                    System.arraycopy(outData, 0, finalData, 0, outputBytePos);
                    encodeListener.onData(finalData);
                }

            } catch (Throwable t) {
                // Any error in one frame is printed and the loop goes on to the next queued frame.
                t.printStackTrace();
            }

        }
    }

    /**
     * 释放编码器
     */
    void releaseCodec() {
        // Acts only after stopEncoding. It clears the flags, discards frames still waiting, then
        // stops and releases the codec and drops the reference.
        if (stopRequested) {
            running = false;
            stopRequested = false;
            try {
                frameQueue.clear();
                codec.stop();
                codec.release();
                codec = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制Y数据，并将UV交错数据错位交换(半平面格式)
     */
    private void convertToSemiPlanar(byte[] input, byte[] output, int length) {
        if (input == null || output == null) {
            return;
        }
        // Copies the Y plane unchanged. The chroma loops then swap the two bytes of each
        // interleaved pair; for a 4x2 frame output[8]=input[9], output[9]=input[8],
        // output[10]=input[11], output[11]=input[10].
        System.arraycopy(input, 0, output, 0, length);
        for (int i = 0; i < length; i++) {
            output[i] = input[i];
        }
        for (int i = 0; i < length / 2; i += 2) {
            output[length + i + 1] = input[i + length];
        }
        for (int i = 0; i < length / 2; i += 2) {
            output[length + i] = input[i + length + 1];
        }
    }


    /**
     * 将半平面YUV420SP数据转为平面YUV420P格式
     */
    private void convertToPlanar(byte[] input, byte[] output, int length) {
        // The output is split into a Y plane, then a quarter-size U plane, then a quarter-size V
        // plane. For size 8, U is bytes 8..9 and V is bytes 10..11.
        ByteBuffer outputY = ByteBuffer.wrap(output, 0, length);
        ByteBuffer outputU = ByteBuffer.wrap(output, length, length / 4);
        ByteBuffer outputV = ByteBuffer.wrap(output, length + length / 4, length / 4);
        outputY.put(input, 0, length);
        // Even chroma bytes go to the V plane and odd bytes to the U plane, e.g. input[8] goes to
        // output[10] and input[9] to output[8].
        for (int i = length; i < input.length; i += 2) {
            outputV.put(input[i]);
            outputU.put(input[i + 1]);
        }
    }

    /**
     * 设置编码回调，把编码结果回传给调用方
     */
    public void setEncodeListener(DataCallback encodeListener) {
        this.encodeListener = encodeListener;
    }

    public void queueFrame(byte[] frame) {
        //丢帧控制编码帧率，每3帧舍弃1帧
        frameCounter++;
        // Calls 3, 6, 9 and so on are dropped, so two of every three frames are kept; 30 frames
        // per second in become 20 queued.
        if (frameCounter % 3 == 0) {
            return;
        }

        // 将采集到的YUV数据存入队列中，编码线程取出数据编码
        if (frameQueue.size() >= maxQueueSize) {
            Log.e(TAG, "丢失一帧...size=" + frame.length);
            // Removing the oldest frame makes room, so newer frames win when the encoder falls
            // behind.
            frameQueue.poll();
        }
        frameQueue.add(frame);
    }


    /**
     * 选择合适的色彩格式
     */
    private static int selectColorFormat(MediaCodecInfo capabilities, String mime) {
        int colorFormat = 0;
        MediaCodecInfo.CodecCapabilities colors = capabilities.getCapabilitiesForType(mime);
        // Takes the first format in the codec's own list that isSupportedColorFormat accepts.
        // Codec preference order beats the order of the switch cases.
        for (int i = 0; i < colors.colorFormats.length; i++) {
            int colorFormatTmp = colors.colorFormats[i];
            if (isSupportedColorFormat(colorFormatTmp)) {
                colorFormat = colorFormatTmp;
                break;
            }
        }
        // 0 means no match, and the caller's isSemiPlanarFormat then throws on it.
        if (colorFormat == 0) {
            Log.e(TAG, "没有支持的色彩格式： " + capabilities.getName() + " / " + mime);
        }
        return colorFormat;
    }

    /**
     * 查找合适的视频编码器
     */
    private static MediaCodecInfo findEncoder(String mimeType) {
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if (!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for (String aType : types) {
                // Matching is case-insensitive, and the first encoder listing the type wins even
                // if others also support it.
                if (aType.equalsIgnoreCase(mimeType)) {
                    return info;
                }
            }
        }
        return null;
    }


    /**
     * 检查色彩格式是否支持
     */
    private static boolean isSupportedColorFormat(int colorType) {
        boolean isSupport = false;
        switch (colorType) {
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar://19
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:// 20
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar://21
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar://39
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar://2130706688
                isSupport = true;
                break;
            default:
                break;

        }
        return isSupport;
    }


    /**
     * 判断色彩格式是否为半平面格式
     */
    private static boolean isSemiPlanarFormat(int colorType) {
        boolean isSemiPlanarFormat = false;
        // Planar formats map to false and semi-planar ones to true. Any other value, including 0,
        // throws.
        switch (colorType) {
            // not semi-planar
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar://19
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar:// 20
                isSemiPlanarFormat = false;
                break;
            // semi-planar
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar://21
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar://39
            case MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar://2130706688
                isSemiPlanarFormat = true;
                break;
            default:
                throw new RuntimeException("unknown format " + colorType);
        }
        return isSemiPlanarFormat;
    }

    /**
     * 计算编码时间
     */
    private long computePresentationTimeUs(long frameIdx) {
        // Gives microseconds from the frame index. With frameRate 20 and index 3 it returns 132 +
        // 3000000/20 = 150132. A frameRate of 0 throws ArithmeticException.
        return 132 + frameIdx * 1000000 / frameRate;
    }

}

/*
 * Records sound with MediaRecorder into the audio file, and camera preview frames with an H.264
 * MediaCodec encoder whose output a MediaMuxer writes to the video file; saving later joins the
 * two. transcode uses the same encoder and muxer for a gallery video's decoded frames. All encoder
 * state lives in the one shared instance. startEncoder sets it up, encode queues a frame, drain
 * moves finished output to the muxer, and stopEncoder sends end of stream and releases everything.
 * startRecording or transcode must start the encoder before any frame arrives.
 */
package com.android.vhs.media;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.widget.ProgressBar;

import com.android.vhs.util.IoUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;

/** Records the microphone and the camera, and re-encodes gallery videos. */
public class MediaHelper implements Camera.PreviewCallback {
    private static final String VIDEO_MIME = "video/avc";
    /**
     * Microseconds to wait for a codec buffer, which is 10 ms.
     */
    private static final long TIMEOUT_US = 10000;

    private static final MediaHelper instance = new MediaHelper();

    /**
     * Reused for every encoder output dequeue; drain reads its flags, offset and size.
     */
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
    private MediaRecorder recorder;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    /**
     * Muxer track index. It stays -1 until the encoder reports its output format, and until then
     * no sample is written.
     */
    private int track;
    /**
     * Bytes in the luma plane (width times height), which is also where chroma starts in each
     * frame; a 640x480 frame gives 307200.
     */
    private int frameSize;
    /**
     * Moment the recording started; frame times are measured from it.
     */
    private long startNanos;

    public static MediaHelper getInstance(Context context) {
        return instance;
    }

    /**
     * Synchronized with onPreviewFrame, so no frame can use a half-built encoder.
     */
    public synchronized void startRecording(Camera camera, int orientationHint) throws IOException {
        recorder = new MediaRecorder();
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(MediaUtils.audioFile().getPath());
        recorder.prepare();
        recorder.start();
        Camera.Size size = camera.getParameters().getPreviewSize();
        // Encodes at the preview size, so a 1280x720 preview gives a 1280x720 video.
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME, size.width, size.height);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        startEncoder(format, orientationHint);
        // Time zero is set just before frames start, so the first frame's time is near zero.
        startNanos = System.nanoTime();
        // From here on, every preview frame goes to onPreviewFrame.
        camera.setPreviewCallback(this);
    }

    @Override
    public synchronized void onPreviewFrame(byte[] data, Camera camera) {
        // Frames that arrive after stopEncoder find no encoder and are dropped.
        if (encoder == null) {
            return;
        }
        // The preview comes as NV21 (V before U); the encoder takes NV12, so swap each chroma pair.
        for (int i = frameSize; i + 1 < data.length; i += 2) {
            // Starting at frameSize skips the luma plane. With a 4x2 frame, frameSize is 8, so
            // bytes 8 and 9 swap, then bytes 10 and 11.
            byte v = data[i];
            data[i] = data[i + 1];
            data[i + 1] = v;
        }
        // Nanoseconds since the start become microseconds, the unit queueInputBuffer expects.
        encode(ByteBuffer.wrap(data), (System.nanoTime() - startNanos) / 1000, 0);
    }

    public synchronized void stopRecording() {
        // The encoder ends first, flushing its last frames into the video file.
        stopEncoder();
        try {
            // MediaRecorder.stop throws when no valid data was recorded; that exception is
            // ignored, and the recorder is released anyway.
            recorder.stop();
        } catch (RuntimeException noSoundYet) {}
        recorder.release();
        recorder = null;
    }

    public GalleryVideo importVideo(Context context, Uri uri) throws IOException {
        // Every import overwrites the same cache file.
        File file = new File(context.getCacheDir(), "gallery.mp4");
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            out = new FileOutputStream(file);
            byte[] buffer = new byte[1 << 16];
            // Copies 64 KiB at a time until read returns -1.
            for (int read; (read = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, read);
            }
        } finally {
            // Both streams are closed even when opening or copying fails.
            IoUtils.closeQuietly(in);
            IoUtils.closeQuietly(out);
        }
        return new GalleryVideo(file.getPath());
    }

    /**
     * Decodes the video track of source and encodes each frame into MediaUtils.videoFile(). The
     * progress bar, out of 100, follows the sample time.
     */
    public synchronized void transcode(File source, ProgressBar progress) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(source.getPath());
        int trackIndex = MediaUtils.findVideoTrack(extractor);
        // A negative index means the source has no video track.
        if (trackIndex < 0) {
            throw new IOException("No video track in " + source);
        }
        extractor.selectTrack(trackIndex);
        MediaFormat input = extractor.getTrackFormat(trackIndex);
        MediaFormat format = MediaFormat.createVideoFormat(VIDEO_MIME,
                input.getInteger(MediaFormat.KEY_WIDTH), input.getInteger(MediaFormat.KEY_HEIGHT));
        // Keeps the source frame rate when it has one, and uses 30 otherwise.
        MediaUtils.copyIntegerKey(input, format, MediaFormat.KEY_FRAME_RATE, 30);
        // A duration of 0 means unknown, and the progress bar then stays at 0.
        long duration = input.containsKey(MediaFormat.KEY_DURATION) ? input.getLong(MediaFormat.KEY_DURATION) : 0;
        MediaCodec decoder = MediaCodec.createDecoderByType(input.getString(MediaFormat.KEY_MIME));
        decoder.configure(input, null, null, 0);
        decoder.start();
        // The source's rotation metadata becomes the muxer hint, so the output turns the same way
        // as the source.
        startEncoder(format, input.containsKey("rotation-degrees") ? input.getInteger("rotation-degrees") : 0);
        MediaCodec.BufferInfo decoded = new MediaCodec.BufferInfo();
        boolean inputDone = false;
        boolean outputDone = false;
        while (!outputDone) {
            // Once all input is fed, only output is polled; -1 skips the feeding step.
            int in = inputDone ? -1 : decoder.dequeueInputBuffer(TIMEOUT_US);
            if (in >= 0) {
                int size = extractor.readSampleData(decoder.getInputBuffers()[in], 0);
                if (size < 0) {
                    // An empty buffer flagged END_OF_STREAM tells the decoder that no more samples
                    // follow.
                    decoder.queueInputBuffer(in, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                    inputDone = true;
                } else {
                    long time = extractor.getSampleTime();
                    decoder.queueInputBuffer(in, 0, size, time, 0);
                    // A sample at 2.5 s of a 10 s video gives 100 * 2500000 / 10000000 = 25.
                    progress.setProgress(duration > 0 ? (int) (100 * time / duration) : 0);
                    extractor.advance();
                }
            }
            int out = decoder.dequeueOutputBuffer(decoded, TIMEOUT_US);
            if (out >= 0) {
                ByteBuffer frame = decoder.getOutputBuffers()[out];
                // Limits the buffer to the decoded bytes, so encode copies only those.
                frame.limit(decoded.offset + decoded.size).position(decoded.offset);
                if (decoded.size > 0) {
                    encode(frame, decoded.presentationTimeUs, 0);
                }
                decoder.releaseOutputBuffer(out, false);
                // The loop ends once the decoder passes end of stream through.
                outputDone = (decoded.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
            }
        }
        stopEncoder();
        decoder.stop();
        decoder.release();
        extractor.release();
    }

    /**
     * Sets up one encoder and muxer pair for a single stream. Frames must be YUV420 semi-planar:
     * width times height bytes of luma, followed by the interleaved chroma.
     */
    private void startEncoder(MediaFormat format, int orientationHint) throws IOException {
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        frameSize = width * format.getInteger(MediaFormat.KEY_HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        format.setInteger(MediaFormat.KEY_BIT_RATE, MediaUtils.estimateBitrate(width, format.getInteger(MediaFormat.KEY_FRAME_RATE)));
        // Asks for a key frame every second.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        encoder = MediaUtils.createEncoder(VIDEO_MIME);
        encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        encoder.start();
        muxer = new MediaMuxer(MediaUtils.videoFile().getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.setOrientationHint(orientationHint);
        // No track exists until drain sees the output format.
        track = -1;
    }

    private void encode(ByteBuffer frame, long timeUs, int flags) {
        // If no input buffer frees up within the timeout, the frame is dropped, but output is
        // still drained.
        int index = encoder.dequeueInputBuffer(TIMEOUT_US);
        if (index >= 0) {
            ByteBuffer input = encoder.getInputBuffers()[index];
            input.clear();
            // put copies from the frame's position to its limit, so input.position() is the byte
            // count.
            input.put(frame);
            encoder.queueInputBuffer(index, 0, input.position(), timeUs, flags);
        }
        // Any non-zero flag, such as end of stream, makes drain wait for all of the output.
        drain(flags != 0);
    }

    /**
     * Writes what the encoder has ready to the muxer; at the end of the stream, waits for all of it.
     */
    private void drain(boolean endOfStream) {
        while (true) {
            int index = encoder.dequeueOutputBuffer(bufferInfo, endOfStream ? TIMEOUT_US : 0);
            if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format is known only after the encoder starts producing, so the track
                // is added and the muxer started here, once.
                track = muxer.addTrack(encoder.getOutputFormat());
                muxer.start();
            } else if (index >= 0) {
                ByteBuffer output = encoder.getOutputBuffers()[index];
                // Codec config data is already part of the track format, so it isn't written;
                // samples that arrive before the track exists are skipped too.
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && bufferInfo.size > 0 && track >= 0) {
                    output.limit(bufferInfo.offset + bufferInfo.size).position(bufferInfo.offset);
                    muxer.writeSampleData(track, output, bufferInfo);
                }
                encoder.releaseOutputBuffer(index, false);
                if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            } else if (!endOfStream) {
                // When nothing is ready, drain returns at once during encoding, but keeps waiting
                // at end of stream.
                return;
            }
        }
    }

    private void stopEncoder() {
        // An empty end-of-stream buffer flushes the encoder, and drain waits until that flag comes
        // out.
        encode(ByteBuffer.allocate(0), 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        encoder.stop();
        encoder.release();
        encoder = null;
        // A muxer that never received a format was never started, so only release applies to it.
        if (track >= 0) {
            muxer.stop();
        }
        muxer.release();
        muxer = null;
    }
}

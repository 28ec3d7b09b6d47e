/*
 * Static helpers for media files: finding tracks by MIME prefix, picking an encoder, estimating
 * bitrate, registering a finished video in MediaStore, and combining separate audio and video
 * recordings with mp4parser. muxAudioVideo first calls hasAudioTrack, which reads one sample
 * through MediaExtractor. If that fails, the video file is moved to the output path. Otherwise
 * getTracksOfType pulls the vide and soun tracks and DefaultMp4Builder writes them into one MP4.
 * File paths sit in StorageUtils.getOutputDir, under fixed audio.mp4 and video.mp4 names or
 * timestamped names.
 */
package com.android.vhs.media;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.coremedia.iso.boxes.Container;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Track;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator;
import com.googlecode.mp4parser.authoring.tracks.AppendTrack;

import com.android.vhs.util.IoUtils;
import com.android.vhs.util.StorageUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

public class MediaUtils {
	public static final String className = MediaUtils.class.getSimpleName();

	/**
	 * Integer product of width, frame rate and 96, then scaled by 0.07. For example, width 1280 at
	 * 30 fps gives 1280*30*96 = 3686400, and times 0.07 that rounds to 258048.
	 */
	public static int estimateBitrate(int width, int frameRate) {
		return Math.round(width * frameRate * 24 * 4 * .07f);
	}

	public static int findVideoTrack(MediaExtractor mediaExtractor) {
		return findTrack(mediaExtractor, "video/");
	}
	
	/**
	 * Returns the index of the first track whose MIME type starts with type, so video/ matches
	 * video/avc. Returns -1 when none match or the extractor has no tracks.
	 */
	public static int findTrack(MediaExtractor mediaExtractor, String type) {
		for (int i = 0, count = mediaExtractor.getTrackCount(); i < count; i++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
			if (mediaFormat.getString(MediaFormat.KEY_MIME).startsWith(type)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Scans codecs in MediaCodecList order, skipping decoders. Returns the first encoder whose
	 * supported types equal mime, ignoring case, and that can be created; a creation failure moves
	 * on to the next match.
	 */
	public static MediaCodec createEncoder(String mime) {
		final int numCodecs = MediaCodecList.getCodecCount();
		for (int i = 0; i < numCodecs; i++) {
			final MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

			if (!codecInfo.isEncoder()) {
				continue;
			}

			String[] types = codecInfo.getSupportedTypes();
			for (int j = 0; j < types.length; j++) {
				if (types[j].equalsIgnoreCase(mime)) {

					try {
						return MediaCodec.createByCodecName(codecInfo.getName());
					} catch (Exception ignore) {}
				}
			}
		}

		// Reached when no listed encoder matched or every matching one failed; an IOException from
		// createEncoderByType becomes a RuntimeException.
		try {
			return MediaCodec.createEncoderByType(mime);
		} catch (IOException e) {
			throw new RuntimeException("Can't found codec for " + mime);
		}
	}
	
	/**
	 * Registers videoPath in the external video MediaStore and returns the new content Uri, or
	 * null if the insert throws. Metadata that can't be read, including a missing key that makes
	 * parsing fail, is logged and leaves width, height and duration at 0.
	 */
	public static Uri insertIntoMediaStore(Context context, String videoPath) {
		long duration = 0;
		int width = 0;
		int height = 0;

		ContentValues videoValues = new ContentValues();

		videoValues.put(MediaStore.Video.Media.SIZE, new File(videoPath).length());

		try {
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			try {
				retriever.setDataSource(videoPath);
				width = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
				height = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
				duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
			} finally {
				retriever.release();
			}
		} catch (Exception e) {
			Log.w(className, "can't read video metadata", e);
		}

		// The file name must contain a dot: for /out/clip.mp4, displayName is clip.mp4 and title
		// is clip; without a dot, lastIndexOf gives -1 and substring throws.
		final String displayName = videoPath.substring(videoPath.lastIndexOf('/') + 1);
		final String title = displayName.substring(0, displayName.lastIndexOf('.'));
		videoValues.put(MediaStore.Video.Media.TITLE, title);
		videoValues.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
		videoValues.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
		videoValues.put(MediaStore.Video.Media.DATA, videoPath);

		// Resolution is stored only when both dimensions were read, as in 1920x1080; duration is
		// stored even when it stayed 0.
		if (width != 0 && height != 0) {
			videoValues.put(MediaStore.Video.Media.RESOLUTION, Integer.toString(width) + "x" + Integer.toString(height));
		}

		videoValues.put(MediaStore.Video.Media.DURATION, duration);
		ContentResolver contentResolver = context.getContentResolver();
		Uri currentVideoUri = null;
		try {
			currentVideoUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, videoValues);
		} catch (Exception e) {
			Log.e("SaveVideo", "failed to add video to media store", e);
		} finally {
			Log.v("SaveVideo", "Current video URI: " + currentVideoUri);
		}
		return currentVideoUri;
	}

    /**
     * No-op when either format is null; otherwise copies key from source or, if it is absent, sets
     * fallbackValue, so target ends up holding the key.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void copyIntegerKey(MediaFormat source, MediaFormat target,
                                      String key, int fallbackValue) {
      if (source == null || target == null) {
        return;
      }
      if (source.containsKey(key)) {
        target.setInteger(key, source.getInteger(key));
      } else {
        target.setInteger(key, fallbackValue);
      }
    }

    /**
     * Collects every track whose handler type equals trackType, such as vide or soun; a file that
     * does not exist gives an empty list instead of an error.
     */
    private static List<Track> getTracksOfType(File videoPath, String trackType) throws IOException {
        List<Track> list = new LinkedList<>();
        Movie source = null;
        if (videoPath.exists()) {
            source = MovieCreator.build(videoPath.getAbsolutePath());
        }
        if (source != null) {
            for (Track t : source.getTracks()) {
                if (t.getHandler().equals(trackType)) {
                    list.add(t);
                }
            }
        }
        return list;
    }

    /**
     * Muxes the video of videoPath with the audio of audioPath into outputFile.
     * Without readable audio the video file is just renamed to outputFile.
     */
    public static void muxAudioVideo(File audioPath, File videoPath, File outputFile) {
        try {
            if (!hasAudioTrack(audioPath)) {
                videoPath.renameTo(outputFile);
                return;
            }

            List<Track> audio = getTracksOfType(audioPath, "soun");
            List<Track> video = getTracksOfType(videoPath, "vide");

            Movie movie = new Movie();
            // AppendTrack joins all tracks of one kind end to end into a single track, so several
            // video tracks play one after another.
            movie.addTrack(new AppendTrack(video.toArray(new Track[video.size()])));
            movie.addTrack(new AppendTrack(audio.toArray(new Track[audio.size()])));

            Container output = new DefaultMp4Builder().build(movie);
            // The stream is closed by try-with-resources once the container has been written from
            // position 0 of the file.
            try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                FileChannel fc = fos.getChannel();
                fc.position(0);
                output.writeContainer(fc);
            }
        } catch (IOException e) {
            // The IOException leaves unchecked through sneakyThrow, so callers receive it without
            // a throws clause on this method.
            throw sneakyThrow(e);
        }
    }

    /**
     * Returns true only if an audio track exists and one sample from it reads into a 1 MiB (1 <<
     * 20) buffer at offset 100. A missing or unreadable file, or any IOException, yields false.
     * The extractor and stream are released in every case.
     */
    public static boolean hasAudioTrack(File audioPath) {
        boolean hasAudio = false;
        MediaExtractor extractor = new MediaExtractor();
        FileInputStream fileInputStream = null;
        try {
            fileInputStream = new FileInputStream(audioPath);
            extractor.setDataSource(fileInputStream.getFD());
            int index = findAudioTrack(extractor);
            if (index != -1) {
                extractor.selectTrack(index);
                // The audio track only counts if a sample can actually be read
                if (extractor.readSampleData(ByteBuffer.allocate(1 << 20), 100) >= 0) {
                    hasAudio = true;
                }
            }
        } catch (IOException e) {
        } finally {
            extractor.release();
            IoUtils.closeQuietly(fileInputStream);
        }
        return hasAudio;
    }

    public static int findAudioTrack(MediaExtractor mediaExtractor) {
        return findTrack(mediaExtractor, "audio/");
    }

    /**
     * Fixed name, so every call returns the same path in the output directory.
     */
    public static File audioFile() {
        return new File(StorageUtils.getOutputDir(), "audio.mp4");
    }

    public static File videoFile() {
        return new File(StorageUtils.getOutputDir(), "video.mp4");
    }

    public static File defaultTimestampFile() {
        return MediaUtils.timestampedFile("");
    }

    /**
     * The name is Camcorder, then the local date and time to the second in yyyy-MM-dd HH-mm-ss
     * form, the suffix and .mp4; two calls in the same second with the same suffix give the same
     * file.
     */
    public static File timestampedFile(String suffix) {
        return new File(StorageUtils.getOutputDir(), "Camcorder " + new SimpleDateFormat("yyyy-MM-dd HH-mm-ss").format(new Date()) + suffix + ".mp4");
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked at runtime, so the original exception propagates unchanged;
        // callers write throw sneakyThrow(e) so the compiler sees that path end.
        throw (T) thrown;
    }
}

/*
 * Checks the two paths that produce a video file: recording preview frames, and re-encoding a
 * picked gallery video. Both run against fake Robolectric codecs and a fake media provider, so the
 * saved bytes can be compared exactly. Processing finishes off the main thread, so waitFor polls
 * the activity state while idling the main looper. Media's static fields carry the provider's
 * answer and the last inserted values between the activity and the test.
 */
package com.android.vhs.camera;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.shahvilla.vhs.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class VideoJobsTest {
    /** The media provider of a device before Android 10, which takes the _data column. */
    public static class Media extends ContentProvider {
        /**
         * Static because Robolectric creates the provider instance. refuse makes insert return
         * null and outlives a test, so a test that sets it clears it.
         */
        static boolean refuse;
        static ContentValues inserted;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            inserted = values;
            return refuse ? null : Uri.withAppendedPath(uri, "7");
        }
    }

    ActivityController<RecordingActivity_> controller;
    RecordingActivity_ activity;

    /**
     * The encoder's 1 MiB buffers hold a whole 460800-byte frame, and the lambda narrows each
     * input to its first 4 bytes. The provider is registered under authority media so MediaStore
     * inserts reach Media.
     */
    @Before
    public void setUp() throws Exception {
        // An encoder that keeps the first 4 bytes of each frame.
        ShadowMediaCodec.addEncoder("video/avc", new ShadowMediaCodec.CodecConfig(1 << 20, 1 << 20,
                (in, out) -> out.put(in.limit(Math.min(in.limit(), in.position() + 4)))));
        Robolectric.setupContentProvider(Media.class, "media");
        controller = Launcher.launch();
        activity = controller.get();
        activity.renderer.onSurfaceCreated(null, null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void waitFor(RecordingState state) throws InterruptedException {
        // Polls up to 200 times at 20 ms, about 4 seconds, idling the looper so worker results
        // reach the activity. On timeout the assertion reports the actual state.
        for (int i = 0; i < 200 && activity.state != state; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(state, activity.state);
    }

    private void record() throws InterruptedException {
        activity.captureButton.performClick();
        assertEquals(RecordingState.recording, activity.state);
        for (byte b = 1; b <= 3; b++) {
            // 640*480*3/2 = 460800 bytes. Frames filled with 1, 2 and 3 keep 4 bytes each, giving
            // 1111 2222 3333.
            byte[] frame = new byte[640 * 480 * 3 / 2];
            Arrays.fill(frame, b);
            shadowOf(activity.camera).invokePreviewCallback(frame);
        }
        activity.captureButton.performClick();
        assertEquals(RecordingState.processing, activity.state);
    }

    @Test
    public void recordsSavesSharesAndStartsANewVideo() throws Exception {
        record();
        waitFor(RecordingState.finished);
        File saved = new File(activity.filePath);
        // The name is Camcorder, a dashed date and time and .mp4. The file holds only the 12
        // encoder bytes, and its path fills the DATA column.
        assertTrue(saved.getName(), saved.getName().matches("Camcorder \\d{4}-\\d\\d-\\d\\d \\d\\d-\\d\\d-\\d\\d\\.mp4"));
        assertArrayEquals(new byte[] {1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3}, Files.readAllBytes(saved.toPath()));
        assertEquals(activity.filePath, Media.inserted.getAsString(MediaStore.Video.Media.DATA));
        assertTrue(activity.shareContainer.isShown() && activity.captureButton.isEnabled());
        // The recreated activity restores the share panel, and its renderer needs its own surface
        // creation.
        activity = controller.recreate().get();
        assertTrue(activity.shareContainer.isShown());
        activity.renderer.onSurfaceCreated(null, null);

        activity.findViewById(R.id.share).performClick();
        // Share starts a chooser whose EXTRA_INTENT sends shareUri, the Uri Media returned.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.shareUri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(Uri.parse("content://media/external/video/media/7"), activity.shareUri);

        activity.findViewById(R.id.new_video).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RecordingState.camera, activity.state);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }

    @Test
    public void refusedSaveGoesBackToTheCamera() throws Exception {
        // A null insert fails the save, so the activity shows a toast and returns to the camera.
        Media.refuse = true;
        record();
        waitFor(RecordingState.camera);
        Media.refuse = false;
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.captureButton.isShown());
    }

    private Intent pickVideo() {
        activity.importButton.performClick();
        assertEquals(RecordingState.gallery, activity.state);
        // Paused as the picker would cover it; tests resume after delivering the result.
        controller.pause();
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void importsAndReencodesAGalleryVideo() throws Exception {
        Intent pick = pickVideo();
        assertEquals(Intent.ACTION_GET_CONTENT + " video/*", pick.getAction() + " " + pick.getType());
        File picked = new File(activity.getFilesDir(), "picked.mp4");
        Files.write(picked.toPath(), new byte[] {9});
        // A decoder whose input buffers take one 8-byte sample each, passed through as a frame.
        ShadowMediaCodec.addDecoder("video/avc", new ShadowMediaCodec.CodecConfig(8, 8, (in, out) -> out.put(in)));
        // 8 zero bytes then 16 twos make three 8-byte samples. The track is registered under the
        // cache copy's path, which holds the picked byte 9. The decoder passes each sample through
        // and the encoder keeps 4 bytes of each: 0000 2222 2222.
        byte[] samples = new byte[24];
        Arrays.fill(samples, 8, 24, (byte) 2);
        File copy = new File(activity.getCacheDir(), "gallery.mp4");
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(copy.getPath()), MediaFormat.createVideoFormat("video/avc", 64, 48), samples);
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        controller.resume();
        waitFor(RecordingState.finished);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 2, 2, 2, 2, 2, 2, 2, 2}, Files.readAllBytes(new File(activity.filePath).toPath()));
        assertArrayEquals(new byte[] {9}, Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void cancelledPickGoesBackToTheCamera() {
        // A cancelled pick carries no data, and on resume the camera is previewing again.
        shadowOf(activity).receiveResult(pickVideo(), Activity.RESULT_CANCELED, null);
        controller.resume();
        assertEquals(RecordingState.camera, activity.state);
        assertTrue(shadowOf(activity.camera).isPreviewing());
    }
}

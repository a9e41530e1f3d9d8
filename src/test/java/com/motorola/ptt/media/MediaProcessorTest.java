/*
 * Exercises MediaProcessor on files written into the app's cache directory. Before each test a
 * user is signed in and a processor is built on the returned app, with a listener that appends
 * every reported MediaError to one shared list. The profile task's listener appends to the same
 * list and also counts completions. Each test then checks the stored path, the stored content and
 * that list. The database opened by sign-in is closed after every test.
 */
package com.motorola.ptt.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;

import com.motorola.ptt.MainApp;
import com.motorola.ptt.frameworks.DispatchUser;
import com.motorola.ptt.profile.ProfileProcessorTask;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The media helpers the attachment screens use: a chosen file or picture is copied into the app's
 * outgoing media folder under a name of its own, and an error is reported when it cannot be.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaProcessorTest {
    private MainApp app;
    private MediaProcessor processor;
    /**
     * Errors are appended in the order they are reported, so comparing the list with a one-element
     * list also proves that no second error was reported.
     */
    private final List<MediaProcessor.MediaError> errors = new ArrayList<>();
    private final MediaProcessor.ProcessorListener listener = errors::add;
    /**
     * Only the profile listener raises this count, and the picture test ends once it is above
     * zero.
     */
    private int profilesStored;
    private final ProfileProcessorTask.ProfileMediaProcessor profileListener =
            new ProfileProcessorTask.ProfileMediaProcessor() {
        @Override
        public void notifyProcessCompleted() {
            profilesStored++;
        }

        @Override
        public void notifyProcessError(MediaProcessor.MediaError error) {
            errors.add(error);
        }
    };

    @Before
    public void setUp() {
        // The processor is built on the app returned here, so sign-in has to come first.
        app = DispatchUser.signIn();
        processor = new MediaProcessor(app);
        processor.setProcessListener(listener);
    }

    @After
    public void tearDown() throws Exception {
        DispatchUser.closeDatabase();
    }

    /**
     * Writing to a fixed name in the cache replaces any earlier file of that name, and the Uri
     * points at that file rather than at a copy.
     */
    private Uri chosen(String name, byte[] content) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Files.write(file.toPath(), content);
        return Uri.fromFile(file);
    }

    @Test
    public void aChosenFileIsCopiedToTheOutgoingFolderUnderAFreeName() throws Exception {
        Uri report = chosen("report.txt", "weekly figures".getBytes(StandardCharsets.UTF_8));

        String first = processor.processOutgoingFile(report);
        // The same Uri is processed twice, so the second copy finds report.txt already taken in
        // the outgoing folder and is given report (1).txt, with the suffix placed before the
        // extension.
        String second = processor.processOutgoingFile(report);

        // Only the first copy's bytes are compared with the source; the second copy is checked by
        // its name alone.
        assertEquals("weekly figures", new String(Files.readAllBytes(new File(first).toPath()), StandardCharsets.UTF_8));
        assertTrue(first.endsWith("/report.txt"));
        assertTrue(second.endsWith("/report (1).txt"));
        assertTrue(errors.isEmpty());
    }

    @Test
    public void aChosenPictureIsStoredAsAnImageForTheConversation() throws Exception {
        File png = new File(app.getCacheDir(), "picture.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so Android ignores the quality argument of 100 here.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // The attachment screen processes pictures off the main thread, as Glide requires.
        Future<String> processed = Executors.newSingleThreadExecutor()
                .submit(() -> processor.processOutgoingImage(DispatchUser.PEER, Uri.fromFile(png)));
        DispatchUser.idleUntil(processed::isDone);
        // get is called only after isDone holds, so it returns at once and rethrows any failure
        // from the worker thread as an ExecutionException.
        String stored = processed.get();

        assertTrue(errors.isEmpty());
        Bitmap read = BitmapFactory.decodeFile(stored);
        assertEquals(40, read.getWidth());
        // The width of 40 matches the source bitmap, and the differing path shows that the picture
        // was stored as a new file rather than used in place.
        assertNotEquals(png.getAbsolutePath(), stored);

        // The profile task stores the same picture as the profile's and then tells its listener.
        ProfileProcessorTask task = new ProfileProcessorTask(app, Uri.fromFile(png), false);
        task.setMediaProcessListener(profileListener);
        task.execute();
        // Any error the task reports goes into the shared list, but nothing checks that list after
        // this wait.
        DispatchUser.idleUntil(() -> profilesStored > 0);
    }

    @Test
    public void withoutStoragePermissionNothingIsCopiedAndTheUserIsTold() throws Exception {
        // The permission is denied on the shadow application, which is the context the processor
        // was built with.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // A null return in place of a path marks the refused copy, and the single byte of content
        // plays no part in the result.
        assertNull(processor.processOutgoingFile(chosen("report.txt", new byte[] {1})));
        assertEquals(List.of(MediaProcessor.MediaError.NO_STORAGE_PERMISSION), errors);
    }
}

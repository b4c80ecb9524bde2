package com.lorvoro.downloaderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import instagram.InstagramServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * Static so that one server, bound once, serves every test; its media map keeps what earlier
     * tests added, so each test registers under its own code.
     */
    private static InstagramServer server;
    private MainActivity activity;

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Started here, once Robolectric has put in its TLS provider, which the server then uses too.
        if (server == null) {
            server = new InstagramServer();
        }
    }

    /**
     * Encodes an all-black RGB image of the given size as JPEG; tests compare these exact bytes
     * with the downloaded file, and the width is checked again after decoding.
     */
    private static byte[] jpeg(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", out);
        return out.toByteArray();
    }

    /** Types into the field, taps the button and waits for the download and the blur. */
    static void download(MainActivity activity, EditText field, View button, String text) throws InterruptedException {
        field.setText(text);
        button.performClick();
        // The && binds tighter than ||, so the loop runs while the dialog shows, or while the card
        // shows but mainFrame does not yet hold its second child (the blur). The limit of 500
        // passes at 10 ms each caps the wait at about five seconds.
        for (int i = 0; i < 500 && (activity.progressDialog.isShowing()
                || activity.viewDataLayout.isShown() && activity.mainFrame.getChildCount() < 2); i++) {
            // The sleep gives the background download time to progress; idling the main looper
            // then runs whatever it posted back, such as dismissing the dialog.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private byte[] downloadImagePost(String code) throws Exception {
        byte[] image = jpeg(8, 6);
        server.addPost(code, "jpg", image);
        // The link has the post form /p/<code>/, which the server answers with a page whose
        // og:image points at the media.
        download(activity, activity.instagramURLEditText, activity.downloadImageButton, "https://www.instagram.com/p/" + code + "/");
        return image;
    }

    private File temp(String name) {
        return new File(activity.getCacheDir(), name);
    }

    @Test
    public void postImageShowsInTheCardOverTheBlur() throws Exception {
        byte[] image = downloadImagePost("image1");
        assertArrayEquals(image, Files.readAllBytes(temp("temp.jpg").toPath()));
        assertEquals(View.VISIBLE, activity.viewDataLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.instaImageDialog.getVisibility());
        assertEquals(View.GONE, activity.videoLayout.getVisibility());
        // 8 is the width passed to jpeg(8, 6), so the card shows the decoded download and not some
        // other drawable.
        assertEquals(8, ((BitmapDrawable) activity.instaImageDialog.getDrawable()).getBitmap().getWidth());
        // One child is the screen content and the second is the blur laid over it, which is what
        // download() waits for.
        assertEquals(2, activity.mainFrame.getChildCount());
    }

    @Test
    public void postVideoPlaysInTheCard() throws Exception {
        // Only the start of an MP4 header (a 24-byte ftyp box of brand mp42); the server sends it
        // as video/mp4 because its key ends in .mp4, and the test only follows the bytes and the
        // URI, never decodes them.
        byte[] video = {0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'};
        server.addPost("video1", "mp4", video);
        download(activity, activity.instagramURLEditText, activity.downloadImageButton, "https://www.instagram.com/p/video1/");
        assertArrayEquals(video, Files.readAllBytes(temp("temp.mp4").toPath()));
        assertEquals(View.VISIBLE, activity.videoLayout.getVisibility());
        assertEquals(View.GONE, activity.instaImageDialog.getVisibility());
        // Robolectric's VideoView shadow records the URI it was given, which must point at the
        // cached temp.mp4.
        assertEquals(Uri.fromFile(temp("temp.mp4")).toString(), shadowOf(activity.videoView).getVideoURIString());
    }

    @Test
    public void profilePictureShowsInTheCard() throws Exception {
        byte[] picture = jpeg(5, 5);
        server.addProfile("someone", picture);
        // The padding around the name must be trimmed before the request, since the server only
        // knows the page /someone/.
        download(activity, activity.instagramProfileNameEditText, activity.downloadProfilePicButton, " someone ");
        assertArrayEquals(picture, Files.readAllBytes(temp("temp.jpg").toPath()));
        assertEquals(View.VISIBLE, activity.viewDataLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.instaImageDialog.getVisibility());
    }

    @Test
    public void unknownPostOrPageWithoutProfileDataEndsInAToast() throws Exception {
        server.addPost("image6", "jpg", jpeg(4, 4));
        // Typed as a profile name, p/image6 leads to the page of post image6, which has an
        // og:image but no profile data block, so the profile download has to fail with the toast.
        download(activity, activity.instagramProfileNameEditText, activity.downloadProfilePicButton, "p/image6");
        assertEquals("Oh no... something went wrong!", ShadowToast.getTextOfLatestToast());
        // An unknown post code gets a 404 from the server; a count of 2 shows this second failure
        // raised exactly one more toast.
        download(activity, activity.instagramURLEditText, activity.downloadImageButton, "https://www.instagram.com/p/missing/");
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
    }

    @Test
    public void saveCopiesToPicturesUnderTheTypedNameOrTheTime() throws Exception {
        byte[] image = downloadImagePost("image2");
        File folder = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Instsave");
        // Swaps the Instsave folder for a plain file of the same name so the save cannot write
        // into it. The assertion also needs the folder to exist and be empty at this point.
        assertTrue(folder.delete() && folder.createNewFile());
        activity.saveToGallaryButton.performClick();
        assertEquals("Oh no... something went wrong!", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isSaved);

        assertTrue(folder.delete());
        activity.optionalImageNameEditText.setText("mine");
        activity.saveToGallaryButton.performClick();
        assertEquals("Saved to gallary", ShadowToast.getTextOfLatestToast());
        assertArrayEquals(image, Files.readAllBytes(new File(folder, "mine.jpg").toPath()));
        // The last broadcast must be a media scanner request for the saved file, so the gallery
        // picks it up.
        List<Intent> broadcasts = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = broadcasts.get(broadcasts.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(folder, "mine.jpg")), scan.getData());

        activity.optionalImageNameEditText.setText("");
        activity.saveToGallaryButton.performClick();
        // Names of eight digits, an underscore and six digits are the time-based ones; mine.jpg
        // does not match, so exactly one file means one save went under the time.
        String[] saved = folder.list((dir, name) -> name.matches("\\d{8}_\\d{6}\\.jpg"));
        assertEquals(1, saved.length);
        assertArrayEquals(image, Files.readAllBytes(new File(folder, saved[0]).toPath()));
    }

    @Test
    public void shareOffersTheFile() throws Exception {
        byte[] image = downloadImagePost("image3");
        activity.shareImageButton.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Share Image", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The read grant together with the content scheme below lets the receiving app open the
        // file.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content", stream.getScheme());
        // Reading through the content resolver must give back the downloaded bytes, which ties the
        // shared URI to the cached file.
        try (InputStream in = activity.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(image, in.readAllBytes());
        }
    }

    @Test
    public void cancelHidesTheCardAndDeletesTheUnsavedFile() throws Exception {
        downloadImagePost("image4");
        // Cancelling before any save must hide the card, remove the blur child (back to 1) and
        // delete temp.jpg.
        activity.cancelDialogButton.performClick();
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
        assertEquals(1, activity.mainFrame.getChildCount());
        assertFalse(temp("temp.jpg").exists());

        downloadImagePost("image5");
        activity.saveToGallaryButton.performClick();
        // After a save, cancel still hides the card but leaves temp.jpg in place.
        activity.cancelDialogButton.performClick();
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
        assertTrue(temp("temp.jpg").exists());
    }
}

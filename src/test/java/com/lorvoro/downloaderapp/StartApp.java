/*
 * Starts MainActivity under Robolectric with native graphics, against an InstagramServer filled
 * from stubs/samples, for looking at the app rather than asserting anything. A -Dpost system
 * property downloads that link and otherwise -Dprofile downloads that name, both through
 * DownloadTest.download. The window is then drawn into a bitmap, written as target/screenshot.png,
 * and the latest toast is printed. The server is stopped in finally, whatever happens.
 */
package com.lorvoro.downloaderapp;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import instagram.InstagramServer;

/**
 * The start: MainActivity under Robolectric, with the stand-in server holding the samples in
 * stubs/samples. With -Dpost=LINK or -Dprofile=NAME it downloads that first. It writes a
 * screenshot of the window to target/screenshot.png, and prints the latest toast.
 * Run: mvn -B test -Dtest=StartApp [-Dpost=https://www.instagram.com/p/sunset/ | -Dprofile=sample.user]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        InstagramServer server = new InstagramServer();
        // Registers every file in the p and profile subfolders, keyed by file name, so links and
        // names typed in the run can find them.
        server.addAll(new File("stubs/samples"));
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            String post = System.getProperty("post");
            String profile = System.getProperty("profile");
            // When both properties are set, the post wins and the profile is ignored.
            if (post != null) {
                DownloadTest.download(activity, activity.instagramURLEditText, activity.downloadImageButton, post);
            } else if (profile != null) {
                DownloadTest.download(activity, activity.instagramProfileNameEditText, activity.downloadProfilePicButton, profile);
            }
            // One extra second of looper time lets animations and posted work finish before the
            // window is drawn.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            View window = activity.getWindow().getDecorView();
            // The bitmap matches the decor view's size, so the whole window is captured; real
            // pixels need the NATIVE graphics mode set on the class.
            Bitmap screenshot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(screenshot));
            File file = new File("target/screenshot.png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
            // No toast gives null, and then nothing is printed.
            if (ShadowToast.getTextOfLatestToast() != null) {
                System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
            }
        } finally {
            // Stopping in finally closes port 443 even when the download or screenshot throws.
            server.stop();
        }
    }
}

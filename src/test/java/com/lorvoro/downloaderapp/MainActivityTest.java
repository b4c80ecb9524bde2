/*
 * Checks MainActivity's own behaviour without any downloads: the start screen's views, fonts and
 * the storage permission request, input checks that shake a field, the Instagram link, long-press
 * clearing, and dragging the card. Robolectric's shadows supply the recorded typefaces,
 * permissions, started intents and the package manager, and the main looper is idled wherever a
 * result is posted rather than applied at once.
 */
package com.lorvoro.downloaderapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Typeface;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Robolectric's Typeface shadow keeps the asset path the typeface was created from as its
     * family name, so the fonts can be compared by path.
     */
    private static String font(Typeface typeface) {
        return shadowOf(typeface).getFontDescription().getFamilyName();
    }

    @Test
    public void startShowsTheScreenWithItsFontsAndAsksForStorage() {
        assertEquals(View.VISIBLE, activity.titleText.getVisibility());
        assertEquals(View.VISIBLE, activity.downloadImageButton.getVisibility());
        assertEquals(View.VISIBLE, activity.downloadProfilePicButton.getVisibility());
        assertEquals(View.VISIBLE, activity.openInstagramLayout.getVisibility());
        assertEquals(View.GONE, activity.viewDataLayout.getVisibility());
        assertEquals("fonts/Billabong.ttf", font(activity.titleText.getTypeface()));
        assertEquals("fonts/ProductSansRegular.ttf", font(activity.instagramURLEditText.getTypeface()));
        assertEquals("fonts/ProductSansRegular.ttf", font(activity.saveTextView.getTypeface()));
        // The storage permission must be the last one asked for, which happens during setup
        // without any tap.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void emptyFieldsShake() {
        activity.downloadImageButton.performClick();
        assertSame(activity.shakeAnim, activity.instagramURLEditText.getAnimation());
        activity.downloadProfilePicButton.performClick();
        assertSame(activity.shakeAnim, activity.instagramProfileNameEditText.getAnimation());
        // A null progress dialog shows that neither empty click started a download.
        assertNull(activity.progressDialog);
    }

    @Test
    public void linkOutsideInstagramShakesAndSaysNotValid() {
        activity.instagramURLEditText.setText("https://example.com/p/abc/");
        activity.downloadImageButton.performClick();
        assertSame(activity.shakeAnim, activity.instagramURLEditText.getAnimation());
        // The snackbar only appears in the hierarchy after the main looper runs, so it is looked
        // up after idling.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("Not a valid URL", snackbar.getText().toString());
        assertNull(activity.progressDialog);
    }

    @Test
    public void openInstagramPrefersTheApp() {
        activity.openInstagramLayout.performClick();
        Intent site = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, site.getAction());
        assertEquals("http://www.instagram.com", site.getDataString());
        // With no app installed, the site opens over http in whatever handles it, so no package is
        // set.
        assertNull(site.getPackage());

        PackageInfo app = new PackageInfo();
        app.packageName = "com.instagram.android";
        // Once the package is installed in the shadow package manager, the activity finds it and
        // pins the https link to that package.
        shadowOf(activity.getPackageManager()).installPackage(app);
        activity.openInstagramLayout.performClick();
        Intent pinned = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, pinned.getAction());
        assertEquals("https://instagram.com", pinned.getDataString());
        assertEquals("com.instagram.android", pinned.getPackage());
    }

    @Test
    public void longPressClearsAField() {
        activity.instagramURLEditText.setText("https://www.instagram.com/p/abc/");
        activity.instagramURLEditText.performLongClick();
        assertEquals("", activity.instagramURLEditText.getText().toString());
        activity.instagramProfileNameEditText.setText("someone");
        activity.instagramProfileNameEditText.performLongClick();
        assertEquals("", activity.instagramProfileNameEditText.getText().toString());
    }

    private void touch(int action, float rawY) {
        // MotionEvent.obtain takes downTime, eventTime, action, x, y and metaState; with no offset
        // applied, the raw Y equals the y given here. Idling 50 ms lets any animation started by
        // the event advance.
        activity.viewDataLayout.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 10, rawY, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
    }

    @Test
    public void cardFollowsTheFingerAndGrowsWhileHeld() {
        // The card is made visible and laid out first, so its starting Y can serve as the
        // reference for the drag.
        activity.viewDataLayout.setVisibility(View.VISIBLE);
        shadowOf(Looper.getMainLooper()).idle();
        float top = activity.viewDataLayout.getY();
        touch(MotionEvent.ACTION_DOWN, 300);
        // Pressing scales the card up to 1.05 while it is held.
        assertEquals(1.05f, activity.viewDataLayout.getScaleX(), 0.001f);
        touch(MotionEvent.ACTION_MOVE, 380);
        // Down at 300 and move to 380 means a drag of 80, so the card sits 80 below where it
        // started.
        assertEquals(top + 80, activity.viewDataLayout.getY(), 0.5f);
        touch(MotionEvent.ACTION_UP, 400);
        // Releasing at 400 leaves it 100 below the start (400 - 300), and the scale returns
        // exactly to 1.
        assertEquals(top + 100, activity.viewDataLayout.getY(), 0.5f);
        assertEquals(1f, activity.viewDataLayout.getScaleX(), 0f);
        assertEquals(1f, activity.viewDataLayout.getScaleY(), 0f);
    }
}

/*
 * Drives CoreActivity's static mail, share and URL entry points inside a started activity and
 * checks the intents they start, read back through Robolectric's shadow of that activity. Sharing
 * goes through a chooser: shares() flattens its main intent and initial intents into a map by
 * package, and install() makes a package look able to take ACTION_SEND. Files made with photo()
 * are expected to reach the app's public data folder, whose path published() rebuilds on each
 * call. The defines string given to start() switches behaviour such as facebookShare and supplies
 * the store and universal URLs.
 */
package com.zenvira.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Parcelable;
import android.text.Spanned;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/** Mail, share and open a URL through the apps on the device. */
public class MailShareTest extends AppTest {

    /** The copy in the app's public data folder (external storage differs from test to test). */
    private static File published() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.zenvira.springer/shot.png");
    }

    @Test
    public void sendMailOffersTheMailWithRecipientSubjectHtmlBodyAndAttachment() throws Exception {
        // Write permission is granted because the attachment is expected to be copied into
        // external storage at published().
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity activity = start("").get();

        // With the last argument true the body is HTML, so "<b>42</b> points" must arrive as a
        // Spanned whose text is "42 points", with the tag turned into styling.
        CoreActivity.sendMail("a@b.c", "Score", "<b>42</b> points", photo(), true);
        idle();

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[] {"a@b.c"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Score", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        CharSequence body = mail.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body instanceof Spanned);
        assertEquals("42 points", body.toString());
        // The stream points at the published copy, not at the cache file that photo() wrote.
        assertEquals(Uri.fromFile(published()), mail.getParcelableExtra(Intent.EXTRA_STREAM));
        assertTrue(published().exists());

        // An empty recipient and an empty attachment leave EXTRA_EMAIL and EXTRA_STREAM unset, and
        // false keeps the body as the raw string with its tags.
        CoreActivity.sendMail("", "Plain", "<b>42</b>", "", false);
        idle();
        mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("<b>42</b>", mail.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertNull(mail.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareMessageOffersOneIntentPerAppWithFacebooksOwnUrl() {
        // facebookShare gives Facebook its own text, and with both URLs given the universal one is
        // the one shared.
        Activity activity = start("facebookShare,appStoreUrl=http://store/x,appUniversalUrl=http://u/x").get();
        install("com.facebook.katana");
        install("com.whatsapp");

        CoreActivity.shareMessage("hi there & more", "");
        idle();

        Map<String, Intent> shares = shares(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, shares.size());
        // Facebook gets only a URL: the universal URL with the message form-encoded as its message
        // parameter, so each space becomes + and & becomes %26.
        assertEquals("http://u/x?message=hi+there+%26+more",
                shares.get("com.facebook.katana").getStringExtra(Intent.EXTRA_TEXT));
        Intent other = shares.get("com.whatsapp");
        // Every other app gets the message, a space and the universal URL, with Springer as the
        // subject.
        assertEquals("hi there & more http://u/x", other.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Springer", other.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(Intent.ACTION_SEND, other.getAction());
    }

    @Test
    public void shareRulesForPhotosPlainFacebookAndNoMatchingApp() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity activity = shadowOf(start("appStoreUrl=http://store/x").get());

        // no app takes the share: the plain intent goes to the standard chooser
        CoreActivity.shareMessage("hi", "");
        idle();
        // With no app registered there are no targeted intents, so the chooser's main intent
        // carries no package.
        Intent plain = activity.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("hi", plain.getStringExtra(Intent.EXTRA_TEXT));
        assertNull(plain.getPackage());

        // without "facebookShare" Facebook is treated like any app; the photo is copied first
        install("com.facebook.katana");
        CoreActivity.shareMessage("hi", photo());
        idle();
        Intent facebook = shares(activity.getNextStartedActivity()).get("com.facebook.katana");
        // Without a universal URL the store URL is appended instead.
        assertEquals("hi http://store/x", facebook.getStringExtra(Intent.EXTRA_TEXT));
        // An attached photo turns the share into image/png, with the published copy as its stream.
        assertEquals("image/png", facebook.getType());
        assertEquals(Uri.fromFile(published()), facebook.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void shareToFacebookOrTwitterToastsWhenAbsentAndStartsTheAppWhenPresent() throws Exception {
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowActivity activity = shadowOf(start("").get());

        CoreActivity.shareMessageToFacebook("hi", "");
        idle();
        assertEquals("Facebook app was not found.", ShadowToast.getTextOfLatestToast());
        CoreActivity.shareMessageToTwitter("hi", "");
        idle();
        assertEquals("Twitter app not found.", ShadowToast.getTextOfLatestToast());
        // When the app is absent, both calls only show a toast and neither starts an activity.
        assertNull(activity.getNextStartedActivity());

        install("com.facebook.katana");
        CoreActivity.shareMessageToFacebook("hi", "");
        idle();
        Intent started = activity.getNextStartedActivity();
        // Once the app is installed, it is targeted directly by package instead of through a
        // chooser.
        assertEquals("com.facebook.katana", started.getPackage());
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));

        install("com.twitter.android");
        CoreActivity.shareMessageToTwitter("hi", photo());
        idle();
        started = activity.getNextStartedActivity();
        assertEquals("com.twitter.android", started.getPackage());
        assertEquals("hi", started.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals(Uri.fromFile(published()), started.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void openUrlViewsTheUrlAndIgnoresAnEmptyOne() {
        ShadowActivity activity = shadowOf(start("").get());

        // An empty URL starts nothing.
        CoreActivity.openURL("");
        idle();
        assertNull(activity.getNextStartedActivity());

        CoreActivity.openURL("http://zenvira.com/springer");
        idle();
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("http://zenvira.com/springer"), view.getData());
    }

    /** Registers an app that takes ACTION_SEND (Robolectric matches on the action, not the type). */
    private static void install(String packageName) {
        // The ResolveInfo is keyed on a bare ACTION_SEND intent, so any share intent with that
        // action resolves to this package; the activity name is the package plus ".Share".
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".Share";
        Intent send = new Intent(Intent.ACTION_SEND);
        shadowOf(CoreActivity.mContext.getPackageManager()).addResolveInfoForIntent(send, info);
    }

    /** The chooser's targeted intents by package. */
    private static Map<String, Intent> shares(Intent chooser) {
        Map<String, Intent> shares = new HashMap<String, Intent>();
        // The main intent and the initial intents go into one map, where a package that appears
        // twice keeps its last intent; the chooser is expected to carry EXTRA_INITIAL_INTENTS.
        Intent main = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        shares.put(main.getPackage(), main);
        Parcelable[] initial = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        for (Parcelable p : initial) {
            shares.put(((Intent) p).getPackage(), (Intent) p);
        }
        return shares;
    }

    private static String photo() throws Exception {
        // Writes a three-byte shot.png into CoreActivity's cache path and returns its absolute
        // path, the form sendMail and the share calls take as an attachment.
        File shot = new File(CoreActivity.getCachePath(), "shot.png");
        Files.write(shot.toPath(), new byte[] {1, 2, 3});
        return shot.getAbsolutePath();
    }
}

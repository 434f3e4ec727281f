/*
 * Drives the sharing composers against apps registered in Robolectric's package manager. Each test
 * installs apps with intent filters, configures a composer, shows it, then waits for the intent it
 * starts for a result while idling the main looper, because composers work on a background thread.
 * It then feeds an activity result back and reads the composer's reported result from results.
 * GameActivity records the uri grants made through it, so the share sheet's grants to each taker
 * can be compared.
 */
package com.priterex.android.essentialkit.features.sharingservices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;

import com.priterex.android.essentialkit.common.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SharingServicesTest {

    /** The game's activity; it notes the uri grants made through it. */
    public static class GameActivity extends Activity {
        /**
         * Each entry is the receiving package and the uri, separated by a space.
         */
        final Set<String> grants = new HashSet<>();

        @Override
        public void grantUriPermission(String toPackage, Uri uri, int modeFlags) {
            super.grantUriPermission(toPackage, uri, modeFlags);
            grants.add(toPackage + " " + uri);
        }
    }

    private final GameActivity game = Robolectric.buildActivity(GameActivity.class).setup().get();
    private final List<Object> results = new ArrayList<>();

    /** An app of the device with one activity taking action for the type (or, with "scheme:", the scheme). */
    private void install(String packageName, String action, String type) throws Exception {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(game.getPackageManager()).addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // A type ending in a colon is taken as a scheme without the colon, so "smsto:" adds the
        // data scheme smsto.
        if (type.endsWith(":")) {
            filter.addDataScheme(type.substring(0, type.length() - 1));
        } else {
            filter.addDataType(type);
        }
        shadowOf(game.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Calls addAttachment by name, as the game's scripts do (010 takes a BytesWrapper, 011 a ByteBuffer). */
    private static void attach(Object composer, String text, String mimeType, String name) throws Exception {
        // Every public method named addAttachment is invoked with a ByteBuffer of the text's
        // bytes, the mime type and the name.
        for (Method method : composer.getClass().getMethods()) {
            if (method.getName().equals("addAttachment")) {
                method.invoke(composer, new ByteBuffer(text.getBytes()), mimeType, name);
            }
        }
    }

    /** The next intent started for a result, waiting for the composer's background thread. */
    private Intent started() throws Exception {
        // Up to 500 rounds of 10 ms, about five seconds, idling the main looper each round so that
        // work the background thread posted can start the activity.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            IntentForResult next = shadowOf(game).getNextStartedActivityForResult();
            if (next != null) {
                return next.intent;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("nothing started");
    }

    private Object result() throws Exception {
        // Waits the same way for a result; if none arrives, remove(0) throws and fails the test.
        for (int i = 0; i < 500 && results.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Results are taken in the order they were reported.
        return results.remove(0);
    }

    /**
     * Reads the content uri through the content resolver, as a receiving app would.
     */
    private String read(Uri uri) throws Exception {
        try (InputStream input = game.getContentResolver().openInputStream(uri)) {
            return new String(input.readAllBytes());
        }
    }

    @Test
    public void mailComposerSendsFieldsAndAttachment() throws Exception {
        install("com.mail", Intent.ACTION_SEND, "message/rfc822");
        assertTrue(MailComposer.canSendMail(game));

        MailComposer composer = new MailComposer(game);
        composer.setSubject("Score");
        // The true flag treats the body as HTML, so it arrives as a Spanned whose plain text is
        // 100.
        composer.setBody("<b>100</b>", true);
        composer.setToRecipients(new String[] {"a@x.org"});
        composer.setCcRecipients(new String[] {"c@x.org"});
        composer.setBccRecipients(new String[] {"b@x.org"});
        attach(composer, "log", "text/plain", "log.txt");
        composer.show(results::add);

        Intent intent = started();
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        assertEquals("message/rfc822", intent.getType());
        assertEquals("Score", intent.getStringExtra(Intent.EXTRA_SUBJECT));
        CharSequence body = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        assertTrue(body instanceof Spanned);
        assertEquals("100", body.toString());
        assertArrayEquals(new String[] {"a@x.org"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertArrayEquals(new String[] {"c@x.org"}, intent.getStringArrayExtra(Intent.EXTRA_CC));
        assertArrayEquals(new String[] {"b@x.org"}, intent.getStringArrayExtra(Intent.EXTRA_BCC));
        // The attachment is shared as a content uri for a file in a directory named sharing, and
        // the read-permission flag is set on the intent.
        Uri stream = intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals("content", stream.getScheme());
        assertEquals("sharing", new File(stream.getPath()).getParentFile().getName());
        assertEquals("log", read(stream));
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Enums.MailComposerResult.Sent, result());
    }

    @Test
    public void messageComposerTextsRecipients() throws Exception {
        install("com.sms", Intent.ACTION_SENDTO, "smsto:");
        assertTrue(MessageComposer.canSendText(game));
        // With only an app taking SENDTO on the smsto scheme, text can be sent but attachments and
        // a subject cannot.
        assertFalse(MessageComposer.canSendAttachments(game));
        assertFalse(MessageComposer.canSendSubject(game));

        MessageComposer composer = new MessageComposer(game);
        // The recipients are joined with semicolons into the smsto uri.
        composer.setRecipients(new String[] {"123", "456"});
        composer.setBody("gg", false);
        composer.show(results::add);

        Intent intent = started();
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("smsto", intent.getData().getScheme());
        assertTrue(intent.getData().getSchemeSpecificPart().startsWith("123;456"));
        assertEquals("gg", intent.getCharSequenceExtra("sms_body").toString());

        shadowOf(game).receiveResult(intent, Activity.RESULT_CANCELED, null);
        // A cancelled result is reported as Unknown, not Cancelled.
        assertEquals(Enums.MessageComposerResult.Unknown, result());
    }

    @Test
    public void shareSheetWaitsForDelayedFileGrantsTakersAndDeletesFiles() throws Exception {
        // Two apps take SEND_MULTIPLE for images and the mail app takes only SEND, so only the
        // first two count as takers.
        install("com.chat", Intent.ACTION_SEND_MULTIPLE, "image/*");
        install("com.notes", Intent.ACTION_SEND_MULTIPLE, "*/*");
        install("com.mail", Intent.ACTION_SEND, "message/rfc822");

        ShareSheet sheet = new ShareSheet(game);
        sheet.setText("Hi");
        sheet.setUrl("http://game.example/x");
        attach(sheet, "png1", "image/png", "one.png");
        File ready = new File(sheet.getSaveDirectory(), "ready.png");
        Files.write(ready.toPath(), "png3".getBytes());
        sheet.addAttachmentAsync(ready.getPath(), "image/png");
        File later = new File(sheet.getSaveDirectory(), "later.png");
        sheet.addAttachmentAsync(later.getPath(), "image/png");
        sheet.show(results::add);
        // The file added as later does not exist yet, so after 150 ms the sheet has still started
        // nothing; writing it lets the chooser start.
        Thread.sleep(150);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(game).peekNextStartedActivityForResult());
        Files.write(later.toPath(), "png2".getBytes());

        // The chooser wraps the real SEND_MULTIPLE intent in its EXTRA_INTENT.
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, intent.getAction());
        // Text and url are joined with a newline into one text extra.
        assertEquals("Hi\nhttp://game.example/x", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        List<Uri> streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class);
        // Three streams in the order added: the buffer, then ready.png, then later.png.
        assertEquals(3, streams.size());
        assertEquals("png3", read(streams.get(1)));
        assertEquals("png2", read(streams.get(2)));
        Set<String> grants = new HashSet<>();
        // Each taker gets each stream, 2 times 3 = 6 grants; the mail app gets none.
        for (String taker : new String[] {"com.chat", "com.notes"}) {
            for (Uri stream : streams) {
                grants.add(taker + " " + stream);
            }
        }
        assertEquals(grants, game.grants);

        shadowOf(game).receiveResult(chooser, Activity.RESULT_OK, null);
        assertEquals(Enums.ShareSheetResult.Done, result());
        // After Done, the file behind the first stream, looked up by its uri path under the cache
        // directory, and the later file are both deleted.
        assertFalse(new File(game.getCacheDir(), streams.get(0).getPath()).exists());
        assertFalse(later.exists());
    }

    @Test
    public void socialShareComposerTargetsInstalledApp() throws Exception {
        install("com.twitter.android", Intent.ACTION_SEND, "*/*");
        // Available only for the composer type whose app is installed.
        assertTrue(SocialShareComposer.isComposerAvailable(game, Enums.SocialShareComposerType.Twitter));
        assertFalse(SocialShareComposer.isComposerAvailable(game, Enums.SocialShareComposerType.Facebook));

        SocialShareComposer composer = new SocialShareComposer(game);
        composer.setComposerType(Enums.SocialShareComposerType.Twitter);
        composer.setUrl("http://game.example/x");
        attach(composer, "png", "image/png", "shot.png");
        composer.show(results::add);

        Intent intent = started();
        // The intent is addressed to the installed app's package, and its type is the attachment's
        // mime type.
        assertEquals("com.twitter.android", intent.getPackage());
        assertEquals("image/png", intent.getType());
        assertEquals("http://game.example/x", intent.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
        assertEquals("png", read(intent.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));

        shadowOf(game).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(Enums.SocialShareComposerResult.Done, result());
    }

    @Test
    public void withNoAppTheComposersAreCancelled() throws Exception {
        // Starting an intent that no installed activity resolves now fails, as on a device with no
        // suitable app.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertFalse(MailComposer.canSendMail(game));
        assertFalse(MessageComposer.canSendText(game));

        // With no app to start, each composer reports Cancelled.
        new MailComposer(game).show(results::add);
        assertEquals(Enums.MailComposerResult.Cancelled, result());
        new MessageComposer(game).show(results::add);
        assertEquals(Enums.MessageComposerResult.Cancelled, result());
        SocialShareComposer composer = new SocialShareComposer(game);
        composer.setComposerType(Enums.SocialShareComposerType.Facebook);
        composer.show(results::add);
        assertEquals(Enums.SocialShareComposerResult.Cancelled, result());
    }
}

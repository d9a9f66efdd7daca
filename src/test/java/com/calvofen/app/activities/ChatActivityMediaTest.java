/*
 * Exercises the chat screen's media paths under Robolectric, reusing ChatActivityTest's path
 * constants and helpers. Outgoing images, camera photos, documents, videos and GIFs go through the
 * attach dialog, a picker result and a preview dialog, a sequence pick drives. They must land in
 * BOB_INBOX as a download URL, which download fetches to compare bytes. Incoming media is written
 * into MY_INBOX with a URL from theyUpload and must end up in the media_vault directory. Daily
 * usage is read from, and preset in, the usage_prefs shared preferences.
 */
package com.calvofen.app.activities;

import static com.calvofen.app.TestSupport.valueAt;
import static com.calvofen.app.TestSupport.waitFor;
import static com.calvofen.app.activities.ChatActivityTest.BOB;
import static com.calvofen.app.activities.ChatActivityTest.BOB_INBOX;
import static com.calvofen.app.activities.ChatActivityTest.ME;
import static com.calvofen.app.activities.ChatActivityTest.MY_INBOX;
import static com.calvofen.app.activities.ChatActivityTest.db;
import static com.calvofen.app.activities.ChatActivityTest.onDb;
import static com.calvofen.app.activities.ChatActivityTest.theyWrite;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;
import android.view.inputmethod.InputConnection;

import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.core.view.inputmethod.InputContentInfoCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.calvofen.app.R;
import com.calvofen.app.TestSupport;
import com.calvofen.app.models.ChatMessage;
import com.calvofen.app.views.GifSupportEditText;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;

/** Images, videos, GIFs sent through the storage stand-in; received media vaulted. */
@RunWith(RobolectricTestRunner.class)
public class ChatActivityMediaTest {

    /**
     * The application context supplies the cache, files and external cache directories and the
     * usage preferences.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private ChatActivity activity;

    @Before
    public void setUp() {
        TestSupport.reset();
        TestSupport.signIn("me@x.com", "Me", "secret1");
        // The chat is opened only after sign-in, since the screen finishes at once without a
        // signed-in user.
        activity = ChatActivityTest.startChat();
    }

    @Test
    public void pickedImageIsCompressedCountedUploadedAndSent() throws Exception {
        // Option 0 of the attach dialog is the gallery image picker, here answered with a
        // 2000x1000 image.
        pick(0, Uri.fromFile(image(2000, 1000)));
        Map<?, ?> sent = waitForSent();
        assertEquals("image", sent.get("type"));
        String url = (String) sent.get("message");
        // The message body is a URL on the loopback host, which download can fetch, not the image
        // data itself.
        assertTrue(url, url.startsWith("http://127.0.0.1:"));
        // A notification trigger naming this user as sender is written alongside the message.
        assertEquals(ME, ((Map<?, ?>) ((Map<?, ?>) valueAt("notification_triggers")).values().iterator().next()).get("from"));
        byte[] uploaded = download(url);
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(uploaded, 0, uploaded.length, bounds);
        // Worked downscale: 2000x1000 keeps its 2:1 ratio with the long side at 1280, giving
        // 1280x640.
        assertEquals(1280, bounds.outWidth);
        assertEquals(640, bounds.outHeight);
        // The sender's own copy is vaulted under the message id with a .jpg suffix and must match
        // the uploaded bytes exactly.
        File vaulted = new File(context.getFilesDir(), "media_vault/" + sent.get("messageId") + ".jpg");
        waitFor("the vault copy", vaulted::isFile);
        assertArrayEquals(uploaded, Files.readAllBytes(vaulted.toPath()));
        // Usage is counted per contact key in megabytes of uploaded bytes: for example 524,288
        // bytes add 524288 / 1048576 = 0.5.
        float counted = context.getSharedPreferences("usage_prefs", Context.MODE_PRIVATE)
                .getFloat("daily_photo_mb_" + BOB, 0);
        assertEquals(uploaded.length / (1024f * 1024f), counted, 1e-6);
        // The message row is saved locally as well; onDb keeps the query off the main thread.
        waitFor("the local row", () -> onDb(() -> db().messageDao().getMessageById((String) sent.get("messageId"))) != null);
    }

    @Test
    public void pickerTakesFiveImagesAndTheDailyLimitRefuses() throws Exception {
        // Presets 14.999 MB of today's usage, so the next image crosses the 15 MB limit once its
        // size is counted.
        context.getSharedPreferences("usage_prefs", Context.MODE_PRIVATE).edit()
                .putFloat("daily_photo_mb_" + BOB, 14.999f).apply();
        Uri picked = Uri.fromFile(image(400, 300));
        // newRawUri starts the clip with one item and the loop adds five, six in all, one more
        // than the picker keeps.
        ClipData six = ClipData.newRawUri("images", picked);
        for (int i = 0; i < 5; i++) six.addItem(new ClipData.Item(picked));
        Intent result = new Intent();
        result.setClipData(six);
        activity.findViewById(R.id.ivAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        // The dialog count before the result lets the check below prove that exactly five previews
        // opened, one per kept image.
        int dialogs = ShadowDialog.getShownDialogs().size();
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, result);
        assertEquals("Only first 5 images selected", ShadowToast.getTextOfLatestToast());
        assertEquals(dialogs + 5, ShadowDialog.getShownDialogs().size());

        // Sending from the latest preview hits the limit, so nothing reaches the contact's inbox.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Daily photo limit (15MB) for this contact reached!", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(BOB_INBOX));
    }

    @Test
    public void cameraPhotoAndDocumentAreSent() throws Exception {
        activity.findViewById(R.id.ivAttach).performClick();
        // Option 2 launches the camera with an EXTRA_OUTPUT uri from the app's FileProvider.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.calvofen.app.fileprovider", output.getAuthority());
        // the camera writes its photo into the file behind the FileProvider uri
        Files.copy(image(800, 600).toPath(), new File(context.getExternalCacheDir(), output.getLastPathSegment()).toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        // The camera result carries no data intent; the screen reads the photo from the output
        // uri.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        TestSupport.idle();
        // Presses Send in the preview shown for the captured photo.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals("image", waitForSent().get("type"));

        File doc = new File(context.getCacheDir(), "notes.txt");
        Files.write(doc.toPath(), "minutes".getBytes());
        activity.findViewById(R.id.ivAttach).performClick();
        // Option 3 opens the document picker, whose result returns the text file's uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        // Two messages are now present, the camera image and the document, so the loop finds the
        // document by type rather than by map order.
        waitFor("the document message", () -> ((Map<?, ?>) valueAt(BOB_INBOX)).size() == 2);
        for (Object sent : ((Map<?, ?>) valueAt(BOB_INBOX)).values()) {
            if ("document".equals(((Map<?, ?>) sent).get("type"))) {
                assertArrayEquals("minutes".getBytes(), download((String) ((Map<?, ?>) sent).get("message")));
            }
        }
        RecyclerView mine = activity.findViewById(R.id.recyclerMessages);
        waitFor("the document row in my own chat", () -> {
            // Measure and layout run on each poll, so the recycler creates child views for rows
            // that arrived since the last check.
            mine.measure(0, 0);
            mine.layout(0, 0, 1080, 1920);
            for (int i = 0; i < mine.getChildCount(); i++) {
                // In the sender's own chat a document shows a fixed label in the message text
                // instead of its URL.
                if ("📄 Document".contentEquals(((TextView) mine.getChildAt(i).findViewById(R.id.tvMessage)).getText())) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void videoUpTo20MbIsSentAndLargerIsRefused() throws Exception {
        File big = new File(context.getCacheDir(), "big.mp4");
        try (RandomAccessFile file = new RandomAccessFile(big, "rw")) {
            // 20 * 1024 * 1024 + 1 = 20,971,521 bytes, one byte over the 20 MB video cap;
            // setLength sizes the file without writing content.
            file.setLength(20 * 1024 * 1024 + 1);
        }
        pick(1, Uri.fromFile(big));
        // The oversized video is refused before sending, so BOB_INBOX stays empty.
        assertEquals("Video is too long! Max 20MB allowed.", ShadowToast.getTextOfLatestToast());
        assertNull(valueAt(BOB_INBOX));

        File small = new File(context.getCacheDir(), "small.mp4");
        // A few bytes stay under the cap and must be uploaded unchanged.
        Files.write(small.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        pick(1, Uri.fromFile(small));
        Map<?, ?> sent = waitForSent();
        assertEquals("video", sent.get("type"));
        assertArrayEquals(Files.readAllBytes(small.toPath()), download((String) sent.get("message")));
    }

    @Test
    public void receivedImageAndVideoAreDownloadedToTheVault() throws Exception {
        byte[] photo = Files.readAllBytes(image(50, 50).toPath());
        byte[] clip = {1, 2, 3, 4, 5};
        // The other side's messages point at files uploaded through theyUpload; the ids p1 and v1
        // give the vault file names.
        theyWrite(MY_INBOX + "/p1", new ChatMessage("p1", BOB, ME, theyUpload("images/p1.jpg", photo), "image", 1000L));
        theyWrite(MY_INBOX + "/v1", new ChatMessage("v1", BOB, ME, theyUpload("videos/v1.mp4", clip), "video", 2000L));
        File vault = new File(context.getFilesDir(), "media_vault");
        // Waits until both vault files reach their full lengths, since the downloads may finish in
        // either order; contents are compared afterwards.
        waitFor("both files vaulted", () -> new File(vault, "p1.jpg").length() == photo.length
                && new File(vault, "v1.mp4").length() == clip.length);
        assertArrayEquals(photo, Files.readAllBytes(new File(vault, "p1.jpg").toPath()));
        assertArrayEquals(clip, Files.readAllBytes(new File(vault, "v1.mp4").toPath()));
    }

    @Test
    public void notificationGifIsSentButNotWhenBlocked() {
        // This button sends a fixed GIF URL at once, with no upload or preview.
        activity.findViewById(R.id.ivGifNotification).performClick();
        Map<?, ?> sent = waitForSent();
        assertEquals("gif", sent.get("type"));
        assertEquals("https://media.example/images/hi.gif", sent.get("message"));
        Map<?, ?> trigger = (Map<?, ?>) ((Map<?, ?>) valueAt("notification_triggers")).values().iterator().next();
        assertEquals(BOB, trigger.get("to"));

        // The contact now blocks this user through their own block node, which must stop the next
        // GIF.
        theyWrite("blocks/" + BOB + "/" + ME, true);
        // Idles so the screen receives the block before the second tap.
        TestSupport.idle();
        activity.findViewById(R.id.ivGifNotification).performClick();
        assertEquals("Cannot send notification to a blocked contact", ShadowToast.getTextOfLatestToast());
        // Still one message in the inbox: the refused GIF added nothing.
        assertEquals(1, ((Map<?, ?>) valueAt(BOB_INBOX)).size());
    }

    @Test
    public void keyboardGifIsSent() throws Exception {
        byte[] gif = {'G', 'I', 'F', '8', '9', 'a', 1, 0, 1, 0, 0, 0, 0, ';'};
        Uri uri = Uri.parse("content://keyboard.test/hi.gif");
        // Registers the content uri so the resolver returns the GIF bytes when the screen opens
        // it.
        shadowOf(context.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(gif));
        GifSupportEditText input = activity.findViewById(R.id.etMessage);
        EditorInfo info = new EditorInfo();
        // The EditText's input connection is the channel a keyboard uses to commit rich content.
        InputConnection connection = input.onCreateInputConnection(info);
        InputContentInfoCompat content = new InputContentInfoCompat(uri,
                new ClipDescription("gif", new String[]{"image/gif"}), null);
        // commitContent reports whether the editor accepted the content for its declared image/gif
        // type.
        assertTrue(InputConnectionCompat.commitContent(connection, info, content, 0, null));
        Map<?, ?> sent = waitForSent();
        assertEquals("gif", sent.get("type"));
        // The uploaded bytes must equal the committed GIF exactly.
        assertArrayEquals(gif, download((String) sent.get("message")));
    }

    /** Attach, choose the option, answer the picker with the uri, then "Send" in the preview. */
    private void pick(int option, Uri picked) {
        activity.findViewById(R.id.ivAttach).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(option);
        // The picker was started for a result; answering it with RESULT_OK and the uri as data is
        // what the screen reads.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Idles so the preview dialog is shown before its Send button is pressed.
        TestSupport.idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idles again so the screen processes the send before the caller checks the inbox.
        TestSupport.idle();
    }

    private static Map<?, ?> waitForSent() {
        // Returns the first message in BOB_INBOX; callers use it while a single message is
        // expected there.
        waitFor("a message in Bob's inbox", () -> valueAt(BOB_INBOX) != null);
        return (Map<?, ?>) ((Map<?, ?>) valueAt(BOB_INBOX)).values().iterator().next();
    }

    private File image(int width, int height) throws Exception {
        // Each call creates a temp file with a unique name, so several images in one test do not
        // overwrite each other.
        File file = File.createTempFile("picked", ".png", context.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank ARGB_8888 bitmap encoded as PNG; the tests depend only on its dimensions.
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The other phone's upload through the storage stand-in; gives the download URL. */
    private String theyUpload(String path, byte[] bytes) throws Exception {
        File file = File.createTempFile("theirs", ".bin", context.getCacheDir());
        Files.write(file.toPath(), bytes);
        StorageReference ref = FirebaseStorage.getInstance().getReference().child(path);
        UploadTask upload = ref.putFile(Uri.fromFile(file));
        // Waits for the upload to finish before asking for its download URL.
        waitFor("their upload", upload::isComplete);
        return ref.getDownloadUrl().getResult().toString();
    }

    private static byte[] download(String url) throws Exception {
        // Opens the URL as a stream and returns the whole body.
        try (InputStream in = new URL(url).openStream()) {
            return in.readAllBytes();
        }
    }
}

/*
 * Runs VideoStickerMaker end to end in Robolectric on the two-account fixture. A generated
 * three-frame GIF, or a video faked through the metadata retriever shadow, is shared into
 * LaunchActivity. The tests check the action dialog, the preview data and the cached files, then
 * carry out each action and read its result back from the server through account 0's RestBridge.
 * share() keeps the activity it builds, so later steps work on the activity from the latest share.
 */
package org.telegram;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.*;

import android.app.AlertDialog;
import android.graphics.*;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.*;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import org.json.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;
import org.telegram.messenger.*;
import org.telegram.tgnet.*;
import org.telegram.ui.*;
import org.telegram.ui.Components.Paint.Views.*;

@RunWith(RobolectricTestRunner.class)
public class VideoStickerMakerTest extends TwoUsersTest {

    private LaunchActivity activity;

    @Test
    public void animatedSourceIsAVideoOrAGif() {
        MediaController.PhotoEntry entry = new MediaController.PhotoEntry();
        entry.path = "/sdcard/clip.mp4";
        entry.isVideo = true;
        // Going by these asserts, isVideo or a .gif suffix in any case marks a source as animated,
        // and null does not.
        assertTrue(VideoStickerMaker.isAnimatedSource(entry));
        entry.isVideo = false;
        assertFalse(VideoStickerMaker.isAnimatedSource(entry));
        entry.path = "/sdcard/FUNNY.GIF";
        assertTrue(VideoStickerMaker.isAnimatedSource(entry));
        assertFalse(VideoStickerMaker.isAnimatedSource(null));
    }

    // A 1x1 GIF of three frames, 10, 20 and 30 hundredths of a second long.
    private static String gif() throws Exception {
        File file = File.createTempFile("clip", ".gif");
        // %02x writes each frame's delay as one hex byte, e.g. 10 becomes 0a.
        String frame = "21f90400%02x0000002c0000000001000100000202440100";
        Files.write(file.toPath(), java.util.HexFormat.of().parseHex("47494638396101000100800000000000787878"
                + String.format(frame + frame + frame, 10, 20, 30) + "3b"));
        return file.getPath();
    }

    // Shares the file with the app as a user would, and returns the actions it shows.
    private AlertDialog share(String path, long dialogId) throws Exception {
        // The previous dialog is kept so the wait can tell a new one apart; a toast also ends the
        // wait, which covers files that fail.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        activity = Robolectric.buildActivity(LaunchActivity.class, TwoUsersTest.shareIntent(path, dialogId)).setup().get();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != before || ShadowToast.getLatestToast() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, String label) {
        // Clicks the item with this label; an absent label gives index -1.
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(label));
    }

    private JSONArray mine(String path) throws Exception {
        return (JSONArray) RestBridge.getInstance(0).request("GET", path, null);
    }

    @Test
    public void gifAndVideoBecomePreviewsAndActionsAndBadFilesFail() throws Exception {
        // A GIF shared into a dialog (bobId) lists Send first.
        assertArrayEquals(new String[]{"Send", "Add to favourites", "Add to sticker set", "New sticker pack"}, shadowOf(share(gif(), bobId)).getItems());
        // The frame delays add to 10 + 20 + 30 = 60 hundredths of a second, which is 600 ms.
        assertEquals(600, ContentPreviewViewer.getInstance().videoEditedInfo.originalDuration);
        // The share leaves two .webp files in the cache directory, 256 and 512 pixels wide once
        // sorted.
        assertArrayEquals(new int[]{256, 512}, Arrays.stream(FileLoader.getDirectory(FileLoader.MEDIA_DIR_CACHE).listFiles((dir, name) -> name.endsWith(".webp")))
                .mapToInt(f -> BitmapFactory.decodeFile(f.getPath()).getWidth()).sorted().toArray());

        String video = "/sdcard/clip.mp4";
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION};
        for (int i = 0; i < 3; i++) {
            // Fakes a 1920x1080 clip rotated 90 degrees for this path.
            ShadowMediaMetadataRetriever.addMetadata(video, keys[i], new String[]{"1920", "1080", "90"}[i]);
        }
        ShadowMediaMetadataRetriever.addFrame(video, 0, Bitmap.createBitmap(1920, 1080, Bitmap.Config.ARGB_8888));
        // With dialogId 0 there is no chat to send to, and Send is not offered.
        assertFalse(Arrays.asList(shadowOf(share(video, 0)).getItems()).contains("Send"));
        VideoEditedInfo.MediaEntity entity = ContentPreviewViewer.getInstance().videoEditedInfo.mediaEntities.get(0);
        // The width is 1920/1080 ≈ 1.778 against a height of 1, and the 90-degree rotation becomes
        // -π/2 radians.
        assertArrayEquals(new float[]{1920 / 1080f, 1, (float) -Math.PI / 2}, new float[]{entity.width, entity.height, entity.rotation}, 0.001f);

        // A path with no file ends in an error toast instead of an action dialog.
        share("/sdcard/missing.gif", 0);
        assertEquals("Could not make a sticker from this file", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void actionsUploadThroughTheHost() throws Exception {
        String gif = gif();
        click(share(gif, bobId), "Send");
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        // The StickerMakerView is the last child added to the window's decor view.
        StickerMakerView host = (StickerMakerView) decor.getChildAt(decor.getChildCount() - 1);
        assertEquals(View.VISIBLE, host.getVisibility());
        // Send has finished once the private chat's lastMessage on the server has the type
        // sticker.
        await(() -> "sticker".equals(((JSONObject) RestBridge.getInstance(0).request("GET", "/conversations/" + chat, null)).getJSONObject("lastMessage").optString("type")));
        await(() -> host.getChildCount() == 0);
        // After its children are gone, 3 s of looper time lets the view reach GONE, and from then
        // on it does not take touches.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(View.GONE, host.getVisibility());
        assertFalse(host.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // The settle marker makes sure every update caused by the send has been applied before the
        // test expects exactly one new message.
        emitAndSettle("stop_typing", json("conversationId", chat));
        assertEquals(1, count(TLRPC.TL_updateNewMessage.class));

        click(share(gif, 0), "Add to favourites");
        await(() -> mine("/favorites").length() == 1);
        // One set is created first, so Add to sticker set has a single set to list.
        RestBridge.getInstance(0).request("POST", "/sticker-sets", json("title", "Mine"));
        click(share(gif, 0), "Add to sticker set");
        await(() -> shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length == 1);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        await(() -> mine("/sticker-sets").getJSONObject(0).getJSONArray("stickers").length() == 1);
        click(share(gif, 0), "New sticker pack");
        AlertDialog title = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(title).getView()).setText("Pack");
        title.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Done when the title dialog has closed and a second set exists on the server.
        await(() -> !title.isShowing() && mine("/sticker-sets").length() == 2);

        TLRPC.InputDocument[] intro = new TLRPC.InputDocument[1];
        // Calling create directly, with a callback, offers Set as intro sticker; the wait ends
        // when the callback's document has a non-zero id.
        VideoStickerMaker.create(activity, 0, gif, (path, document) -> intro[0] = document);
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != title);
        click(ShadowAlertDialog.getLatestAlertDialog(), "Set as intro sticker");
        await(() -> intro[0] != null && intro[0].id != 0);
    }
}

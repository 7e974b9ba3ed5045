/*
 * Drives the live colour-progress notification and the floating overlay through the plugin bridge,
 * as page code would, and checks what Android shows. Each test starts a WebLayer and sends "start"
 * with the three-colour options from colours(). It then acts through notification action intents,
 * broadcasts or overlay buttons, and reads the results back as bridge events, plugin data and the
 * posted notification. shown(), actionTitles() and action() all read the one notification under
 * ProjectionNotificationBuilder.NOTIFICATION_ID, so they see only what was posted last.
 */
package com.zalvitro.cn.projection;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;

import com.zalvitro.cn.LocalHttps;
import com.zalvitro.cn.WebLayer;
import com.zalvitro.cn.projector.ProjectorReceiverStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ProjectionLiveActivityTest {
    private static final String PLUGIN = "ProjectionLiveActivity";

    /**
     * Builds the options for a pattern of three colours at index 0. extra is read as key/value
     * pairs, and put replaces a base key, so colours("currentIndex", 1) moves the selection to B2.
     * An odd count of extras throws ArrayIndexOutOfBoundsException, and a non-String key throws
     * ClassCastException.
     */
    private static JSONObject colours(Object... extra) throws Exception {
        JSONObject options = json("sourceKey", "pattern-1", "currentIndex", 0,
            "colorCodes", new JSONArray().put("A1").put("B2").put("C3"),
            "colorHexes", new JSONArray().put("#FF0000").put("00FF00").put("#0000FF"),
            "colorCounts", new JSONArray().put(25).put(10).put(5), "completionContext", "ctx-1");
        for (int i = 0; i < extra.length; i += 2) options.put((String) extra[i], extra[i + 1]);
        return options;
    }

    /**
     * Gives null once nothing is posted under that id, which the end of the first test relies on.
     */
    private static Notification shown() {
        Application app = RuntimeEnvironment.getApplication();
        return shadowOf(app.getSystemService(NotificationManager.class))
            .getNotification(ProjectionNotificationBuilder.NOTIFICATION_ID);
    }

    /**
     * Each title is followed by '|', so every comparison also checks the order of the buttons, for
     * example "上一个|完成|下一个|".
     */
    private static String actionTitles() {
        StringBuilder out = new StringBuilder();
        for (Notification.Action action : shown().actions) out.append(action.title).append('|');
        return out.toString();
    }

    /**
     * Fails with the titles that are present, so a missing button shows what the notification held
     * instead.
     */
    private static Notification.Action action(String title) {
        for (Notification.Action action : shown().actions) if (action.title.toString().equals(title)) return action;
        throw new AssertionError("no action " + title + " in " + actionTitles());
    }

    @Test
    public void notificationButtonsMoveTheColourAndTellTheProjector() throws Exception {
        // The projector's receiver runs in this process; its heartbeat goes to the loopback stand-in.
        LocalHttps https = new LocalHttps();
        WebLayer web = WebLayer.start();
        web.data("ProjectorReceiver", "start", new JSONObject());
        web.runServices();
        String phoneControls = web.listen("ProjectorReceiver", "phoneControl");
        String selections = web.listen(PLUGIN, "selectionChanged");
        // With this setting at 2, the notification carries a "miui.focus.param" extra naming the
        // complete action; setting it back to null below removes the extra on the next update.
        Settings.System.putInt(web.activity().getContentResolver(), "notification_focus_protocol", 2);

        // The receiver address points the plugin at the projector receiver started above, so
        // colour changes also go out as phoneControl messages.
        web.data(PLUGIN, "start", colours("receiverIp", "127.0.0.1", "receiverPort", ProjectorReceiverStore.PORT));
        // The title is the current code and its count (A1, 25). The 33% matches position 1 of 3
        // colours, not the bead counts, where 25 of 40 would be 62%.
        assertEquals("A1·25颗", shown().extras.getString(Notification.EXTRA_TITLE));
        assertEquals("第 1/3 色 · 33%", shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("完成|下一个|", actionTitles());
        assertTrue(shown().extras.getString("miui.focus.param").contains("miui.focus.action_complete"));

        // Fires the action's PendingIntent directly; the selection moves to B2, and both the page
        // (selectionChanged) and the projector (set_highlight) receive it.
        action("下一个").actionIntent.send();
        assertEquals("B2", web.awaitEvents(selections, 1).get(0).getString("colorCode"));
        assertEquals("上一个|完成|下一个|", actionTitles());
        JSONObject highlight = web.awaitEvents(phoneControls, 1).get(0);
        assertEquals("set_highlight", highlight.getString("type"));
        assertEquals("B2", highlight.getString("colorCode"));

        // A tap from an overlay that showed an older state is refused; the taps apply in order.
        web.activity().sendBroadcast(new Intent(web.activity(), ProjectionColorActionReceiver.class)
            .setAction(ProjectionColorActionReceiver.ACTION_CHANGE_COLOR)
            .putExtra(ProjectionColorActionReceiver.EXTRA_DIRECTION, "next").putExtra("overlayStateToken", "old"));
        // Had the stale "next" broadcast been applied, the second selection event would be C3; A1
        // shows it was refused and only this tap counted.
        action("上一个").actionIntent.send();
        assertEquals("A1", web.awaitEvents(selections, 2).get(1).getString("colorCode"));

        Settings.System.putString(web.activity().getContentResolver(), "notification_focus_protocol", null);
        web.data(PLUGIN, "update", colours("currentIndex", 1));
        assertNull(shown().extras.getString("miui.focus.param"));
        // An identical re-save without a completion context keeps the token, so an earlier proposal still commits.
        JSONObject plain = colours("currentIndex", 1);
        plain.remove("completionContext");
        web.data(PLUGIN, "update", plain);
        // Captures the source key, revision, token and index that commitSelection must be given
        // back.
        ProjectionActivityState.ProposedChange before = ProjectionActivityState.proposedChange(web.activity(), 1);
        web.data(PLUGIN, "update", plain);
        assertTrue(ProjectionActivityState.commitSelection(web.activity(), before.sourceKey, before.revision,
            before.stateToken, before.currentIndex));

        // Ending cancels the notification, so shown() then gives null.
        web.data(PLUGIN, "end", new JSONObject());
        assertNull(shown());
        web.data("ProjectorReceiver", "stop", new JSONObject());
        web.runServices();
        https.close();
    }

    @Test
    public void completionIsAskedAcknowledgedOrFailsAfterThirtySeconds() throws Exception {
        WebLayer web = WebLayer.start();
        String requests = web.listen(PLUGIN, "completionRequested");
        web.data(PLUGIN, "start", colours());

        // Tapping "完成" emits completionRequested with an actionId, and the button reads "保存中…"
        // until that id is acknowledged.
        action("完成").actionIntent.send();
        JSONObject request = web.awaitEvents(requests, 1).get(0);
        assertEquals("A1", request.getString("colorCode"));
        assertEquals("保存中…|下一个|", actionTitles());
        // A successful acknowledgement removes "完成" for A1, leaving only "下一个" at index 0.
        web.data(PLUGIN, "acknowledgeCompletion", json("actionId", request.getString("actionId"), "success", true));
        assertEquals("下一个|", actionTitles());

        // Index 1 with A1 listed as completed brings the completion button back for B2.
        web.data(PLUGIN, "update", colours("currentIndex", 1, "completedColorCodes", new JSONArray().put("A1")));
        action("完成").actionIntent.send();
        web.awaitEvents(requests, 2);
        // The second request is never acknowledged, so after 31 s on the main looper its 30-second
        // limit has passed and the button becomes "重试完成".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        assertEquals("上一个|重试完成|下一个|", actionTitles());

        // With done 1 of total 3, the text ends in "已完成 1/3 色"; done 4 over total 3 is refused as
        // invalid_progress.
        web.data(PLUGIN, "updateProgress", json("sourceKey", "pattern-1", "completionContext", "ctx-1",
            "progress", json("done", 1, "total", 3)));
        assertTrue(shown().extras.getCharSequence(Notification.EXTRA_TEXT).toString().endsWith("已完成 1/3 色"));
        assertEquals("invalid_progress", web.error(PLUGIN, "updateProgress", json("sourceKey", "pattern-1",
            "completionContext", "ctx-1", "progress", json("done", 4, "total", 3))));
    }

    @Test
    public void overlayShowsWithPermissionAndItsButtonsWork() throws Exception {
        WebLayer web = WebLayer.start();
        String overlay = web.listen(PLUGIN, "overlayStateChanged");
        String requests = web.listen(PLUGIN, "completionRequested");
        web.data(PLUGIN, "start", colours());

        // Without overlay permission, the call answers permissionRequired and opens the system
        // overlay-permission screen instead of showing.
        ShadowSettings.setCanDrawOverlays(false);
        JSONObject refused = web.data(PLUGIN, "showOverlay", new JSONObject());
        assertTrue(refused.getBoolean("permissionRequired"));
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
            shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());

        ShadowSettings.setCanDrawOverlays(true);
        // send() does not wait for the answer: the overlay service must first be run by
        // runServices() until isShowing() is true, and only then is the answer read.
        String show = web.send(PLUGIN, "showOverlay", json("sourceKey", "pattern-1", "completionContext", "ctx-1"));
        web.await(() -> {
            web.runServices();
            return ProjectionOverlayService.isShowing();
        });
        assertTrue(WebLayer.data(web.answer(show)).getBoolean("showing"));
        assertTrue(web.awaitEvents(overlay, 1).get(0).getBoolean("showing"));

        // The overlay is added through WindowManager, so the panel is found among the views
        // Robolectric's window manager holds.
        ViewGroup panel = (ViewGroup) ((ShadowWindowManagerImpl) Shadow.extract(RuntimeEnvironment.getApplication()
            .getSystemService(WindowManager.class))).getViews().stream()
            .filter(view -> view instanceof ProjectionOverlayView).findFirst().get();
        button(panel, "下一个").performClick();
        // The click changes the selection asynchronously; polling getCurrentSelection waits for B2
        // before "完成" is tapped.
        web.await(() -> "B2".equals(web.data(PLUGIN, "getCurrentSelection", new JSONObject()).optString("colorCode")));
        web.idle();
        button(panel, "完成").performClick();
        assertEquals("B2", web.awaitEvents(requests, 1).get(0).getString("colorCode"));
        View title = findByDescription(panel, "拖动悬浮窗");
        int x = ((WindowManager.LayoutParams) panel.getLayoutParams()).x;
        // Down, move and up at x 100, 300 and 300 (y fixed at 100) make a 200-pixel drag to the
        // right, which must raise the window's x.
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 0}, {MotionEvent.ACTION_MOVE, 200}, {MotionEvent.ACTION_UP, 200}}) {
            title.dispatchTouchEvent(MotionEvent.obtain(0, 0, step[0], 100 + step[1], 100, 0));
        }
        assertTrue(((WindowManager.LayoutParams) panel.getLayoutParams()).x > x);
        button(panel, "收起").performClick();
        // Collapsed: the capsule row shows and the expanded controls are gone.
        assertEquals(View.VISIBLE, panel.getChildAt(0).getVisibility());
        assertEquals(View.GONE, panel.getChildAt(1).getVisibility());
        // "×" closes the overlay; both getOverlayState and the last overlayStateChanged event then
        // report showing false.
        button(panel, "×").performClick();
        web.idle();
        assertFalse(web.data(PLUGIN, "getOverlayState", new JSONObject()).getBoolean("showing"));
        assertFalse(web.events(overlay).get(web.events(overlay).size() - 1).getBoolean("showing"));

        web.send(PLUGIN, "showOverlay", new JSONObject());
        web.await(() -> {
            web.runServices();
            return ProjectionOverlayService.isShowing();
        });
        assertFalse(web.data(PLUGIN, "hideOverlay", new JSONObject()).getBoolean("showing"));
    }

    /**
     * Throws IndexOutOfBoundsException when no view has that content description.
     */
    private static View findByDescription(ViewGroup root, String description) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        root.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.get(0);
    }

    /**
     * Depth-first search for the first Button whose text starts with prefix. It gives null when
     * none matches, so a missing button fails as a NullPointerException at performClick.
     */
    private static Button button(ViewGroup root, String prefix) {
        for (int i = 0; i < root.getChildCount(); i++) {
            View child = root.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().startsWith(prefix)) return (Button) child;
            if (child instanceof ViewGroup) {
                Button found = button((ViewGroup) child, prefix);
                if (found != null) return found;
            }
        }
        return null;
    }
}

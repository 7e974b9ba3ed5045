/*
 * Runs the projector receiver through its bridge plugin, with a simulated phone on its WebSocket
 * path, and checks what reaches the page, the phone and the status. startReceiverWithPhone()
 * answers the heartbeat on LocalHttps, starts the receiver, waits for "running", then connects
 * Phone and waits for "clientConnected". Each test calls it first, and the @After hook closes the
 * phone, stops the receiver and closes LocalHttps. Counters from getStatus are compared as
 * differences from a snapshot taken at the start of the test.
 */
package com.zalvitro.cn.projector;

import static com.zalvitro.cn.WebLayer.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.zalvitro.cn.LocalHttps;
import com.zalvitro.cn.Phone;
import com.zalvitro.cn.WebLayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ProjectorReceiverTest {
    private static final String PLUGIN = "ProjectorReceiver";
    /**
     * Six bytes whose only checked property is that their length comes back as the frame image
     * size.
     */
    private static final byte[] JPEG = {(byte) 0xff, (byte) 0xd8, (byte) 0xff, (byte) 0xe0, 0, 16};
    private WebLayer web;
    private Phone phone;
    private LocalHttps https;

    private JSONObject status() {
        return web.data(PLUGIN, "getStatus", new JSONObject());
    }

    private void startReceiverWithPhone() throws Exception {
        https = new LocalHttps();
        // Answered before the receiver starts, so its first heartbeat already gets a reply.
        https.answer("/api/projector/receivers/heartbeat", "{}");
        web = WebLayer.start();
        web.data(PLUGIN, "start", new JSONObject());
        web.runServices();
        // Start is asynchronous; polling the status keeps the phone from connecting before the
        // server listens.
        web.await(() -> status().optBoolean("running"));
        phone = Phone.connect(ProjectorReceiverStore.PORT, ProjectorReceiverStore.PATH);
        web.await(() -> status().optBoolean("clientConnected"));
    }

    @After
    public void stopReceiver() throws Exception {
        if (phone != null) phone.closeBlocking();
        if (web != null) {
            web.data(PLUGIN, "stop", new JSONObject());
            web.runServices();
            assertFalse(status().optBoolean("running"));
            // The stopped receiver keeps no projection or calibration from its last session.
            assertEquals("pair", status().getString("phase"));
        }
        if (https != null) https.close();
    }

    @Test
    public void phoneFramesReachThePageAndAreCounted() throws Exception {
        startReceiverWithPhone();
        String frames = web.listen(PLUGIN, "frame");
        String images = web.listen(PLUGIN, "frameImage");
        // The counts are process-wide, so this test reads what it adds to them.
        JSONObject started = status();
        int raw = started.getInt("rawMessageCount");
        assertEquals(started.getString("localIp"), started.getJSONObject("pairPayload").getString("ip"));
        assertEquals(17877, started.getJSONObject("pairPayload").getInt("port"));
        // The heartbeat body carries the receiver's port, which must be the same 17877 as in the
        // pair payload.
        web.await(() -> https.requests.stream().anyMatch(r ->
            r.startsWith("POST /api/projector/receivers/heartbeat") && r.contains("\"port\":17877")));
        // A connection on any path other than ProjectorReceiverStore.PATH is not kept open.
        Phone stranger = Phone.connect(ProjectorReceiverStore.PORT, "/other");
        assertFalse(stranger.isOpen());

        phone.send(json("type", "frame", "highlightSeq", 50, "highlightWriterId", "phone-a",
            "colorCodes", new JSONArray().put("A1").put("B2")).toString());
        phone.send(json("type", "frame_image", "data", Base64.encodeToString(JPEG, Base64.NO_WRAP)).toString());
        // From the same writer, seq 49 after 50 is dropped as older. So only one frame event
        // arrives, although all four messages count as raw.
        phone.send(json("type", "frame", "highlightSeq", 49, "highlightWriterId", "phone-a").toString());
        // Text that is not JSON still counts as raw and adds one to decodeFailCount.
        phone.send("{not json");
        // Waits until all four messages are counted, so the events read next are complete.
        web.await(() -> status().optInt("rawMessageCount") == raw + 4);

        List<JSONObject> frame = web.awaitEvents(frames, 1);
        assertEquals(1, frame.size());
        assertEquals(50, frame.get(0).getInt("highlightSeq"));
        JSONObject image = web.awaitEvents(images, 1).get(0);
        assertEquals("image/jpeg", image.getString("mimeType"));
        assertEquals(JPEG.length, image.getInt("size"));
        JSONObject counted = status();
        assertEquals(started.getInt("frameCount") + 1, counted.getInt("frameCount"));
        assertEquals(started.getInt("frameImageCount") + 1, counted.getInt("frameImageCount"));
        assertEquals(started.getInt("decodeFailCount") + 1, counted.getInt("decodeFailCount"));
        assertEquals("projecting", counted.getString("phase"));
    }

    @Test
    public void projectorControlsChangeTheStatusAndReachThePhone() throws Exception {
        startReceiverWithPhone();
        int frames = status().getInt("frameCount");
        int raw = status().getInt("rawMessageCount");
        phone.send(json("type", "frame", "highlightSeq", 300, "colorCodes", new JSONArray().put("A1")).toString());
        web.await(() -> status().optInt("frameCount") == frames + 1);

        // Board 52 switches the phase and sends calibration_mode to the phone; a second call with
        // 53 keeps the phase "calibrating".
        assertEquals("calibrating", web.data(PLUGIN, "setCalibrationMode",
            json("active", true, "boardSize", 52, "gridCols", 2, "gridRows", 2)).getString("phase"));
        assertEquals(52, phone.next("calibration_mode").getInt("boardSize"));
        assertEquals("calibrating", web.data(PLUGIN, "setCalibrationMode",
            json("active", true, "boardSize", 53)).getString("phase"));
        assertEquals("projecting", web.data(PLUGIN, "setCalibrationMode", json("active", false)).getString("phase"));

        JSONObject calibrated = web.data(PLUGIN, "setCalibrationState", json("profileKey", "52x52",
            "cellFillScale", 0.8, "pointX", 1.5, "pointY", 2.5, "activeCorner", 2, "revision", 1, "calibrated", true));
        assertEquals("52x52", calibrated.getString("calibrationProfileKey"));
        assertEquals(2, phone.next("calibration_state").getInt("calibrationActiveCorner"));
        // The same profile with cellFillScale 1.2 instead of 0.8 is refused with the receiver's
        // error text.
        assertEquals("无效的投影校准状态", web.error(PLUGIN, "setCalibrationState", json("profileKey", "52x52",
            "cellFillScale", 1.2, "pointX", 1, "pointY", 1, "activeCorner", 0, "revision", 2)));

        web.data(PLUGIN, "setPaletteScale", json("scale", 1.5));
        assertEquals(1.5, phone.next("palette_scale").getDouble("scale"), 0);
        // 2.1 is refused, while 1.5 above was accepted and sent to the phone as palette_scale.
        assertEquals("无效的图例缩放比例", web.error(PLUGIN, "setPaletteScale", json("scale", 2.1)));

        assertTrue(web.data(PLUGIN, "setControlMenuMode", json("open", true)).getString("lastEvent")
            .equals("control-menu-open"));

        // " a1 " is trimmed and upper-cased to A1. The sequence comes out as 301, one past the
        // phone's last frame at 300 rather than 201 from the given 200, and the writer id is
        // "0-receiver".
        web.data(PLUGIN, "sendRemoteHighlightStep", json("direction", "next", "colorCode", " a1 ", "highlightSeq", 200));
        JSONObject step = phone.next("highlight_step");
        assertEquals("A1", step.getString("colorCode"));
        assertEquals(301, step.getLong("highlightSeq"));
        assertEquals("0-receiver", step.getString("highlightWriterId"));
        // The phone's frame at its older version is now stale.
        phone.send(json("type", "frame", "highlightSeq", 300, "colorCodes", new JSONArray().put("A1")).toString());
        // Once the resent frame is counted as raw, frameCount has not moved, so 300 was stale
        // against 301.
        web.await(() -> status().optInt("rawMessageCount") == raw + 2);
        assertEquals(frames + 1, status().getInt("frameCount"));
        // A code absent from the projected pattern (Z9) and the direction "up" are each refused
        // with their own message.
        assertEquals("目标色号不在当前投影图纸中", web.error(PLUGIN, "sendRemoteHighlightStep",
            json("direction", "next", "colorCode", "Z9")));
        assertEquals("无效的色号切换方向", web.error(PLUGIN, "sendRemoteHighlightStep",
            json("direction", "up", "colorCode", "A1")));

        // The answer already reports clientConnected false, and the phone sees the close with the
        // given reason.
        assertFalse(web.data(PLUGIN, "closeActiveClient", json("reason", "operator")).getBoolean("clientConnected"));
        web.await(() -> "operator".equals(phone.closeReason));
    }
}

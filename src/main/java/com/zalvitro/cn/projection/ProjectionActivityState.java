/*
 * Stores one projection session as a single JSON string in private SharedPreferences and offers
 * guarded reads and writes over it. save replaces the session, and proposedChange computes a move
 * by an offset. commitSelection applies that move only if the caller's sourceKey, revision and
 * stateToken still fit, and each commit bumps the revision and issues a new token. Completion is a
 * second track: requestCompletion records a pending action, pendingCompletion exposes it for 30
 * seconds, and acknowledgeCompletion resolves it. Every static entry point is synchronized on the
 * class, so each load-modify-persist runs under one lock that callers can also take.
 */
package com.zalvitro.cn.projection;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProjectionActivityState {
    private static final String PREFS_NAME = "projection_live_activity";
    private static final String KEY_STATE = "state";

    private ProjectionActivityState() {
    }

    public static synchronized void save(
            Context context,
            String sourceKey,
            List<String> colorCodes,
            List<String> colorHexes,
            List<Integer> colorCounts,
            int currentIndex,
            String receiverIp,
            Integer receiverPort,
            JSONObject progress,
            String completionContext,
            List<String> completedColorCodes
    ) {
        // Invalid input is dropped silently. A session needs a key, at least one color and a
        // current index inside the list, so index 3 with three codes returns without saving.
        if (sourceKey == null || sourceKey.isEmpty() || colorCodes == null
                || colorCodes.isEmpty() || currentIndex < 0
                || currentIndex >= colorCodes.size()) {
            return;
        }
        // The receiver is kept only when both parts are usable, so a port of 0 or 70000 stores
        // null for both ip and port.
        boolean hasReceiver = receiverIp != null && !receiverIp.isEmpty()
                && receiverPort != null
                && receiverPort >= 1 && receiverPort <= 65535;
        // The previous state is read before it is overwritten, so its token, revision and
        // completion fields can be carried over below.
        JSONObject previous = load(context);
        JSONObject state = new JSONObject();
        try {
            state.put("sourceKey", sourceKey);
            // Defaults for a new session are a fresh token and revision 0, and both are replaced
            // below when the session is unchanged.
            state.put("stateToken", UUID.randomUUID().toString());
            state.put("colorCodes", new JSONArray(colorCodes));
            // Parallel lists must match colorCodes in length. Any mismatch stores null, which the
            // readers treat as absent.
            state.put("colorHexes", colorHexes == null
                    || colorHexes.size() != colorCodes.size()
                    ? JSONObject.NULL : new JSONArray(colorHexes));
            state.put("colorCounts", colorCounts == null
                    || colorCounts.size() != colorCodes.size()
                    ? JSONObject.NULL : new JSONArray(colorCounts));
            state.put("currentIndex", currentIndex);
            state.put("revision", 0);
            state.put("receiverIp", hasReceiver ? receiverIp : JSONObject.NULL);
            state.put("receiverPort", hasReceiver ? receiverPort : JSONObject.NULL);
            // Progress that ProjectionProgress.parse rejects is stored as null rather than kept.
            state.put("progress", ProjectionProgress.parse(progress) == null
                    ? JSONObject.NULL : progress);
            state.put("completionContext", completionContext);
            state.put("completedColorCodes", new JSONArray(completedColorCodes));
            // An unchanged completionContext carries over the in-flight completion and the failure
            // flag.
            if (previous != null && completionContext != null
                    && completionContext.equals(previous.optString("completionContext"))) {
                state.put("pendingCompletion", previous.optJSONObject("pendingCompletion"));
                state.put("completionFailed", previous.optBoolean("completionFailed", false));
            }
            // When the session identity is unchanged, the previous token and revision are kept, so
            // a proposal taken before this save can still commit. Identity here means context,
            // source key, codes, hexes, current index and receiver, compared as JSON text. Counts,
            // progress and completed codes are not compared, so changing only those does not
            // invalidate proposals. Any other difference keeps the fresh token and revision 0.
            if (previous != null
                    && Objects.equals(completionContext, previous.optString("completionContext", null))
                    && sourceKey.equals(previous.optString("sourceKey"))
                    && state.optJSONArray("colorCodes").toString().equals(
                    String.valueOf(previous.optJSONArray("colorCodes")))
                    && String.valueOf(state.opt("colorHexes")).equals(
                    String.valueOf(previous.opt("colorHexes")))
                    && currentIndex == previous.optInt("currentIndex", -1)
                    && String.valueOf(state.opt("receiverIp")).equals(
                    String.valueOf(previous.opt("receiverIp")))
                    && String.valueOf(state.opt("receiverPort")).equals(
                    String.valueOf(previous.opt("receiverPort")))) {
                state.put("stateToken", previous.getString("stateToken"));
                state.put("revision", previous.getInt("revision"));
            }
        } catch (JSONException ignored) {
            return;
        }
        persist(context, state);
    }

    /**
     * Describes what moving currentIndex by offset would give, without storing anything, and
     * offset 0 yields the current selection. The target comes from
     * ProjectionSelectionLogic.clampIndex with the list length, and changed records whether it
     * differs from the stored index. revision and stateToken are copied so that commitSelection
     * can detect writes made in between.
     */
    public static synchronized ProposedChange proposedChange(Context context, int offset) {
        JSONObject state = load(context);
        if (state == null) {
            return null;
        }
        JSONArray colorCodes = state.optJSONArray("colorCodes");
        if (colorCodes == null || colorCodes.length() == 0) {
            return null;
        }
        int currentIndex = state.optInt("currentIndex", 0);
        int nextIndex = ProjectionSelectionLogic.clampIndex(
                currentIndex, offset, colorCodes.length());
        String colorCode = colorCodes.optString(nextIndex, null);
        if (colorCode == null) {
            return null;
        }
        JSONArray colorHexes = state.optJSONArray("colorHexes");
        // The hex and the count are taken only when their arrays match the codes in length.
        // Otherwise the hex is null and the count is -1.
        String colorHex = colorHexes == null
                || colorHexes.length() != colorCodes.length()
                ? null : colorHexes.optString(nextIndex, null);
        JSONArray counts = state.optJSONArray("colorCounts");
        int colorCount = counts == null || counts.length() != colorCodes.length()
                ? -1 : counts.optInt(nextIndex, -1);
        return new ProposedChange(
                state.optString("sourceKey", ""),
                colorCode,
                colorHex,
                colorCount,
                nextIndex,
                colorCodes.length(),
                state.optInt("revision", 0),
                state.optString("stateToken", ""),
                receiverEndpoint(state),
                nextIndex != currentIndex);
    }

    /**
     * Compare-and-set step for a proposal from proposedChange.
     * ProjectionSelectionLogic.matchesForCommit receives the stored sourceKey, revision and token
     * together with the caller's values, the index and the list size. Any rejection leaves the
     * state unchanged.
     */
    public static synchronized boolean commitSelection(
            Context context,
            String sourceKey,
            int revision,
            String stateToken,
            int selectedIndex
    ) {
        JSONObject state = load(context);
        if (state == null) {
            return false;
        }
        JSONArray colorCodes = state.optJSONArray("colorCodes");
        int totalCount = colorCodes == null ? 0 : colorCodes.length();
        if (!ProjectionSelectionLogic.matchesForCommit(
                state.optString("sourceKey", null),
                state.optInt("revision", -1),
                state.optString("stateToken", null),
                sourceKey,
                revision,
                stateToken,
                selectedIndex,
                totalCount)) {
            return false;
        }
        try {
            state.put("currentIndex", selectedIndex);
            // Each commit increments the revision and replaces the token. So a proposal just used,
            // say revision 3 with token A, no longer matches the stored revision 4 and the new
            // token if it is committed again.
            state.put("revision", state.optInt("revision", 0) + 1);
            state.put("stateToken", UUID.randomUUID().toString());
        } catch (JSONException ignored) {
            return false;
        }
        persist(context, state);
        return true;
    }

    /**
     * Read-only view of the stored selection. It is null when there is no state or the stored
     * index lies outside the codes.
     */
    public static synchronized Selection currentSelection(Context context) {
        JSONObject state = load(context);
        if (state == null) {
            return null;
        }
        JSONArray colorCodes = state.optJSONArray("colorCodes");
        int currentIndex = state.optInt("currentIndex", -1);
        if (colorCodes == null || currentIndex < 0
                || currentIndex >= colorCodes.length()) {
            return null;
        }
        String colorCode = colorCodes.optString(currentIndex, null);
        if (colorCode == null) {
            return null;
        }
        return new Selection(
                state.optString("sourceKey", ""),
                colorCode,
                currentIndex,
                state.optInt("revision", 0));
    }

    /**
     * Removes the whole session, including any pending completion.
     */
    public static synchronized void clear(Context context) {
        prefs(context).edit().remove(KEY_STATE).apply();
    }

    /**
     * Re-checks the stored endpoint. A missing ip, or a port outside 1 to 65535, gives null rather
     * than a partial endpoint.
     */
    private static ReceiverEndpoint receiverEndpoint(JSONObject state) {
        String ip = state.optString("receiverIp", null);
        int port = state.optInt("receiverPort", -1);
        if (ip == null || ip.isEmpty() || port < 1 || port > 65535) {
            return null;
        }
        return new ReceiverEndpoint(ip, port);
    }

    /**
     * Returns the raw stored object, parsed afresh on each call, so changes made to it are not
     * saved.
     */
    static synchronized JSONObject completionState(Context context) {
        return load(context);
    }

    /**
     * A pending completion counts only for 30 seconds after createdAt. Created at t, it is
     * returned at t + 29,999 ms and null at t + 30,000 ms. A missing createdAt reads as 0 and is
     * always expired. The stored entry itself is not removed here.
     */
    static synchronized JSONObject pendingCompletion(Context context) {
        JSONObject state = load(context);
        JSONObject pending = state == null ? null : state.optJSONObject("pendingCompletion");
        return pending != null
                && System.currentTimeMillis() - pending.optLong("createdAt") < 30_000L
                ? pending : null;
    }

    /**
     * Starts a completion for the current color and returns true only when one was recorded. It
     * refuses when there is no state, either argument is null, or the context differs from the
     * stored one. It also refuses when another completion is still within its 30-second window,
     * the code is not the one at currentIndex, or the code is already listed as completed.
     */
    static synchronized boolean requestCompletion(
            Context context,
            String completionContext,
            String colorCode
    ) {
        JSONObject state = load(context);
        // pendingCompletion reloads the state under the same class monitor, and since that monitor
        // is reentrant the nested call does not block.
        if (state == null || completionContext == null || colorCode == null
                || !completionContext.equals(state.optString("completionContext"))
                || pendingCompletion(context) != null) {
            return false;
        }
        JSONArray colorCodes = state.optJSONArray("colorCodes");
        int currentIndex = state.optInt("currentIndex", -1);
        if (colorCodes == null || !colorCode.equals(colorCodes.optString(currentIndex))) {
            return false;
        }
        JSONArray completed = state.optJSONArray("completedColorCodes");
        if (completed != null) {
            for (int index = 0; index < completed.length(); index++) {
                if (colorCode.equals(completed.optString(index))) {
                    return false;
                }
            }
        }
        try {
            JSONObject pending = new JSONObject();
            // actionId identifies this attempt, and acknowledgeCompletion ignores any other id.
            pending.put("actionId", UUID.randomUUID().toString());
            pending.put("sourceKey", state.getString("sourceKey"));
            pending.put("context", completionContext);
            pending.put("colorCode", colorCode);
            pending.put("createdAt", System.currentTimeMillis());
            state.put("pendingCompletion", pending);
            state.put("completionFailed", false);
            // A new token, with the revision left as it is, makes any token captured earlier, such
            // as the overlay's, compare as stale in handleChange.
            state.put("stateToken", UUID.randomUUID().toString());
        } catch (JSONException ignored) {
            return false;
        }
        persist(context, state);
        return true;
    }

    /**
     * Resolves the pending completion only when actionId matches, so a late or repeated
     * acknowledgement with an old id does nothing. The pending entry is removed and
     * completionFailed becomes the opposite of success. On success the color is appended to
     * completedColorCodes once, and skipped if already present.
     */
    static synchronized void acknowledgeCompletion(
            Context context,
            String actionId,
            boolean success
    ) {
        JSONObject state = load(context);
        JSONObject pending = state == null ? null : state.optJSONObject("pendingCompletion");
        if (pending == null || actionId == null
                || !actionId.equals(pending.optString("actionId"))) {
            return;
        }
        try {
            state.remove("pendingCompletion");
            state.put("completionFailed", !success);
            state.put("stateToken", UUID.randomUUID().toString());
            if (success) {
                JSONArray completed = state.optJSONArray("completedColorCodes");
                if (completed == null) {
                    completed = new JSONArray();
                }
                String colorCode = pending.getString("colorCode");
                boolean duplicate = false;
                for (int index = 0; index < completed.length(); index++) {
                    duplicate = duplicate || colorCode.equals(completed.optString(index));
                }
                if (!duplicate) {
                    completed.put(colorCode);
                }
                state.put("completedColorCodes", completed);
            }
            // Saved only after every change above succeeded. A JSON failure skips this and leaves
            // the stored state untouched.
            persist(context, state);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Replaces only the progress object, and only when the source key matches, completionContext
     * matches (both null counts as equal) and ProjectionProgress.parse accepts the progress. Token
     * and revision stay, so open proposals remain valid.
     */
    static synchronized boolean updateProgress(
            Context context,
            String sourceKey,
            String completionContext,
            JSONObject progress) {
        JSONObject state = load(context);
        if (state == null || sourceKey == null
                || !sourceKey.equals(state.optString("sourceKey"))
                || !Objects.equals(completionContext,
                state.optString("completionContext", null))
                || ProjectionProgress.parse(progress) == null) {
            return false;
        }
        try {
            state.put("progress", progress);
        } catch (JSONException ignored) {
            return false;
        }
        persist(context, state);
        return true;
    }

    /**
     * Null when there is no state, or when the stored progress is missing or rejected by
     * ProjectionProgress.parse.
     */
    static synchronized ProjectionProgress progress(Context context) {
        JSONObject state = load(context);
        return state == null ? null
                : ProjectionProgress.parse(state.optJSONObject("progress"));
    }

    /**
     * A missing string and unparsable JSON both read as no state, so callers have a single null
     * case to handle.
     */
    private static JSONObject load(Context context) {
        String payload = prefs(context).getString(KEY_STATE, null);
        if (payload == null) {
            return null;
        }
        try {
            return new JSONObject(payload);
        } catch (JSONException ignored) {
            return null;
        }
    }

    private static void persist(Context context, JSONObject state) {
        // apply writes to disk asynchronously, but the in-memory preferences change at once, so
        // the next load sees the new value.
        prefs(context).edit().putString(KEY_STATE, state.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // Resolved through the application context so that every caller reads and writes the same
        // preferences file.
        return context.getApplicationContext().getSharedPreferences(
                PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Snapshot of the stored selection, with revision as read at that moment.
     */
    public static final class Selection {
        public final String sourceKey;
        public final String colorCode;
        public final int currentIndex;
        public final int revision;

        Selection(String sourceKey, String colorCode,
                  int currentIndex, int revision) {
            this.sourceKey = sourceKey;
            this.colorCode = colorCode;
            this.currentIndex = currentIndex;
            this.revision = revision;
        }
    }

    /**
     * Snapshot returned by proposedChange. currentIndex is the proposed index, not the stored one,
     * and colorHex may be null and colorCount -1 when unavailable.
     */
    public static final class ProposedChange {
        public final String sourceKey;
        public final String colorCode;
        public final String colorHex;
        public final int colorCount;
        public final int currentIndex;
        public final int totalCount;
        public final int revision;
        public final String stateToken;
        public final ReceiverEndpoint receiverEndpoint;
        public final boolean changed;

        ProposedChange(String sourceKey, String colorCode, String colorHex,
                       int colorCount, int currentIndex, int totalCount,
                       int revision, String stateToken,
                       ReceiverEndpoint receiverEndpoint, boolean changed) {
            this.sourceKey = sourceKey;
            this.colorCode = colorCode;
            this.colorHex = colorHex;
            this.colorCount = colorCount;
            this.currentIndex = currentIndex;
            this.totalCount = totalCount;
            this.revision = revision;
            this.stateToken = stateToken;
            this.receiverEndpoint = receiverEndpoint;
            this.changed = changed;
        }
    }

    public static final class ReceiverEndpoint {
        public final String ip;
        public final int port;

        ReceiverEndpoint(String ip, int port) {
            this.ip = ip;
            this.port = port;
        }
    }
}

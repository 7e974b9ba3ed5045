/*
 * Builds a floating control from two alternative layouts: a one-row capsule shown when collapsed,
 * and an expanded column with title, status text and previous, complete and next buttons. The
 * owner passes an Actions callback, calls render with the current proposed change and its
 * neighbours, and toggles setCollapsed. Every user action goes back through Actions rather than
 * changing state here. render also reads the stored completion state to label and enable both
 * complete buttons. The title, capsule and capsule complete button share one touch handler that
 * turns drags into move calls and treats short taps as clicks.
 */
package com.zalvitro.cn.projection;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvitro.cn.R;

import org.json.JSONArray;
import org.json.JSONObject;

/** Compact color control surface with close, collapse and completion actions. */
final class ProjectionOverlayView extends LinearLayout {
    /**
     * Callbacks the host implements; this view never changes colour or completion state itself.
     */
    interface Actions { void select(int direction, ProjectionActivityState.ProposedChange change); void complete(String context, String code); void setCollapsed(boolean collapsed); void move(int dx, int dy); void close(); }
    private final TextView title, detail, capsule; private final Button complete, capsuleComplete; private final LinearLayout capsuleRow, expanded; private final Actions actions;
    private final Button previous, next;

    ProjectionOverlayView(Context context, Actions actions) {
        super(context); this.actions = actions; setOrientation(VERTICAL); setPadding(dp(16), dp(10), dp(16), dp(14));
        setBackground(background()); setElevation(dp(12));
        setContentDescription("拼豆悬浮控制");
        // The capsule text doubles as expand button and drag handle; its touch handler calls
        // performClick for taps, which fires this listener.
        capsule = text(13); capsule.setGravity(Gravity.CENTER); capsule.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        capsule.setSingleLine(true); capsule.setEllipsize(TextUtils.TruncateAt.END); capsule.setContentDescription("展开拼豆悬浮窗");
        capsule.setOnClickListener(v -> actions.setCollapsed(false)); capsule.setOnTouchListener(this::drag);
        // Collapsed capsule lists two immediate paths: complete current colour or open the expanded navigator.
        capsuleRow = row(); capsuleRow.setVisibility(GONE);
        // The capsule label and its complete button split the row evenly with weight 1 each.
        capsuleRow.addView(capsule, new LayoutParams(0, dp(32), 1));
        // Thin divider between the capsule label and its complete button.
        View capsuleSeparator = new View(context); capsuleSeparator.setBackgroundColor(Color.parseColor("#48484A"));
        capsuleSeparator.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        capsuleRow.addView(capsuleSeparator, new LayoutParams(dp(1), dp(14)));
        // This button's click listener is attached in render, once the current completion context
        // and colour code are known.
        capsuleComplete = button("完成"); GradientDrawable completeCapsule = new GradientDrawable();
        completeCapsule.setColor(Color.WHITE); completeCapsule.setCornerRadius(dp(16));
        // The rounded shape is passed as the ripple mask, so touch feedback is clipped to its
        // outline.
        capsuleComplete.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), null, completeCapsule));
        capsuleComplete.setSingleLine(true); capsuleComplete.setContentDescription("完成当前色号并切换下一个");
        capsuleComplete.setOnTouchListener(this::drag);
        capsuleRow.addView(capsuleComplete, new LayoutParams(0, dp(32), 1));
        addView(capsuleRow, new LayoutParams(LayoutParams.MATCH_PARENT, dp(32)));
        // expanded holds everything shown when not collapsed; setCollapsed swaps it with
        // capsuleRow.
        expanded = new LinearLayout(context); expanded.setOrientation(VERTICAL); addView(expanded);
        LinearLayout head = row(); title = text(18); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setMinHeight(dp(40)); title.setSingleLine(true); title.setEllipsize(TextUtils.TruncateAt.END);
        title.setGravity(Gravity.CENTER_VERTICAL); title.setContentDescription("拖动悬浮窗");
        // The title is the drag handle of the expanded panel.
        title.setOnTouchListener(this::drag); head.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        Button collapse = button("收起"); collapse.setBackgroundColor(Color.TRANSPARENT);
        collapse.setTextSize(12); collapse.setTextColor(Color.parseColor("#AEAEB2"));
        collapse.setContentDescription("收起为小胶囊");
        collapse.setOnClickListener(v -> actions.setCollapsed(true)); head.addView(collapse, new LayoutParams(dp(40), dp(40)));
        Button close = button("×"); close.setBackgroundColor(Color.TRANSPARENT); close.setTextColor(Color.parseColor("#8E8E93"));
        close.setTextSize(22); close.setContentDescription("关闭悬浮窗");
        close.setOnClickListener(v -> actions.close());
        LayoutParams closeParams = new LayoutParams(dp(40), dp(40)); closeParams.leftMargin = dp(4);
        head.addView(close, closeParams); expanded.addView(head);
        detail = text(12); detail.setTextColor(getResources().getColor(R.color.projection_overlay_muted, null)); expanded.addView(detail);
        LinearLayout command = row(); command.setPadding(0, dp(10), 0, 0);
        previous = button("上一个"); next = button("下一个"); complete = button("完成");
        complete.setContentDescription("标记当前色号完成并跳到下一个未完成色号");
        // complete gets weight 1.2 against 1 for each neighbour, plus 6dp side margins, so it is
        // the widest of the three.
        for (Button item : new Button[]{previous, complete, next}) {
            LayoutParams params = new LayoutParams(0, dp(48), item == complete ? 1.2f : 1f);
            if (item == complete) { params.leftMargin = dp(6); params.rightMargin = dp(6); }
            command.addView(item, params);
        }
        expanded.addView(command);
    }

    void render(ProjectionActivityState.ProposedChange change, ProjectionActivityState.ProposedChange prev,
            ProjectionActivityState.ProposedChange nxt) {
        // With no current change, a prompt is shown and all four action buttons are disabled with
        // their listeners dropped, so earlier taps targets do nothing.
        if (change == null) {
            title.setText("请选择色号"); capsule.setText("待选色"); detail.setText("回到拼豆页面选择一个色号"); detail.setVisibility(VISIBLE);
            previous.setText("上一个"); next.setText("下一个"); complete.setText("完成");
            capsuleComplete.setText("完成");
            for (Button button : new Button[]{previous, complete, next, capsuleComplete}) { enabled(button, false); button.setOnClickListener(null); }
            return;
        }
        // currentIndex is zero-based: index 2 of 10 shows 3/10.
        String position = (change.currentIndex + 1) + "/" + change.totalCount;
        title.setText("● " + change.colorCode + " · " + position);
        int displayColor = getResources().getColor(R.color.projection_overlay_text, null);
        // colorHex is accepted with or without a leading #; an unparsable value keeps the theme
        // text colour.
        try { if (change.colorHex != null) displayColor = Color.parseColor(change.colorHex.startsWith("#") ?
                change.colorHex : "#" + change.colorHex); } catch (IllegalArgumentException ignored) {}
        SpannableString coloredTitle = new SpannableString(title.getText());
        // Colours only the first character, the bullet.
        coloredTitle.setSpan(new ForegroundColorSpan(displayColor), 0, 1, 0);
        title.setText(coloredTitle);
        // In the capsule and neighbour labels the bullet is replaced by a drawn dot instead.
        capsule.setText(colorLabel("● " + change.colorCode, change, 8));
        detail.setVisibility(GONE);
        previous.setText(neighborLabel("上一个", prev));
        next.setText(neighborLabel("下一个", nxt));
        JSONObject completionState = ProjectionActivityState.completionState(getContext());
        String completionContext = completionState == null ? "" : completionState.optString("completionContext");
        JSONArray completed = completionState == null ? null : completionState.optJSONArray("completedColorCodes");
        boolean done = false;
        // Checks every entry; the colour is done if any completed code equals it.
        if (completed != null) {
            for (int index = 0; index < completed.length(); index++) {
                done |= change.colorCode.equals(completed.optString(index));
            }
        }
        boolean pending = ProjectionActivityState.pendingCompletion(getContext()) != null;
        // Failed means either the explicit flag, or a pendingCompletion object still stored while
        // pendingCompletion() reports none.
        boolean completionFailed = completionState != null && (completionState.optBoolean("completionFailed")
                || completionState.optJSONObject("pendingCompletion") != null && !pending);
        // Label priority is done, then saving, then retry, then plain complete; a done colour
        // reads as done even while a save is pending.
        complete.setText(done ? "已完成" : pending ? "保存中…" : completionFailed ? "重试完成" : "完成");
        capsuleComplete.setText(done ? "已完成" : pending ? "保存中" : completionFailed ? "重试" : "完成");
        for (Button button : new Button[]{complete, capsuleComplete}) {
            // Completion is disabled while one is pending, once the colour is done, or without a completion context.
            enabled(button, !done && !pending && !completionContext.isEmpty());
            // The listener captures this render's context and code, so a tap reports what was on
            // screen.
            button.setOnClickListener(v -> actions.complete(completionContext, change.colorCode));
        }
        // Navigation is disabled at the ends of the list and while a completion is pending.
        enabled(previous, change.currentIndex > 0 && !pending);
        enabled(next, change.currentIndex + 1 < change.totalCount && !pending);
        // The change passed to select is this render's, carrying its stateToken.
        previous.setOnClickListener(v -> actions.select(-1, change));
        next.setOnClickListener(v -> actions.select(1, change));
    }

    /**
     * Without a neighbour only the bare label shows; otherwise a second line holds a 10dp dot and
     * the neighbour's code.
     */
    private CharSequence neighborLabel(String label, ProjectionActivityState.ProposedChange change) {
        if (change == null) return label;
        return colorLabel(label + "\n● " + change.colorCode, change, 10);
    }
    private CharSequence colorLabel(String prefix, ProjectionActivityState.ProposedChange change, int sizeDp) {
        SpannableString label = new SpannableString(prefix); int color = Color.GRAY;
        // A missing or unparsable hex falls back to grey.
        try { if (change.colorHex != null) color = Color.parseColor(change.colorHex.startsWith("#") ? change.colorHex : "#" + change.colorHex); } catch (IllegalArgumentException ignored) {}
        GradientDrawable dot = new GradientDrawable(); dot.setShape(GradientDrawable.OVAL); dot.setColor(color);
        dot.setStroke(dp(1), 0x668E8E93); dot.setBounds(0, 0, dp(sizeDp), dp(sizeDp));
        // Each caller here puts a bullet in the prefix; the span replaces exactly that one
        // character.
        int offset = prefix.indexOf('●');
        label.setSpan(new ImageSpan(dot, ImageSpan.ALIGN_BASELINE), offset, offset + 1, 0);
        return label;
    }

    boolean isCollapsed() { return collapsed; } private boolean collapsed;
    void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
        // The cast holds because the constructor set the background from background().
        GradientDrawable shell = (GradientDrawable) getBackground();
        shell.setCornerRadius(dp(collapsed ? 16 : 30));
        expanded.setVisibility(collapsed ? GONE : VISIBLE); capsuleRow.setVisibility(collapsed ? VISIBLE : GONE);
        // Collapsed trims padding to 3dp at the sides and none vertically, so the capsule row
        // fills its 32dp height.
        setPadding(dp(collapsed ? 3 : 16), collapsed ? 0 : dp(10), dp(collapsed ? 3 : 16), collapsed ? 0 : dp(14));
        // Cancelling first stops a fade left over from a previous toggle.
        View target = collapsed ? capsuleRow : expanded; target.animate().cancel();
        // Fades the newly visible part from 0.6 to full opacity over 180ms; when animators are
        // off, or below O where the check is unavailable, it just snaps to full.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && ValueAnimator.areAnimatorsEnabled()) { target.setAlpha(.6f); target.animate().alpha(1f).setDuration(180).start(); }
        else target.setAlpha(1f);
    }

    /**
     * Down position feeds the slop test; last position feeds incremental drag deltas.
     */
    private float downX, downY, dragX, dragY; private boolean dragging;
    private boolean drag(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen coordinates are used because moving the window shifts the view, which
                // would skew view-relative coordinates.
                downX = dragX = event.getRawX(); downY = dragY = event.getRawY();
                dragging = false;
                // Show the pressed state; the same control can also start a drag.
                view.setPressed(view.isEnabled());
                return true;
            case MotionEvent.ACTION_MOVE:
                float x = event.getRawX(); float y = event.getRawY();
                // Movement within the touch slop stays a tap instead of becoming a drag.
                if (!dragging && Math.hypot(x - downX, y - downY) <=
                        ViewConfiguration.get(getContext()).getScaledTouchSlop()) return true;
                dragging = true;
                view.setPressed(false);
                // Sends only the step since the last event, e.g. raw x 500 then 530 gives dx 30;
                // the host clamps the resulting window position.
                actions.move(Math.round(x - dragX), Math.round(y - dragY)); dragX = x; dragY = y; return true;
            case MotionEvent.ACTION_UP:
                // A release without dragging counts as a click.
                view.setPressed(false);
                // Because every event is consumed here, taps reach the click listeners only
                // through this performClick call.
                if (!dragging && view.isEnabled()) view.performClick();
                dragging = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                view.setPressed(false); dragging = false;
                return true;
            default:
                // Consumes every other action so the whole gesture stays with this handler.
                return true;
        }
    }
    /**
     * Disabled buttons are dimmed to 45% opacity.
     */
    private void enabled(Button button, boolean enabled) { button.setEnabled(enabled); button.setAlpha(enabled ? 1f : .45f); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout row() { LinearLayout item = new LinearLayout(getContext()); item.setGravity(Gravity.CENTER_VERTICAL); return item; }
    private TextView text(int size) { TextView item = new TextView(getContext()); item.setTextSize(size); item.setTextColor(getResources().getColor(R.color.projection_overlay_text, null)); return item; }
    private Button button(String value) {
        Button item = new Button(getContext()); item.setText(value); item.setTextSize(13); item.setAllCaps(false);
        item.setPadding(0, 0, 0, 0); item.setMinWidth(0); item.setMinimumWidth(0);
        item.setTextColor(getResources().getColor(R.color.projection_overlay_text, null));
        item.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.parseColor("#1C1C1E")); shape.setCornerRadius(dp(22));
        // Clears any theme background tint so the ripple background shows unchanged.
        item.setBackgroundTintList(null);
        // The dark rounded shape is the ripple's content, so it is drawn, with a translucent white
        // ripple over it.
        item.setBackground(new RippleDrawable(ColorStateList.valueOf(0x33FFFFFF), shape, null)); return item;
    }
    /**
     * Black rounded shell; setCollapsed changes its corner radius in place.
     */
    private GradientDrawable background() {
        GradientDrawable shape = new GradientDrawable(); shape.setColor(Color.BLACK); shape.setCornerRadius(dp(30));
        return shape;
    }
}

package com.zalvitro.cn.projection;

import org.json.JSONObject;

/** The page's progress numbers: colours done out of the total. */
final class ProjectionProgress {
    final int done;
    final int total;

    private ProjectionProgress(int done, int total) {
        this.done = done;
        this.total = total;
    }

    /** Null for missing, negative or inconsistent counts. */
    static ProjectionProgress parse(JSONObject value) {
        if (value == null || !(value.opt("done") instanceof Number) || !(value.opt("total") instanceof Number)) {
            return null;
        }
        int done = value.optInt("done");
        int total = value.optInt("total");
        return done < 0 || total < 0 || done > total ? null : new ProjectionProgress(done, total);
    }

    String text() {
        return "已完成 " + done + "/" + total + " 色";
    }
}

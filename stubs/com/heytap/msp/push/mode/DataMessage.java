// Stand-in for the OPPO (Heytap) push SDK's data message: the fields this app reads.
package com.heytap.msp.push.mode;

public class DataMessage {
    private final String title;
    private final String content;
    private final String dataExtra;

    public DataMessage(String title, String content, String dataExtra) {
        this.title = title;
        this.content = content;
        this.dataExtra = dataExtra;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public String getDataExtra() {
        return dataExtra;
    }
}

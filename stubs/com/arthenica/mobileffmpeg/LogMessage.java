// Stand-in for mobile-ffmpeg's com.arthenica.mobileffmpeg.LogMessage: one piece of ffmpeg log text.
package com.arthenica.mobileffmpeg;

/**
 * Holds only the text; mobile-ffmpeg's LogMessage also carries the execution id and the log level.
 */
public class LogMessage {
    private final String text;

    public LogMessage(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}

package io.dalvero.example;

import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the example's flows against a server and reads the host's callback lines. */
final class Flows {
    private Flows() {
    }

    /** {@link ExampleRun#run} with {@code apiUrl} added to the settings. */
    static String run(String apiUrl, String... settings) throws Exception {
        String[] all = Arrays.copyOf(settings, settings.length + 2);
        all[settings.length] = "apiUrl";
        all[settings.length + 1] = apiUrl;
        return ExampleRun.run(all);
    }

    /** The value of {@code key} in the first line of {@code out} written by {@code callback}, or null. */
    static String value(String out, String callback, String key) {
        Matcher m = Pattern.compile("(?m)^" + callback + " .*?\\b" + key + "=(.*?)(?= \\w+=|$)").matcher(out);
        return m.find() ? m.group(1) : null;
    }

    /** The lines of {@code out} written after the line {@code marker}. */
    static String after(String out, String marker) {
        int at = out.indexOf(marker + "\n");
        return at < 0 ? "" : out.substring(at + marker.length());
    }
}

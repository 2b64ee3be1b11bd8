/*
 * Converts between media positions in milliseconds, whole-second percentages and m:ss or h:m:ss
 * display text.
 */
package app.db;

public class TimeFormatter {
    public int percentage(long currentPosition, long duration) {
        int currentSeconds = (int) (currentPosition / 1000);
        int totalSeconds = (int) (duration / 1000);

        // Both values are truncated to whole seconds first: 90500 of 181000 ms gives 90/181,
        // returned as 49. A duration under one second makes the divisor zero, giving NaN (0) or
        // Infinity (Integer.MAX_VALUE).
        double progress = (double) currentSeconds / (double) totalSeconds;
        return Double.valueOf(progress * 100.0D).intValue();
    }

    public String formatDuration(long milliseconds) {

        int hrs = (int) (milliseconds / (1000 * 60 * 60));
        int min = (int) ((milliseconds % (1000 * 60 * 60)) / (1000 * 60));
        int sec = (int) (((milliseconds % (1000 * 60 * 60)) % (1000 * 60)) / 1000);

        String songTime = "";
        if (hrs > 0) {
            songTime = hrs + ":";
        }
        if (sec < 10) {
            // Only seconds are zero-padded: 3725000 ms gives hrs 1, min 2, sec 5, formatted as
            // 1:2:05.
            songTime += min + ":0" + sec;
        } else {
            songTime += min + ":" + sec;
        }
        return songTime;
    }

    /**
     * 50 percent of 200000 ms gives 100000 ms, always whole seconds.
     */
    public int percentToMillis(int percent, int totalDuration) {
        int totalSeconds = totalDuration / 1000;
        double progress = (double)percent / 100.0;

        return (int) (progress * totalSeconds) * 1000;
    }

}

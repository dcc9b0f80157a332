/*
 * Measures transfer speed over a window of about five seconds of (time, bytes done) samples, and
 * formats the speed with a rough time remaining. reset starts a new window, and update is then fed
 * each new progress total.
 */
package cn.lornefen.home;

import java.util.ArrayDeque;
import java.util.Locale;

final class TransferRate {
    private final ArrayDeque<long[]> samples = new ArrayDeque<>();
    private long last;

    synchronized void reset(long now, long done) {
        samples.clear();
        samples.add(new long[]{now, done});
        last = done;
    }

    synchronized double update(long now, long done) {
        // A falling byte count means the transfer restarted, so the window starts over and this
        // first rate comes out as 0.
        if (samples.isEmpty() || done < last) {
            reset(now, done);
        }
        last = done;
        while (samples.size() > 1 && now - samples.peekFirst()[0] > 5_000) {
            samples.removeFirst();
        }
        long[] old = samples.peekFirst();
        // The rate runs from the oldest kept sample: with (0 ms, 0) kept and now (2000 ms, 4096),
        // it is 4096 × 1000 / 2000 = 2048 bytes per second.
        double rate = now > old[0] ? Math.max(0, done - old[1]) * 1000.0 / (now - old[0]) : 0;
        if (now > samples.peekLast()[0]) {
            samples.add(new long[]{now, done});
        }
        return rate;
    }

    static String label(double rate, long done, long total) {
        if (rate < 1) {
            return "正在测量速度…";
        }
        String speed = rate >= 1024 * 1024
                ? String.format(Locale.CHINA, "%.1f MiB/s", rate / (1024 * 1024))
                : String.format(Locale.CHINA, "%.0f KiB/s", rate / 1024);
        if (total <= 0 || done >= total) {
            return speed;
        }
        // At 2048 B/s with 10240 bytes left this gives 5 seconds; 61 seconds rounds up to 2
        // minutes.
        long seconds = Math.max(1, (long) Math.ceil((total - done) / rate));
        String remaining = seconds < 60 ? seconds + " 秒"
                : seconds < 3600 ? (seconds + 59) / 60 + " 分钟"
                : (seconds + 3599) / 3600 + " 小时";
        return speed + " · 约剩 " + remaining;
    }
}

/*
 * Holds a single shared, synchronized text buffer of log lines. Once it passes 30000 chars its
 * oldest 15000 are dropped, and getLog drains it.
 */
package cn.zenvavan.nfc.cpu;

public class CpuCardLog {
    private static final CpuCardLog ins = new CpuCardLog();

    public static final CpuCardLog getIns() {
        return ins;
    }
    private final StringBuilder sb = new StringBuilder();

    public synchronized void log(String l) {
        sb.append(l);
        sb.append('\n');
        if (sb.length() > 30000) {
            sb.delete(0, 15000);
        }
    }

    public synchronized String getLog() {
        String s = sb.toString();
        sb.setLength(0);
        return s;
    }
}

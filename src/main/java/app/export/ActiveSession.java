package app.export;

/**
 * The graph session being recorded, and hex helpers for the link logs.
 */
public final class ActiveSession {
    /** Start of the recorded data set, in seconds since 1970; points store their time from here. */
    public static int startTime;

    public static String toHex(byte value) {
        // Masking to 0..255 prints each byte as exactly two hex digits, e.g. -1 as FF.
        return String.format("%02X", value & 0xFF);
    }

    public static String bytesToHex(byte[] bytes) {
        // An empty array gives an empty string.
        StringBuilder hex = new StringBuilder();
        for (byte value : bytes) {
            hex.append(toHex(value));
        }
        return hex.toString();
    }
}

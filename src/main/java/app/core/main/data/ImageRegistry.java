package app.core.main.data;

import java.util.HashMap;
import java.util.Map;

/**
 * The detector scripts by detector id: each entry names the detector model and the script asset
 * loaded into it. Entry 5 is the fallback for ids the table lacks.
 */
public final class ImageRegistry {

    public static final class Entry {
        public final String name;
        public final String fileName;

        public Entry(String name, String fileName) {
            this.name = name;
            this.fileName = fileName;
        }
    }

    public static final Map<Integer, Entry> entries = new HashMap<>();

    static {
        // Entry 5 must stay in the table: DeviceIds falls back to it for unknown ids and for model
        // letters that match no name.
        entries.put(5, new Entry("CT007-R", "CT007.bas"));
    }
}

package app.sniffer.main.util;

import java.util.Map;

import app.core.main.data.ImageRegistry;

/**
 * Detector ids and names: an id is one of ImageRegistry's entries, whose model name ends in the
 * model letter, and a configured detector is named by its model and its number.
 */
public final class DeviceIds {

    public static boolean isValidId(int id) {
        return ImageRegistry.entries.containsKey(id);
    }

    /** The id of the model whose name ends in the given letter, else the fallback entry 5. */
    public static int parseDeviceId(String modelLetter) {
        // HashMap order is unspecified, so if two names share the same ending, which id is
        // returned is not fixed.
        for (Map.Entry<Integer, ImageRegistry.Entry> entry : ImageRegistry.entries.entrySet()) {
            // The match includes the dash: the letter R matches CT007-R.
            if (entry.getValue().name.endsWith("-" + modelLetter)) {
                return entry.getKey();
            }
        }
        return 5;
    }

    /** The model name of the id (or of entry 5) followed by the detector number, e.g. CT007-R12. */
    public static String buildName(int id, String number) {
        ImageRegistry.Entry entry = ImageRegistry.entries.containsKey(id) ? ImageRegistry.entries.get(id) : ImageRegistry.entries.get(5);
        // The number is appended with no separator; a null number gives the text null.
        return entry.name + number;
    }
}

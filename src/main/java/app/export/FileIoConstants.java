package app.export;

import e.a.d1;
import e.a.f0;
import e.a.v;

/**
 *
 *      FileIOConstants.java
 *
 *      Basic constants used by FileIO.
 *
 */
public final class FileIoConstants {

    /* Simple name of the FileIO class */
    public static final String tag = FileIO.class.getSimpleName();

    /* Dispatcher on which FileIO launches its writes */
    public static final v ioScope;

    static {
        v dispatcher = f0.a;
        d1 loadedDispatcher = e.a.a.k.b;
        // Only f0.b_3 is used as the dispatcher; the two locals above are not read.
        ioScope = f0.b_3;
    }
}

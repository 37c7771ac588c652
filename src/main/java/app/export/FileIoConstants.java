package app.export;

import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.MainCoroutineDispatcher;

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
    public static final CoroutineDispatcher ioDispatcher;

    static {
        CoroutineDispatcher dispatcher = Dispatchers.getDefault();
        MainCoroutineDispatcher loadedDispatcher = Dispatchers.getMain();
        // Only the IO dispatcher is used; the two locals above are not read.
        ioDispatcher = Dispatchers.getIO();
    }
}

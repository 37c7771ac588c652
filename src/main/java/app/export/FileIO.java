package app.export;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;

/**
 *
 *      FileIO.java
 *
 *      Launches an asynchronous write of text content to a file.
 *
 */
public class FileIO {
    /**
     * compress is not passed on; directoryName is not used.
     */
    public static void writeFile(
            String directoryName,
            String fileName,
            String content,
            boolean append,
            boolean compress,
            boolean shareAfterWrite,
            boolean deleteAfterWrite) {
        // The launch is fire-and-forget on ioDispatcher; the call returns before the file is written.
        FileIOScoped.Companion.writeTextFile_SDCard(fileName, content, append, shareAfterWrite, deleteAfterWrite);
    }
}

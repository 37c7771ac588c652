package app.export;

import h.b.a.b.a;

/**
 *
 *      FileIO.java
 *
 *      Launches an asynchronous write of text content to a file.
 *
 */
public class FileIO {
    /**
     * createDir and compress are not passed on; directoryName is not used.
     */
    public static void writeFile(
            String directoryName,
            String fileName,
            String content,
            boolean createDir,
            boolean compress,
            boolean append,
            boolean async) {
        // The launch is fire-and-forget on ioScope; the call returns before the file is written.
        a.G(
                a.a(FileIoConstants.ioScope),
                null,
                0,
                new SdCardTextWriter(fileName, content, createDir, append, async, null),
                3,
                null
        );
    }
}

package xyz.belretra.fs;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A file on disk.
 */
public class File {
    protected final Path path;

    /**
     * @param path where the file lies
     */
    public File(Path path) {
        // Required, since every call reads the file at this path.
        if (path == null) throw new IllegalArgumentException("path==null");
        this.path = path;
    }

    /**
     * @return the file's length in bytes
     * @throws IOException when the file can't be read
     */
    public long getLength() throws IOException {
        // Throws IOException when the file is missing or can't be read.
        return Files.size(path);
    }

    /**
     * @return a stream over the file's bytes, which the caller closes
     * @throws IOException when the file can't be read
     */
    public InputStream openRead() throws IOException {
        // Each call opens a new stream. Closing it is up to the caller.
        return Files.newInputStream(path);
    }
}

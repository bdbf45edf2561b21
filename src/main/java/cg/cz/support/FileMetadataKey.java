/*
 * Takes a snapshot of a file's path, modification time and length, so that a later snapshot can be
 * compared with equals to tell whether the file changed in between. The values are never
 * refreshed; to see the file's current state, build a new key.
 */
package cg.cz.support;

import java.io.File;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Path, last-modified time and length of a file, read once when built. Two keys are equal when
 * all three are.
 */
public class FileMetadataKey {
    private final Path path;
    private final long lastModified;
    private final long length;

    public FileMetadataKey(File file) {
        this.path = file.toPath();
        // File.lastModified and File.length both return 0 for a missing file, so a file absent at
        // both snapshots gives equal keys, and its later creation shows up as a change.
        this.lastModified = file.lastModified();
        this.length = file.length();
    }

    public Path getPath() {
        return path;
    }

    public long getLastModified() {
        return lastModified;
    }

    public long getLength() {
        return length;
    }

    @Override
    public boolean equals(Object o) {
        boolean result;
        if (this == o) {
            result = true;
        } else if (!(o instanceof FileMetadataKey)) {
            result = false;
        } else {
            FileMetadataKey other = (FileMetadataKey) o;
            result = path.equals(other.path) && lastModified == other.lastModified && length == other.length;
        }
        return result;
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, lastModified, length);
    }

    @Override
    public String toString() {
        return "FileMetadataKey{" + "path=" + path + ", lastModified=" + lastModified + ", length=" + length + '}';
    }
}

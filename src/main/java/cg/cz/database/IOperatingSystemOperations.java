package cg.cz.database;

import java.io.IOException;
import java.nio.file.Path;

/**
 * File access handed in by the caller. A missing file throws NoSuchFileException.
 */
public interface IOperatingSystemOperations {
    byte[] getFileContent(Path path) throws IOException;
}

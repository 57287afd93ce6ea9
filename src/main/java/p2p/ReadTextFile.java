package p2p;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Reads a whole text file, such as download-location.txt.
 */
public class ReadTextFile {

        /**
         * Returns the file's text; a missing or unreadable file throws.
         */
        public String getContents(File aFile) throws IOException {
            return Files.readString(aFile.toPath());
        }

    }

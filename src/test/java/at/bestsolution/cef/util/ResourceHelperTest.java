/*
 * JUnit tests of native resource extraction. An existing directory named by cef-fx-native-dir is
 * returned unchanged. A resource list whose entry points outside the extraction directory is
 * refused on every attempt. A resource directory without its file list fails with IOException.
 */
package at.bestsolution.cef.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ResourceHelperTest {

    /**
     * Captured when the test instance is built, so restoreProperties can put back the temp
     * directory that tests redirect.
     */
    private final String originalTmpDir = System.getProperty("java.io.tmpdir");

    @TempDir
    Path tmpDir;

    @AfterEach
    void restoreProperties() {
        System.clearProperty("cef-fx-native-dir");
        System.setProperty("java.io.tmpdir", originalTmpDir);
    }

    @Test
    void existingDirectoryNamedByPropertyIsUsedAsItIs() throws IOException {
        System.setProperty("cef-fx-native-dir", tmpDir.toString());
        assertEquals(tmpDir, ResourceHelper.getExtractedNativeResources());
    }

    @Test
    void entryOutsideExtractionDirectoryIsRefusedAndTheCutOffExtractionNotReused() {
        // Redirecting java.io.tmpdir keeps the extraction inside the JUnit temp directory.
        System.setProperty("java.io.tmpdir", tmpDir.toString());
        assertThrows(IllegalStateException.class, () -> ResourceHelper.unpackResourceList(getClass(), "escape/"));
        // The second call must throw as well, so a partly extracted directory is never taken as
        // complete.
        assertThrows(IllegalStateException.class, () -> ResourceHelper.unpackResourceList(getClass(), "escape/"));
        // No outside.txt may appear in the temp directory itself.
        assertFalse(Files.exists(tmpDir.resolve("outside.txt")));
    }

    @Test
    void resourceDirectoryWithoutFileListFails() {
        System.setProperty("java.io.tmpdir", tmpDir.toString());
        assertThrows(IOException.class, () -> ResourceHelper.unpackResourceList(getClass(), "nolist/"));
    }
}

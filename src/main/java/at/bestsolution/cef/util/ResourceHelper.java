/*
 * Locates the CEF native files. When the cef-fx-native-dir system property names an existing
 * directory, that directory is used. Otherwise the files listed in a resource index are extracted
 * into a temp directory named after the resources' content hash. Extraction goes into a private
 * temp directory that is moved into place whole, so the hashed directory only appears once
 * complete. ensureExecutable later sets POSIX permissions on unpacked launchers.
 */
package at.bestsolution.cef.util;

import at.bestsolution.cef.Cef;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Comparator;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResourceHelper {

    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceHelper.class);

    private ResourceHelper() {}

    /**
     * Returns only the first line of meta/contenthash.txt under baseDir; that line keys the
     * extraction directory name.
     */
    protected static String readResourceHash(Class<?> resourceClass, String baseDir) throws IOException {
        URL hashResource = resourceClass.getResource(baseDir + "meta/contenthash.txt");
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(hashResource.openStream(), StandardCharsets.UTF_8))) {
            return reader.readLine();
        }
    }

    public static Path getExtractedNativeResources() throws IOException {
        // Example: -Dcef-fx-native-dir=/opt/cef makes /opt/cef the result if that path exists;
        // otherwise extraction from the Cef class's native/ resources follows.
        String preextractedPath = System.getProperty("cef-fx-native-dir");

        if (preextractedPath != null) {
            Path libDir = Paths.get(preextractedPath);

            if (Files.exists(libDir))
                return libDir;
            else
                LOGGER.warn("CEF native files configured to be loaded from '{}', but directory is empty. Will try to " +
                                    "temporarily extract the files instead.", preextractedPath);
        }
        return unpackResourceList(Cef.class, "native/");
    }

    public static Path unpackResourceList(Class<?> resourceClass, String baseDir) throws IOException {
        String hash = readResourceHash(resourceClass, baseDir);
        Path tmpDir = Paths.get(System.getProperty("java.io.tmpdir"));
        // the content hash keeps differing resource versions in separate directories
        Path libDir = tmpDir.resolve("beso-cef-native_" + hash);

        // An existing directory is reused as is. The files are extracted into a new private
        // directory that is then moved to libDir whole, so libDir never holds a partial extraction.
        if (Files.notExists(libDir)) {
            // Each line of meta/filelist.txt is a path relative to baseDir; entries missing from
            // the resources are logged and skipped.
            URL fileListResource = resourceClass.getResource(baseDir + "meta/filelist.txt");

            if (fileListResource == null)
                throw new IOException("file index list not found in specified resource directory");
            Path extractDir = Files.createTempDirectory(tmpDir, "beso-cef-native_" + hash + "_");

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    fileListResource.openStream(), StandardCharsets.UTF_8))) {
                String filePath;
                while ((filePath = reader.readLine()) != null) {
                    URL fileResource = resourceClass.getResource(baseDir + filePath);
                    if (fileResource == null) {
                        LOGGER.warn("file '{}' specified in index list not found in resources, skipping", baseDir +
                                            filePath);
                        continue;
                    }

                    Path file = extractDir.resolve(filePath);
                    // Rejects entries that resolve outside the extraction directory, such as ../x,
                    // before any file is written for them.
                    if (!file.toAbsolutePath().normalize().startsWith(extractDir.toAbsolutePath().normalize()))
                        throw new IllegalStateException("file entry outside target dir: " + filePath);

                    LOGGER.debug("Extracting {}", file);

                    // Parent directories are created per entry, so the list need not name
                    // directories.
                    Files.createDirectories(file.getParent());

                    try (InputStream fileInput = fileResource.openStream()) {
                        Files.copy(fileInput, file);
                    }
                }
                // ATOMIC_MOVE throws rather than falling back to a copy, which keeps libDir from
                // ever holding half the files.
                Files.move(extractDir, libDir, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException | RuntimeException e) {
                try (Stream<Path> paths = Files.walk(extractDir)) {
                    // Reverse order deletes files before their parent directories; individual
                    // delete results are ignored.
                    paths.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
                // Another process may have moved its complete extraction to libDir first.
                if (!Files.isDirectory(libDir))
                    throw e;
            }
        }
        // A directory of that name made by another user could hold other libraries. Temp folders
        // on Windows are per user.
        if (!OperatingSystem.isWindows() && !Files.getOwner(libDir).equals(libDir.getFileSystem()
                .getUserPrincipalLookupService().lookupPrincipalByName(System.getProperty("user.name"))))
            throw new IOException("extraction directory is owned by another user: " + libDir);
        return libDir;
    }

    public static void ensureExecutable(Path path) {
        try {
            // Owner gets read, write and execute, group gets read and execute, others get nothing.
            Files.setPosixFilePermissions(path, PosixFilePermissions.fromString("rwxr-x---"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

/*
 * Runs CEF in an external process. As soon as the class loads, a static initializer unpacks the
 * native files on a background thread. A latch lets initialize wait for that work before it starts
 * an ExternalProcessManager in the extraction directory. The calls go start, then any
 * doMessageLoopWork or createBrowser, then shutdown: start fails while the process is alive, and
 * the other two fail unless it is. Each message loop operation is sent to the process as a named
 * command.
 */
package at.bestsolution.cef.process;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.Cef;
import at.bestsolution.cef.RenderHandler;
import at.bestsolution.cef.util.OperatingSystem;
import at.bestsolution.cef.util.ResourceHelper;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProcessCef implements Cef {
    private static final Logger LOGGER = LoggerFactory.getLogger(ProcessCef.class);

    /**
     * Counted down once when the unpacking task ends, whether it succeeded or failed, so
     * initialize never waits on it forever.
     */
    private static final CountDownLatch CEF_NATIVE_LOADED = new CountDownLatch(1);

    /**
     * Written by the background task and read in initialize only after the latch await, which
     * orders the write before the read; it stays null if unpacking threw.
     */
    private static Path nativeExtractionDir;

    private ExternalProcessManager processManager;

    /**
     * Set only after the start command's future completes; shutdown reads it to decide whether a
     * quit command must be sent first.
     */
    private AtomicBoolean messageLoopRunning = new AtomicBoolean(false);

    /**
     * Starts unpacking the native files immediately and asynchronously. A CountDownLatch is shared between the
     * unpacking task and {@link #initialize()}, which waits for the unpacking to finish.
     */
    static {
        CompletableFuture.runAsync(() -> {
            try {
                nativeExtractionDir = unpackNative();
            } catch (IOException e) {
                // Wrapping lets the checked exception leave the Runnable, and whenComplete then
                // receives it as the error.
                throw new CompletionException(e);
            }
        }).whenComplete((result, error) -> {
            if (error != null)
                LOGGER.error("failed to unpack native files", error);
            CEF_NATIVE_LOADED.countDown();
        });
    }

    /**
     * Extracts the native resources to temporary files and marks the platform's executables as executable.
     */
    private static Path unpackNative() throws IOException {
        Path libDir = ResourceHelper.getExtractedNativeResources();
        // Extracted files are plain copies, so on POSIX systems the launchers and helpers are
        // marked executable; Windows needs no such step, and UNKNOWN is rejected.
        switch (OperatingSystem.getType()) {
            case LINUX: {
                Arrays.asList("cef-fx.native-standalone", "standalone.sh", "cef-fx.native-helper", "helper.sh")
                      .forEach(helper -> ResourceHelper.ensureExecutable(libDir.resolve(helper)));
                break;
            }
            case MACOS: {
                ResourceHelper.ensureExecutable(libDir.resolve("cef-fx.native-standalone"));
                // Example: the suffix " (GPU)" gives CEF-fx.app/Contents/Frameworks/CEF-fx Helper
                // (GPU).app/Contents/MacOS/CEF-fx Helper (GPU), and the empty suffix gives the
                // plain helper.
                Arrays.asList("", " (GPU)", " (Plugin)", " (Renderer)").forEach(helper -> ResourceHelper.ensureExecutable(libDir
                        .resolve(String.format("CEF-fx.app/Contents/Frameworks/CEF-fx Helper%s.app/Contents/MacOS/CEF-fx " +
                                "Helper%s", helper, helper))));
                break;
            }
            case WINDOWS:
                break;
            default:
                throw new IllegalStateException("unsupported platform");
        }
        return libDir;
    }

    public ProcessCef() {
    }

    /**
     * Blocks the calling thread while waiting for the native files to finish unpacking, then starts the external
     * process.
     */
    @Override
    public void initialize() {
        try {
            CEF_NATIVE_LOADED.await();

            LOGGER.info("Native CEF files located at {}", nativeExtractionDir);
            this.processManager = new ExternalProcessManager(nativeExtractionDir);
            this.processManager.start();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which is cleared when await throws, before rethrowing
            // unchecked.
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        }
    }

    /**
     * Initializes CEF and starts the message loop in the external process.
     */
    @Override
    public CompletableFuture<Void> start() {

        // Rejects a second start while the external process is alive; once it has exited, start
        // may run again and creates a new process manager.
        if (isInitialized())
            throw new IllegalStateException("CEF already initialized");

        initialize();

        return processManager.sendCommand("cefstartmsgloop", null).thenRun(() -> messageLoopRunning.set(true));
    }

    @Override
    public void doMessageLoopWork() {
        ensureInitialized();

        // Joins the command's future, so each call blocks the caller until that work completes.
        processManager.sendCommand("cefdomsgloopwork", null).join();
    }

    @Override
    public void shutdown() throws InterruptedException {
        // If start's future never completed, the quit command is skipped and the process is only
        // told to shut down, then waited for.
        if (messageLoopRunning.get())
            processManager.sendCommand("cefquitmsgloop", null).join();

        processManager.shutdown();
        // wait for actual exit of the process
        processManager.join();
    }

    @Override
    public boolean isInitialized() {
        // False before initialize and after the external process has exited.
        return processManager != null && processManager.isAlive();
    }

    protected void ensureInitialized() {
        if (!isInitialized())
            throw new IllegalStateException("CEF not initialized or external process not running");
    }

    @Override
    public Browser createBrowser(RenderHandler renderHandler, URL initialURL) {
        ensureInitialized();
        try {
            // The browser receives the shared process manager; checked exceptions from its
            // constructor are rethrown unchecked.
            return new ProcessBrowser(processManager, renderHandler, initialURL);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new RuntimeException(e);
        } catch (ExecutionException | IOException e) {
            throw new RuntimeException(e);
        }
    }
}

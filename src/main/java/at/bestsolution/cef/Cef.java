package at.bestsolution.cef;

import java.net.URL;
import java.util.concurrent.CompletableFuture;

/**
 * An off-screen Chromium instance; JNICef runs it in this process, ProcessCef in an external one.
 */
public interface Cef {

    /**
     * Waits for the native files, then initializes CEF without starting its message loop.
     */
    void initialize();

    /**
     * Initializes CEF and starts its message loop; throws IllegalStateException when already started.
     */
    CompletableFuture<Void> start();

    /**
     * Runs one round of the message loop, for callers that drive it themselves.
     */
    void doMessageLoopWork();

    /**
     * Quits the message loop, if one runs, and shuts CEF down.
     */
    void shutdown() throws InterruptedException;

    /**
     * True after initialize alone; false again after shutdown or once a message loop manager stops
     * the loop.
     */
    boolean isInitialized();

    /**
     * Creates a browser that paints into the given handler; a null URL opens about:blank.
     */
    Browser createBrowser(RenderHandler renderHandler, URL initialURL);
}

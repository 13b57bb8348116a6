/*
 * Starts a CEF message loop with a future and stops it.
 */
package at.bestsolution.cef.util;

import java.util.concurrent.CompletableFuture;

public interface CefMessageLoopManager {

    CompletableFuture<Void> startMessageLoop();

    void stopMessageLoop() throws InterruptedException;
}

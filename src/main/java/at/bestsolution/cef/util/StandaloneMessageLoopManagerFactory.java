/*
 * Wraps a Cef instance as a message loop manager by delegating start to cef.start and stop to
 * cef.shutdown, keeping no state of its own; each call builds a new wrapper.
 */
package at.bestsolution.cef.util;

import at.bestsolution.cef.Cef;

import java.util.concurrent.CompletableFuture;

public class StandaloneMessageLoopManagerFactory implements CefMessageLoopManagerFactory {

    @Override
    public CefMessageLoopManager createMessageLoopManager(Cef cef) {
        return new CefMessageLoopManager() {
            @Override
            public CompletableFuture<Void> startMessageLoop() {
                return cef.start();
            }

            @Override
            public void stopMessageLoop() throws InterruptedException {
                cef.shutdown();
            }
        };
    }
}

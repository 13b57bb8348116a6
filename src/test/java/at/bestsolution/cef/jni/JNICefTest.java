/*
 * JUnit tests of the in-process JNI implementation. One test runs the shared BrowserJob steps,
 * then closes the browser and stops the loop. One checks that a second start is refused. One
 * checks that start's future fails when the native libraries are looked for in an empty directory.
 */
package at.bestsolution.cef.jni;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.BrowserJob;
import at.bestsolution.cef.RecordingRenderHandler;
import at.bestsolution.cef.util.CefMessageLoopManager;
import at.bestsolution.cef.util.StandaloneMessageLoopManagerFactory;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class JNICefTest {

	@Test
	void browserPaintsLoadsAndTakesClicks() throws Exception {
		final JNICef cef = new JNICef();
		final CefMessageLoopManager messageLoop = new StandaloneMessageLoopManagerFactory().createMessageLoopManager(cef);
		final Browser browser = BrowserJob.startAndBrowse(cef, messageLoop, new RecordingRenderHandler(40, 30));

		browser.close();
		// Once closed, the browser no longer reports itself ready.
		assertFalse(browser.isReady());
		messageLoop.stopMessageLoop();
		// Stopping the standalone loop also leaves CEF uninitialized.
		assertFalse(cef.isInitialized());
	}

	@Test
	void secondStartIsRefused() throws Exception {
		final JNICef cef = new JNICef();
		cef.start().get(30, TimeUnit.SECONDS);
		try {
			// The first start has completed, so a second call throws at once rather than returning
			// a future.
			assertThrows(IllegalStateException.class, cef::start);
		} finally {
			cef.shutdown();
		}
	}

	@Test
	void startFailsWhenTheNativeLibrariesDoNotLoad(@TempDir Path emptyDir) throws Exception {
		// A class loader of its own runs JNICef's loading again, from a directory without the libraries.
		final String[] classPath = System.getProperty("java.class.path").split(File.pathSeparator);
		final URL[] urls = new URL[classPath.length];
		// Each class-path entry becomes a URL, so the new loader can define the same classes
		// itself.
		for (int i = 0; i < classPath.length; i++) {
			urls[i] = Paths.get(classPath[i]).toUri().toURL();
		}
		// The property is cleared in finally so that later tests in the same JVM don't see the
		// empty directory.
		System.setProperty("cef-fx-native-dir", emptyDir.toString());
		// The parent is the system loader's parent, which does not see the class path, so JNICef
		// is defined anew in this loader.
		try (URLClassLoader loader = new URLClassLoader(urls, ClassLoader.getSystemClassLoader().getParent())) {
			// Reflection is needed because this JNICef is a different type from the one the test
			// imports.
			final Object cef = loader.loadClass(JNICef.class.getName()).getConstructor().newInstance();
			final CompletableFuture<?> started = (CompletableFuture<?>) cef.getClass().getMethod("start").invoke(cef);
			// The failure comes through the future as an ExecutionException, not as an exception
			// thrown by start.
			assertThrows(ExecutionException.class, () -> started.get(10, TimeUnit.SECONDS));
		} finally {
			System.clearProperty("cef-fx-native-dir");
		}
	}
}

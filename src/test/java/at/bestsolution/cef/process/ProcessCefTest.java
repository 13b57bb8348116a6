/*
 * JUnit tests of the external-process implementation. They cover the shared browse cycle plus a
 * resize and the removal of shared-memory files on close. They also cover a render handler whose
 * callback throws, commands sent after the helper process has ended, refusal of a browser before
 * start and of a second start, and driving the loop by hand after initialize.
 */
package at.bestsolution.cef.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.BrowserJob;
import at.bestsolution.cef.Point;
import at.bestsolution.cef.RecordingRenderHandler;
import at.bestsolution.cef.RecordingRenderHandler.Frame;
import at.bestsolution.cef.Rectangle;
import at.bestsolution.cef.util.CefMessageLoopManager;
import at.bestsolution.cef.util.ResourceHelper;
import at.bestsolution.cef.util.StandaloneMessageLoopManagerFactory;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessCefTest {

	@Test
	void browserPaintsLoadsResizesAndTakesClicks() throws Exception {
		final ProcessCef cef = new ProcessCef();
		final CefMessageLoopManager messageLoop = new StandaloneMessageLoopManagerFactory().createMessageLoopManager(cef);
		final RecordingRenderHandler handler = new RecordingRenderHandler(40, 30);
		// The count is taken before the browser exists, so the equal count after close shows the
		// browser's shared-memory files are gone again.
		final int sharedFiles = sharedBufferFiles();
		final Browser browser = BrowserJob.startAndBrowse(cef, messageLoop, handler);

		// A new rect alone brings no paint; wasResized makes the browser read getViewRect again
		// and send a 20×10 frame.
		handler.viewRect = new Rectangle(0, 0, 20, 10);
		browser.wasResized();
		final Frame resized = handler.nextFrame();
		assertEquals(20, resized.width);
		assertEquals(10, resized.height);

		browser.close();
		assertEquals(sharedFiles, sharedBufferFiles());
		assertFalse(browser.isReady());
		messageLoop.stopMessageLoop();
		assertFalse(cef.isInitialized());
	}

	private static int sharedBufferFiles() {
		// Counts the entries in the Linux shared-memory directory whose names start with the
		// browser buffer prefix.
		return new File("/dev/shm").list((dir, name) -> name.startsWith("beso-cef_browser_")).length;
	}

	@Test
	void failingRenderHandlerLeavesLaterCallsAnswered() throws Exception {
		final ProcessCef cef = new ProcessCef();
		cef.start().get(30, TimeUnit.SECONDS);
		final Browser browser = cef.createBrowser(new RecordingRenderHandler(4, 3) {
			@Override
			public Point getScreenPoint(int viewX, int viewY) {
				throw new IllegalStateException("no screen");
			}
		}, null);
		// The click makes the process call getScreenPoint, which throws in this handler.
		browser.sendMouseClickEvent(1, 2, false, 1);
		// isReady must still answer, and answer true, within ten seconds, showing the failed
		// callback did not stall later calls.
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(10), browser::isReady));
		browser.close();
		cef.shutdown();
	}

	@Test
	void commandsFailOnceTheProcessHasEnded(@TempDir Path dir) throws Exception {
		// Writes an executable standalone.sh that reads one line and exits without replying; the
		// manager below is started on this directory.
		ResourceHelper.ensureExecutable(Files.write(dir.resolve("standalone.sh"), "#!/bin/sh\nread line\n".getBytes(StandardCharsets.UTF_8)));
		final ExternalProcessManager manager = new ExternalProcessManager(dir);
		manager.start();
		// The script reads this command and exits, so the future gets no answer and completes
		// exceptionally.
		final CompletableFuture<String> unanswered = manager.sendCommand("cefdomsgloopwork", null);
		assertThrows(ExecutionException.class, () -> unanswered.get(10, TimeUnit.SECONDS));
		// After join the process has ended, and a new command fails instead of waiting for a
		// reply.
		manager.join();
		assertThrows(ExecutionException.class, () -> manager.sendCommand("cefdomsgloopwork", null).get(10, TimeUnit.SECONDS));
	}

	@Test
	void browserBeforeStartAndSecondStartAreRefused() throws Exception {
		final ProcessCef cef = new ProcessCef();
		// Creating a browser before start throws at once.
		assertThrows(IllegalStateException.class, () -> cef.createBrowser(new RecordingRenderHandler(1, 1), null));
		cef.start().get(30, TimeUnit.SECONDS);
		try {
			assertThrows(IllegalStateException.class, cef::start);
		} finally {
			cef.shutdown();
		}
	}

	@Test
	void messageLoopWorkWithoutLoopAndShutdownEndTheProcess() throws Exception {
		final ProcessCef cef = new ProcessCef();
		// initialize starts no loop, so doMessageLoopWork runs a round the caller drives itself;
		// shutdown must still end the process and clear the initialized state.
		cef.initialize();
		cef.doMessageLoopWork();
		assertTrue(cef.isInitialized());
		cef.shutdown();
		assertFalse(cef.isInitialized());
	}
}

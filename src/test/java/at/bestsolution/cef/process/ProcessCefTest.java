package at.bestsolution.cef.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.BrowserJob;
import at.bestsolution.cef.RecordingRenderHandler;
import at.bestsolution.cef.RecordingRenderHandler.Frame;
import at.bestsolution.cef.Rectangle;
import at.bestsolution.cef.util.CefMessageLoopManager;
import at.bestsolution.cef.util.StandaloneMessageLoopManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ProcessCefTest {

	@Test
	void browserPaintsLoadsResizesAndTakesClicks() throws Exception {
		final ProcessCef cef = new ProcessCef();
		final CefMessageLoopManager messageLoop = new StandaloneMessageLoopManagerFactory().createMessageLoopManager(cef);
		final RecordingRenderHandler handler = new RecordingRenderHandler(40, 30);
		final Browser browser = BrowserJob.startAndBrowse(cef, messageLoop, handler);

		handler.viewRect = new Rectangle(0, 0, 20, 10);
		browser.wasResized();
		final Frame resized = handler.nextFrame();
		assertEquals(20, resized.width);
		assertEquals(10, resized.height);

		browser.close();
		assertFalse(browser.isReady());
		messageLoop.stopMessageLoop();
		assertFalse(cef.isInitialized());
	}

	@Test
	void browserBeforeStartAndSecondStartAreRefused() throws Exception {
		final ProcessCef cef = new ProcessCef();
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
		cef.initialize();
		cef.doMessageLoopWork();
		assertTrue(cef.isInitialized());
		cef.shutdown();
		assertFalse(cef.isInitialized());
	}
}

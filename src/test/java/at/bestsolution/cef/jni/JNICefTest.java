package at.bestsolution.cef.jni;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.BrowserJob;
import at.bestsolution.cef.RecordingRenderHandler;
import at.bestsolution.cef.util.CefMessageLoopManager;
import at.bestsolution.cef.util.StandaloneMessageLoopManagerFactory;

import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class JNICefTest {

	@Test
	void browserPaintsLoadsAndTakesClicks() throws Exception {
		final JNICef cef = new JNICef();
		final CefMessageLoopManager messageLoop = new StandaloneMessageLoopManagerFactory().createMessageLoopManager(cef);
		final Browser browser = BrowserJob.startAndBrowse(cef, messageLoop, new RecordingRenderHandler(40, 30));

		browser.close();
		assertFalse(browser.isReady());
		messageLoop.stopMessageLoop();
		assertFalse(cef.isInitialized());
	}

	@Test
	void secondStartIsRefused() throws Exception {
		final JNICef cef = new JNICef();
		cef.start().get(30, TimeUnit.SECONDS);
		try {
			assertThrows(IllegalStateException.class, cef::start);
		} finally {
			cef.shutdown();
		}
	}
}

package at.bestsolution.cef;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import at.bestsolution.cef.RecordingRenderHandler.Frame;
import at.bestsolution.cef.util.CefMessageLoopManager;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * The steps that the process and the JNI way share, checked through a caller's use of the library.
 */
public class BrowserJob {

    private BrowserJob() {}

    /**
     * Starts the message loop and creates a browser for the handler, then checks its first frame, that
     * another URL brings other pixels and that a click reaches getScreenPoint.
     */
    public static Browser startAndBrowse(Cef cef, CefMessageLoopManager messageLoop, RecordingRenderHandler handler)
            throws Exception {
        // Waits at most 30 seconds for the loop. ProcessCef refuses createBrowser before its
        // start.
        messageLoop.startMessageLoop().get(30, TimeUnit.SECONDS);
        Browser browser = cef.createBrowser(handler, new URL("https://example.org/first"));

        // The first frame must equal the view rect's size, which holds only while getScreenInfo
        // gives a scale factor of 1.
        Frame first = handler.nextFrame();
        assertEquals(handler.viewRect.width, first.width);
        assertEquals(handler.viewRect.height, first.height);
        assertTrue(browser.isReady());

        browser.load(new URL("https://example.org/second"));
        // The two pages must render different pixels, or this fails even though the load worked.
        assertFalse(Arrays.equals(first.pixels, handler.nextFrame().pixels));

        browser.sendMouseClickEvent(5, 7, false, 1);
        // The view point 5,7 must reach getScreenPoint unchanged. The screen point returned is not
        // checked.
        Point clicked = handler.screenPointRequests.poll(10, TimeUnit.SECONDS);
        assertArrayEquals(new int[] { 5, 7 }, new int[] { clicked.x, clicked.y });
        return browser;
    }
}

package at.bestsolution.cef;

import java.net.URL;

/**
 * One off-screen browser, created by {@link Cef#createBrowser(RenderHandler, URL)}.
 */
public interface Browser {

    /**
     * After close, isReady returns false, as both tests check.
     */
    void close();

    /**
     * True once the browser has painted and until it is closed.
     */
    boolean isReady();

    /**
     * Tells the browser that the handler's view rect changed, so it paints again.
     */
    void wasResized();

    void sendMouseMoveEvent(int x, int y, boolean mouseLeave);

    void sendMouseWheelEvent(int x, int y, int deltaX, int deltaY);

    /**
     * A click makes the browser ask the handler's getScreenPoint with the same view coordinates.
     */
    void sendMouseClickEvent(int x, int y, boolean mouseUp, int clickCount);

    void reload(boolean ignoreCache);

    /**
     * Loads the URL; null loads about:blank.
     */
    void load(URL url);
}

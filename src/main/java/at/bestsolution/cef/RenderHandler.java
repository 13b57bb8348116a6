package at.bestsolution.cef;

import java.nio.ByteBuffer;

/**
 * Implemented by the library's caller: tells a browser where and how large it is shown, and receives its frames.
 */
public interface RenderHandler {

    Rectangle getRootScreenRect();

    /**
     * May return null, which means a scale factor of 1.
     */
    ScreenInfo getScreenInfo();

    /**
     * Converts a point of the view to screen coordinates.
     */
    Point getScreenPoint(int viewX, int viewY);

    /**
     * With a scale factor of 1, frames are painted at this size. After changing it, call
     * Browser.wasResized.
     */
    Rectangle getViewRect();

    /**
     * Receives a frame of width×height BGRA pixels; the buffer is only valid during the call.
     */
    void onPaint(ByteBuffer buffer, int width, int height);
}

/*
 * Mutable screen description returned by RenderHandler.getScreenInfo: scale factor, color depths,
 * a monochrome flag, and the screen's full and available rectangles.
 */
package at.bestsolution.cef;

public class ScreenInfo {
    /**
     * RecordingRenderHandler passes 1 here, the same factor a null ScreenInfo stands for.
     */
    public float deviceScaleFactor;
    public int colorDepth;
    public int colorDepthPerComponent;
    public boolean isMonochrome;
    public Rectangle rect;
    public Rectangle availableRect;

    public ScreenInfo(float deviceScaleFactor, int colorDepth, int colorDepthPerComponent, boolean isMonochrome,
            Rectangle rect, Rectangle availableRect) {
        this.deviceScaleFactor = deviceScaleFactor;
        this.colorDepth = colorDepth;
        this.colorDepthPerComponent = colorDepthPerComponent;
        this.isMonochrome = isMonochrome;
        this.rect = rect;
        this.availableRect = availableRect;
    }
}

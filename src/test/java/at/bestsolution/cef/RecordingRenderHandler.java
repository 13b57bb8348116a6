/*
 * Test RenderHandler that copies each painted frame into a queue and records each getScreenPoint
 * call, so a test thread can wait on what the browser's callbacks produce.
 */
package at.bestsolution.cef;

import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * RenderHandler of a settable view rect that records each frame and each screen point asked for.
 */
public class RecordingRenderHandler implements RenderHandler {

    public static class Frame {
        public final int width;
        public final int height;
        public final byte[] pixels;

        Frame(int width, int height, byte[] pixels) {
            this.width = width;
            this.height = height;
            this.pixels = pixels;
        }
    }

    /**
     * Volatile so that a new rect a test assigns is seen by the thread that next calls
     * getViewRect.
     */
    public volatile Rectangle viewRect;
    public final BlockingQueue<Frame> frames = new LinkedBlockingQueue<>();
    public final BlockingQueue<Point> screenPointRequests = new LinkedBlockingQueue<>();

    public RecordingRenderHandler(int width, int height) {
        viewRect = new Rectangle(0, 0, width, height);
    }

    /**
     * The next frame painted, waiting for it at most ten seconds.
     */
    public Frame nextFrame() throws InterruptedException {
        // Poll returns null after the timeout; the AssertionError turns that into a test failure
        // instead of handing back a null frame.
        Frame frame = frames.poll(10, TimeUnit.SECONDS);
        if (frame == null)
            throw new AssertionError("no frame painted");
        return frame;
    }

    @Override
    public Rectangle getRootScreenRect() {
        return new Rectangle(0, 0, 1920, 1080);
    }

    @Override
    public ScreenInfo getScreenInfo() {
        return new ScreenInfo(1, 24, 8, false, getRootScreenRect(), getRootScreenRect());
    }

    @Override
    public Point getScreenPoint(int viewX, int viewY) {
        // The view point is queued as asked, but the answer is shifted by 100 on each axis: asking
        // for (5, 7) queues (5, 7) and returns (105, 107).
        screenPointRequests.add(new Point(viewX, viewY));
        return new Point(viewX + 100, viewY + 100);
    }

    @Override
    public Rectangle getViewRect() {
        return viewRect;
    }

    @Override
    public void onPaint(ByteBuffer buffer, int width, int height) {
        // The pixels are copied out because the buffer is only valid during the call; four bytes
        // per BGRA pixel, so a 40×30 frame takes 4800 bytes.
        byte[] pixels = new byte[width * height * 4];
        buffer.get(pixels);
        frames.add(new Frame(width, height, pixels));
    }
}

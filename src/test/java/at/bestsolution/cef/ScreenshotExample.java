/*
 * Command-line example of the library. It chooses the process or JNI implementation from the first
 * argument and starts that implementation's message loop. It then creates a browser on the second
 * argument's URL in an 800×600 recording handler, optionally loads a fourth URL, and clicks the
 * centre of the view. The newest recorded frame is then turned pixel by pixel into an ARGB image
 * and written as PNG to the third argument's path.
 */
package at.bestsolution.cef;

import at.bestsolution.cef.RecordingRenderHandler.Frame;
import at.bestsolution.cef.jni.JNICef;
import at.bestsolution.cef.process.ProcessCef;
import at.bestsolution.cef.util.CefMessageLoopManager;
import at.bestsolution.cef.util.StandaloneMessageLoopManagerFactory;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Example of the library's use: renders a URL in an 800×600 view, by either way, and writes the last
 * frame as a PNG file.
 */
public class ScreenshotExample {

    public static void main(String[] args) throws Exception {
        if (args.length < 3 || !(args[0].equals("process") || args[0].equals("jni"))) {
            System.err.println("usage: ScreenshotExample process|jni URL PNG-FILE [SECOND-URL]");
            return;
        }
        Cef cef = args[0].equals("process") ? new ProcessCef() : new JNICef();
        CefMessageLoopManager messageLoop = new StandaloneMessageLoopManagerFactory().createMessageLoopManager(cef);
        messageLoop.startMessageLoop().get();

        RecordingRenderHandler handler = new RecordingRenderHandler(800, 600);
        Browser browser = cef.createBrowser(handler, new URL(args[1]));
        if (args.length > 3)
            browser.load(new URL(args[3]));
        // The point (400, 300) is the centre of the 800×600 view.
        browser.sendMouseClickEvent(400, 300, false, 1);

        List<Frame> frames = new ArrayList<>();
        handler.frames.drainTo(frames);
        // The last element drained is the newest frame painted so far.
        Frame frame = frames.get(frames.size() - 1);
        // BGRA bytes read as a little-endian int give the ARGB value that BufferedImage takes.
        ByteBuffer pixels = ByteBuffer.wrap(frame.pixels).order(ByteOrder.LITTLE_ENDIAN);
        BufferedImage image = new BufferedImage(frame.width, frame.height, BufferedImage.TYPE_INT_ARGB);
        // Each getInt advances four bytes, so the row-by-row loops walk the frame in its row-major
        // order.
        for (int y = 0; y < frame.height; y++)
            for (int x = 0; x < frame.width; x++)
                image.setRGB(x, y, pixels.getInt());
        ImageIO.write(image, "png", new File(args[2]));
        System.out.println("frame " + frame.width + "x" + frame.height + " written to " + args[2]);

        // The browser is closed before the message loop is stopped.
        browser.close();
        messageLoop.stopMessageLoop();
    }
}

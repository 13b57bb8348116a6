/*
 * Stands for a browser that runs inside the external process, driven through
 * ExternalProcessManager. Each instance takes an entity id and maps a 50 MiB temp file read-only
 * as the frame buffer shared with the child. It registers handlers, named with its id as suffix,
 * through which the child queries the RenderHandler and delivers paints. It then sends
 * "browsercreate" and waits for the answer. Every Browser method becomes a command
 * "browser_<action>_<id>" with a comma-separated payload, and booleans are written as "t" or "f".
 * close undoes this: it waits for "browserclose", removes the handlers and deletes the file.
 */
package at.bestsolution.cef.process;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.Point;
import at.bestsolution.cef.Rectangle;
import at.bestsolution.cef.RenderHandler;
import at.bestsolution.cef.ScreenInfo;
import at.bestsolution.cef.util.OperatingSystem;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.Locale;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessBrowser implements Browser {

	private static final Logger LOGGER = LoggerFactory.getLogger(ProcessBrowser.class);
	
	/**
	 * 50 * 1024 * 1024 = 52,428,800 bytes, the mapped length that is also sent to the child in
	 * browsercreate.
	 */
	private static final long SHARED_BUFFER_SIZE = 50L * 1024 * 1024;
	
	private final ExternalProcessManager processManager;
	private final String nativeBrowserHandle;
	
	private final File sharedBufferFile;
	private final MappedByteBuffer sharedBuffer;
	
	public ProcessBrowser(ExternalProcessManager processManager, RenderHandler renderHandler, URL initialURL) throws InterruptedException, ExecutionException, IOException {
		this.processManager = processManager;
		this.nativeBrowserHandle = processManager.getNextEntityId();
		// On Linux the file goes to /dev/shm; elsewhere a null directory makes createTempFile use
		// the default temp directory.
		final File sharedBufferFileDirectory = OperatingSystem.isLinux() ? new File("/dev/shm") : null;
		sharedBufferFile = File.createTempFile("beso-cef_browser_", ".buffer", sharedBufferFileDirectory);
		sharedBufferFile.deleteOnExit();
		// The channel is closed after mapping, and the mapping stays usable after that.
		try (final FileChannel fc = FileChannel.open(sharedBufferFile.toPath(),
				StandardOpenOption.READ, StandardOpenOption.WRITE, StandardOpenOption.CREATE)) {
			sharedBuffer = fc.map(FileChannel.MapMode.READ_ONLY, 0L, SHARED_BUFFER_SIZE);
		}
		// The handlers are in place before browsercreate is sent, so a callback that arrives
		// before its response is answered instead of refused.
		registerRenderHandlerCommands(processManager, renderHandler);
		// Payload form "id|path|size|url", for example "0|<path>|52428800|about:blank". get blocks
		// until the child answers, and an error response throws ExecutionException out of the
		// constructor.
		processManager.sendCommand("browsercreate",
				nativeBrowserHandle + "|" + sharedBufferFile.getAbsolutePath() + "|" + SHARED_BUFFER_SIZE + "|"
				+ (initialURL != null ? initialURL.toString() : "about:blank")).get();
	}
	
	private void registerRenderHandlerCommands(ExternalProcessManager processManager, RenderHandler renderHandler) {
		// The answer is "x,y,width,height", or "null" when the handler returns no rectangle.
		processManager.registerCommandHandler("browser_getRootScreenRect_" + nativeBrowserHandle, params -> rectangleToPayload(renderHandler.getRootScreenRect()));
		processManager.registerCommandHandler("browser_getScreenInfo_" + nativeBrowserHandle, params -> {
			final ScreenInfo info = renderHandler.getScreenInfo();
			if (info == null) {
				return "null";
			} else {
				// Locale.ROOT keeps a decimal point in the scale factor, so 1.5 cannot turn into
				// "1,5" and add a separator. Example result:
				// "1.5,24,8,f,0,0,1920,1080,0,0,1920,1040".
				return String.format(Locale.ROOT, "%s,%s,%s,%s,%s,%s",
						info.deviceScaleFactor,
						info.colorDepth,
						info.colorDepthPerComponent,
						booleanToPayload(info.isMonochrome),
						rectangleToPayload(info.rect),
						rectangleToPayload(info.availableRect));
			}
		});
		processManager.registerCommandHandler("browser_getScreenPoint_" + nativeBrowserHandle, params -> {
			// The payload is "x,y". If there is no comma, substring throws, and the child gets an
			// error response.
			final int delimiterPos = params.indexOf(",");
			final int x = Integer.parseInt(params.substring(0, delimiterPos));
			final int y = Integer.parseInt(params.substring(delimiterPos+1, params.length()));
			final Point point = renderHandler.getScreenPoint(x, y);
			if (point == null) {
				return "null";
			} else {
				return String.format("%s,%s", point.x, point.y);
			}
		});
		processManager.registerCommandHandler("browser_getViewRect_" + nativeBrowserHandle, params -> rectangleToPayload(renderHandler.getViewRect()));
		// The payload "width,height" gives only the size; the pixels are read from the shared
		// buffer. rewind puts the position back to 0 so each paint reads from the start. Returning
		// null is sent as an empty response.
		processManager.registerCommandHandler("browser_onPaint_" + nativeBrowserHandle, params -> {
			final int delimiterPos = params.indexOf(",");
			final int width = Integer.parseInt(params.substring(0, delimiterPos));
			final int height = Integer.parseInt(params.substring(delimiterPos+1, params.length()));
			sharedBuffer.rewind();
			renderHandler.onPaint(sharedBuffer, width, height);
			return null;
		});
	}
	
	@Override
	public void close() {
		// join waits for the child's answer before the handlers are removed. An error response
		// makes join throw CompletionException, and then the handlers and the file are left as
		// they are.
		processManager.sendCommand("browserclose", nativeBrowserHandle).join();
		processManager.removeCommandHandler("browser_getRootScreenRect_" + nativeBrowserHandle);
		processManager.removeCommandHandler("browser_getScreenInfo_" + nativeBrowserHandle);
		processManager.removeCommandHandler("browser_getScreenPoint_" + nativeBrowserHandle);
		processManager.removeCommandHandler("browser_getViewRect_" + nativeBrowserHandle);
		processManager.removeCommandHandler("browser_onPaint_" + nativeBrowserHandle);
		// The mapping here stays valid after the file is deleted.
		sharedBufferFile.delete();
	}
	
	@Override
	public boolean isReady() {
		try {
			// Blocks on the child's answer. Any payload other than "true" (case ignored) counts as
			// not ready, and a failed command also returns false.
			return Boolean.parseBoolean(processManager.sendCommand("browser_ready_" + nativeBrowserHandle, null).get());
		} catch (InterruptedException | ExecutionException e) {
			LOGGER.warn("failed to check browser readiness", e);
			return false;
		}
	}
	
	@Override
	public void wasResized() {
		// Event commands are not waited on; an error response only fails the future that is
		// dropped here.
		processManager.sendCommand("browser_evt-resized_" + nativeBrowserHandle, null);
	}
	
	@Override
	public void sendMouseMoveEvent(int x, int y, boolean mouseLeave) {
		processManager.sendCommand("browser_evt-mousemove_" + nativeBrowserHandle, String.format("%s,%s,%s", x, y, booleanToPayload(mouseLeave)));
	}

	@Override
	public void sendMouseWheelEvent(int x, int y, int deltaX, int deltaY) {
		processManager.sendCommand("browser_evt-mousewheel_" + nativeBrowserHandle, String.format("%s,%s,%s,%s", x, y, deltaX, deltaY));
	}
	
	@Override
	public void sendMouseClickEvent(int x, int y, boolean mouseUp, int clickCount) {
		processManager.sendCommand("browser_evt-mouseclick_" + nativeBrowserHandle, String.format("%s,%s,%s,%s", x, y, booleanToPayload(mouseUp), clickCount));
	}
	
	@Override
	public void reload(boolean ignoreCache) {
		// Unlike the events, reload and load block, and an error response throws
		// CompletionException to the caller.
		processManager.sendCommand("browser_reload_" + nativeBrowserHandle, booleanToPayload(ignoreCache)).join();
	}
	
	@Override
	public void load(URL url) {
		processManager.sendCommand("browser_load-url_" + nativeBrowserHandle, url != null ? url.toString() : "about:blank").join();
	}
	
	private static String booleanToPayload(boolean value) {
		return value ? "t" : "f";
	}
	
	/**
	 * A null rectangle is written as the text "null" instead of four numbers.
	 */
	private static String rectangleToPayload(Rectangle rect) {
		if (rect == null) {
			return "null";
		} else {
			return String.format("%s,%s,%s,%s", rect.x, rect.y, rect.width, rect.height);
		}
	}
	
}

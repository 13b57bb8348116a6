/*
 * Drives a browser that lives in native code through JNI: the constructor asks native code to
 * create it for the given URL and render handler, and every later call goes to a native method. A
 * null URL becomes "about:blank" both when the browser is created and in load.
 */
package at.bestsolution.cef.jni;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.RenderHandler;

import java.net.URL;

class JNIBrowser implements Browser {

	private final long nativeBrowserHandle;
	
	protected JNIBrowser(RenderHandler renderHandler, URL initialURL) {
		// The handle is fixed here once, from the value createBrowser returns.
		nativeBrowserHandle = createBrowser(initialURL != null ? initialURL.toString() : "about:blank", renderHandler);
	}

	@Override
	public void close() {
		closeBrowser();
	}

	@Override
	public native boolean isReady();
	
	@Override
	public native void wasResized();
	
	@Override
	public native void sendMouseMoveEvent(int x, int y, boolean mouseLeave);

	@Override
	public native void sendMouseWheelEvent(int x, int y, int deltaX, int deltaY);
	
	@Override
	public native void sendMouseClickEvent(int x, int y, boolean mouseUp, int clickCount);
	
	@Override
	public native void reload(boolean ignoreCache);
	
	@Override
	public void load(URL url) {
		loadURL(url != null ? url.toString() : "about:blank");
	}
	
	private native long createBrowser(String initialURL, RenderHandler renderHandler);
	
	private native void closeBrowser();
	
	private native void loadURL(String url);
}

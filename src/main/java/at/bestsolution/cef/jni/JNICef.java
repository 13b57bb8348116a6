/*
 * Loads the CEF native libraries and drives CEF's lifecycle through JNI. A static initializer
 * extracts and loads the platform's libraries on a background task, then releases a latch whether
 * or not that worked. initialize waits on that latch before it calls native initialization. start
 * runs initialize and then the native message loop on one dedicated thread. shutdown either quits
 * that loop and joins the thread, or shuts the native side down directly when start was never
 * used. Browsers can be created only after initialization has set the flag.
 */
package at.bestsolution.cef.jni;

import at.bestsolution.cef.Browser;
import at.bestsolution.cef.Cef;
import at.bestsolution.cef.RenderHandler;
import at.bestsolution.cef.util.OperatingSystem;
import at.bestsolution.cef.util.ResourceHelper;

import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JNICef implements Cef {

	private static final Logger LOGGER = LoggerFactory.getLogger(JNICef.class);
	
	/**
	 * In every branch, System.load is called in list order, so the list order is the load order. A
	 * file that is missing or cannot be loaded throws an error, and the libraries after it are not
	 * loaded.
	 */
	private static Path unpackAndLoadNative() throws IOException {
		Path libDir = ResourceHelper.getExtractedNativeResources();

		switch (OperatingSystem.getType()) {
		case WINDOWS:
			final List<String> winLibs = Arrays.asList("d3dcompiler_47", "libEGL", "libGLESv2",
					"swiftshader/libEGL", "swiftshader/libGLESv2",
					"chrome_elf", "libcef", "cef-fx");
			for (String libName : winLibs) {
				final Path lib = libDir.resolve(libName + ".dll");
				LOGGER.debug("Using {}", lib);
				System.load(lib.toString());
			}
			break;
		case MACOS:
			final List<String> macLibs = Arrays.asList("cef-fx.native-shared",
					"cef-fx.native-jni");
			for (String libName : macLibs) {
				final Path lib = libDir.resolve("lib" + libName + ".dylib");
				LOGGER.debug("Using {}", lib);
				System.load(lib.toString());
			}
			// Sets owner rwx and group r-x on the four helper executables, whose paths differ only
			// by the suffix. For example, " (GPU)" gives "CEF-fx Helper
			// (GPU).app/Contents/MacOS/CEF-fx Helper (GPU)". An IOException is rethrown unchecked
			// and ends the whole loading task.
			Arrays.asList("", " (GPU)", " (Plugin)", " (Renderer)").forEach(helper -> {
				Path subprocessBin = libDir.resolve(
						String.format("CEF-fx.app/Contents/Frameworks/CEF-fx Helper%s.app/Contents/MacOS/CEF-fx Helper%s", helper, helper));
				try {
					Files.setPosixFilePermissions(subprocessBin, PosixFilePermissions.fromString("rwxr-x---"));
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			});
			break;
		case LINUX:
			final List<String> linuxLibs = Arrays.asList("libEGL", "libGLESv2", "swiftshader/libEGL", "swiftshader/libGLESv2",
					"libcef", "libcef-fx.native-shared", "libcef-fx.native-jni");
			for (final String libName : linuxLibs) {
				final Path lib = libDir.resolve(libName + ".so");
				LOGGER.debug("Using {}", lib);
				System.load(lib.toString());
			}
			// Same permission step as on macOS, for the two Linux helper files in the extraction
			// directory.
			Arrays.asList("cef-fx.native-helper", "helper.sh").forEach(helper -> {
				final Path subprocessBin = libDir.resolve(helper);
				try {
					Files.setPosixFilePermissions(subprocessBin, PosixFilePermissions.fromString("rwxr-x---"));
				} catch (final IOException e) {
					throw new IllegalStateException(e);
				}
			});
			break;
		default:
			// The exception still reaches whenComplete below, so the latch is released.
			throw new IllegalStateException("unsupported platform");
		}
		return libDir;
	}

	/**
	 * Counted down exactly once by the static task, on success or failure, so initialize cannot
	 * wait forever on a failed load. nativeExtractionDir stays null if unpackAndLoadNative threw.
	 */
	private static final CountDownLatch CEF_NATIVE_LOADED = new CountDownLatch(1);
	private static String nativeExtractionDir;
	
	static {
		// Extraction runs on the common pool, so class initialization does not wait for it. An
		// IOException is wrapped in CompletionException so that whenComplete receives it as the
		// failure.
		CompletableFuture.runAsync(() -> {
			try {
				nativeExtractionDir = unpackAndLoadNative().toAbsolutePath().toString();
			} catch (final IOException e) {
				throw new CompletionException(e);
			}
		}).whenComplete((result, e) -> {
			if (e != null) {
				LOGGER.error("failed to unpack and load native files", e);

			}
			CEF_NATIVE_LOADED.countDown();
		});
	}
	
	private Thread mainThread = null;
	
	private final AtomicBoolean isInitialized = new AtomicBoolean(false);
	
	public JNICef() {
	}
	
	@Override
	public void initialize() {
		try {
			// If loading failed, nativeExtractionDir is still null here and is passed on as is.
			CEF_NATIVE_LOADED.await();
			LOGGER.info("Native CEF files located at {}", nativeExtractionDir);
			// On a false result the flag stays false, so createBrowser keeps refusing.
			if (! initializeNative(nativeExtractionDir)) {
				throw new RuntimeException("CEF initialization failed");
			}
			isInitialized.set(true);
		} catch (InterruptedException e) {
			// Restores the interrupt status that await cleared before wrapping the exception.
			Thread.currentThread().interrupt();
			throw new RuntimeException(e);
		}
	}
	
	private native boolean initializeNative(String extractionDir);

	@Override
	public CompletableFuture<Void> start() {
		// Only guards against an earlier successful initialization; the flag is set later, on the
		// new thread.
		if (isInitialized.get()) {
			throw new IllegalStateException("CEF already initialized");
		}
		final CompletableFuture<Void> initializationFuture = new CompletableFuture<>();
		// Initialization, the blocking message loop and native shutdown all run on this one
		// thread, in that order. The future completes before the loop starts, and shutdownNative
		// runs only after runMessageLoop returns.
		mainThread = new Thread(() -> {
			try {
				initialize();
				initializationFuture.complete(null);
			} catch (RuntimeException | LinkageError e) {
				// A LinkageError comes from native methods whose libraries did not load.
				initializationFuture.completeExceptionally(e);
				return;
			}
			runMessageLoop();
			shutdownNative();
		}, "CEF-main");
		mainThread.start();
		return initializationFuture;
	}
	
	private native void runMessageLoop();
	
	private native void quitMessageLoop();
	
	@Override
	public native void doMessageLoopWork();
	
	@Override
	public void shutdown() throws InterruptedException {
		// mainThread is set only by start. quitMessageLoop makes the loop return, so that thread
		// calls shutdownNative itself, and join waits until it has.
		if (mainThread != null) {
			quitMessageLoop();
			mainThread.join();
			mainThread = null;
		} else {
			shutdownNative();
		}
		isInitialized.set(false);
	}

	private native void shutdownNative();
	
	@Override
	public boolean isInitialized() {
		return isInitialized.get();
	}
	
	/**
	 * Used by createBrowser so that no native browser is made before initializeNative has
	 * succeeded.
	 */
	protected void ensureInitialized() {
		if (!isInitialized.get()) {
			throw new IllegalStateException("CEF not initialized");
		}
	}
	
	@Override
	public Browser createBrowser(final RenderHandler renderHandler, final URL initialURL) {
		ensureInitialized();
		return new JNIBrowser(renderHandler, initialURL);
	}
}

/*
 * Stand-in for the JNI library of the CEF native bundle (libcef-fx.native-jni.so, the glue between
 * JNICef/JNIBrowser and off-screen Chromium), built by stubs/build-native.sh. It keeps a list of
 * browsers, paints each page as one opaque colour computed from its URL and hands the frame to the
 * browser's RenderHandler through onPaint.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

typedef struct browser {
	jobject handler;
	char *url;
	unsigned char *pixels;
	size_t capacity;
	int painted;
	struct browser *next;
} browser;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t quitRequested = PTHREAD_COND_INITIALIZER;
static int quit;
static browser *browsers;

static char *copyString(JNIEnv *env, jstring string) {
	const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
	char *copy = strdup(chars);
	(*env)->ReleaseStringUTFChars(env, string, chars);
	return copy;
}

static void freeBrowser(JNIEnv *env, browser *b) {
	(*env)->DeleteGlobalRef(env, b->handler);
	free(b->url);
	free(b->pixels);
	free(b);
}

/* The open browser whose handle the JNIBrowser holds, or NULL once it is closed. */
static browser *findBrowser(JNIEnv *env, jobject self) {
	jfieldID field = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "nativeBrowserHandle", "J");
	jlong handle = (*env)->GetLongField(env, self, field);
	browser *b;
	pthread_mutex_lock(&lock);
	for (b = browsers; b != NULL && (jlong) (intptr_t) b != handle; b = b->next)
		;
	pthread_mutex_unlock(&lock);
	return b;
}

static jobject callHandler(JNIEnv *env, browser *b, const char *name, const char *signature) {
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b->handler), name, signature);
	return (*env)->CallObjectMethod(env, b->handler, method);
}

static jint intField(JNIEnv *env, jobject object, const char *name) {
	return (*env)->GetIntField(env, object, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, object), name, "I"));
}

static void paint(JNIEnv *env, browser *b) {
	float scale = 1;
	jobject info = callHandler(env, b, "getScreenInfo", "()Lat/bestsolution/cef/ScreenInfo;");
	if ((*env)->ExceptionCheck(env))
		return;
	if (info != NULL)
		scale = (*env)->GetFloatField(env, info, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, info), "deviceScaleFactor", "F"));
	jobject rect = callHandler(env, b, "getViewRect", "()Lat/bestsolution/cef/Rectangle;");
	if (rect == NULL)
		return;
	int width = (int) (intField(env, rect, "width") * scale + 0.5f);
	int height = (int) (intField(env, rect, "height") * scale + 0.5f);
	size_t size = (size_t) width * height * 4;
	if (size > b->capacity) {
		free(b->pixels);
		b->pixels = malloc(size);
		b->capacity = size;
	}
	uint32_t hash = 0;
	for (const char *c = b->url; *c; c++)
		hash = 31 * hash + (unsigned char) *c;
	for (size_t i = 0; i < size; i += 4) {
		b->pixels[i] = hash & 0xFF;
		b->pixels[i + 1] = (hash >> 8) & 0xFF;
		b->pixels[i + 2] = (hash >> 16) & 0xFF;
		b->pixels[i + 3] = 0xFF;
	}
	b->painted = 1;
	jobject buffer = (*env)->NewDirectByteBuffer(env, b->pixels, (jlong) size);
	jmethodID onPaint = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b->handler), "onPaint", "(Ljava/nio/ByteBuffer;II)V");
	(*env)->CallVoidMethod(env, b->handler, onPaint, buffer, width, height);
}

JNIEXPORT jboolean JNICALL Java_at_bestsolution_cef_jni_JNICef_initializeNative(JNIEnv *env, jobject self, jstring extractionDir) {
	if (extractionDir == NULL)
		return JNI_FALSE;
	char *dir = copyString(env, extractionDir);
	char path[4096];
	int found = 1;
	const char *helpers[] = { "cef-fx.native-helper", "helper.sh" };
	for (int i = 0; i < 2; i++) {
		snprintf(path, sizeof path, "%s/%s", dir, helpers[i]);
		found &= access(path, F_OK) == 0;
	}
	free(dir);
	pthread_mutex_lock(&lock);
	quit = 0;
	pthread_mutex_unlock(&lock);
	return found ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNICef_runMessageLoop(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	while (!quit)
		pthread_cond_wait(&quitRequested, &lock);
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNICef_quitMessageLoop(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	quit = 1;
	pthread_cond_broadcast(&quitRequested);
	pthread_mutex_unlock(&lock);
}

/* Every call of the stand-in does its work at once, so a round has nothing queued to run. */
JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNICef_doMessageLoopWork(JNIEnv *env, jobject self) {
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNICef_shutdownNative(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	while (browsers != NULL) {
		browser *next = browsers->next;
		freeBrowser(env, browsers);
		browsers = next;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jlong JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_createBrowser(JNIEnv *env, jobject self, jstring url, jobject handler) {
	browser *b = calloc(1, sizeof *b);
	b->handler = (*env)->NewGlobalRef(env, handler);
	b->url = copyString(env, url);
	pthread_mutex_lock(&lock);
	b->next = browsers;
	browsers = b;
	pthread_mutex_unlock(&lock);
	paint(env, b);
	return (jlong) (intptr_t) b;
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_closeBrowser(JNIEnv *env, jobject self) {
	browser *b = findBrowser(env, self);
	if (b == NULL)
		return;
	pthread_mutex_lock(&lock);
	browser **link = &browsers;
	while (*link != b)
		link = &(*link)->next;
	*link = b->next;
	pthread_mutex_unlock(&lock);
	freeBrowser(env, b);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_loadURL(JNIEnv *env, jobject self, jstring url) {
	browser *b = findBrowser(env, self);
	if (b == NULL)
		return;
	free(b->url);
	b->url = copyString(env, url);
	paint(env, b);
}

JNIEXPORT jboolean JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_isReady(JNIEnv *env, jobject self) {
	browser *b = findBrowser(env, self);
	return b != NULL && b->painted ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_wasResized(JNIEnv *env, jobject self) {
	browser *b = findBrowser(env, self);
	if (b != NULL)
		paint(env, b);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_reload(JNIEnv *env, jobject self, jboolean ignoreCache) {
	Java_at_bestsolution_cef_jni_JNIBrowser_wasResized(env, self);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_sendMouseMoveEvent(JNIEnv *env, jobject self, jint x, jint y, jboolean mouseLeave) {
	fprintf(stderr, "[native stand-in] mouse move %d,%d leave=%d\n", x, y, mouseLeave);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_sendMouseWheelEvent(JNIEnv *env, jobject self, jint x, jint y, jint deltaX, jint deltaY) {
	fprintf(stderr, "[native stand-in] mouse wheel %d,%d by %d,%d\n", x, y, deltaX, deltaY);
}

JNIEXPORT void JNICALL Java_at_bestsolution_cef_jni_JNIBrowser_sendMouseClickEvent(JNIEnv *env, jobject self, jint x, jint y, jboolean mouseUp, jint clickCount) {
	browser *b = findBrowser(env, self);
	if (b == NULL)
		return;
	jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, b->handler), "getScreenPoint", "(II)Lat/bestsolution/cef/Point;");
	jobject point = (*env)->CallObjectMethod(env, b->handler, method, x, y);
	if (point == NULL)
		return;
	fprintf(stderr, "[native stand-in] mouse click %d,%d up=%d count=%d at screen point %d,%d\n",
			x, y, mouseUp, clickCount, intField(env, point, "x"), intField(env, point, "y"));
}

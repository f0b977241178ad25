/*
 * Stand-in for the native script engine of com.talridex (libtalridex.so, loaded by LaunchActivity).
 * The engine is not rebuilt: this library runs no scripts. It takes the entries the Java side calls
 * and writes one line for each call it receives into "engine.log" in the folder that launcher was
 * given (nothing is written before launcher): launcher, key, pen, frame, bluetooth and camera lines.
 * drawFrame fills the frame with one plain colour; on "data received" it reads the bytes with
 * Bluetooth5_.read, as the engine does.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define FRAME_COLOUR 0xFF203040

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char logPath[4096];

/* Writes bytes into the open log, with CR, LF and backslash escaped so one call stays one line. */
static void putEscaped(FILE *f, const char *s, size_t n) {
    for (size_t i = 0; i < n; i++) {
        if (s[i] == '\r') {
            fputs("\\r", f);
        } else if (s[i] == '\n') {
            fputs("\\n", f);
        } else if (s[i] == '\\') {
            fputs("\\\\", f);
        } else {
            fputc(s[i], f);
        }
    }
}

static FILE *openLog(void) {
    if (logPath[0] == '\0') {
        return NULL;
    }
    return fopen(logPath, "a");
}

/* Appends "<head><text>\n"; text may be NULL. */
static void record(const char *head, const char *text, size_t n) {
    pthread_mutex_lock(&lock);
    FILE *f = openLog();
    if (f != NULL) {
        fputs(head, f);
        if (text != NULL) {
            putEscaped(f, text, n);
        }
        fputc('\n', f);
        fclose(f);
    }
    pthread_mutex_unlock(&lock);
}

static void recordString(JNIEnv *env, const char *head, jstring s) {
    if (s == NULL) {
        record(head, "null", 4);
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    record(head, chars, strlen(chars));
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static void recordBytes(JNIEnv *env, const char *head, jbyteArray bytes) {
    if (bytes == NULL) {
        record(head, "null", 4);
        return;
    }
    jsize n = (*env)->GetArrayLength(env, bytes);
    jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
    record(head, (const char *) b, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
}

JNIEXPORT void JNICALL Java_com_talridex_view_WindowView_launcher(JNIEnv *env, jclass cls, jstring dirName,
        jstring moduleName, jboolean scriptEnable, jboolean isDebug, jboolean isLandscape) {
    const char *dir = (*env)->GetStringUTFChars(env, dirName, NULL);
    pthread_mutex_lock(&lock);
    snprintf(logPath, sizeof logPath, "%s/engine.log", dir);
    pthread_mutex_unlock(&lock);
    (*env)->ReleaseStringUTFChars(env, dirName, dir);

    char head[64];
    snprintf(head, sizeof head, "launcher %d %d %d ", scriptEnable, isDebug, isLandscape);
    recordString(env, head, moduleName);
}

JNIEXPORT void JNICALL Java_com_talridex_event_EventDispatcher_writeKeyBuffer(JNIEnv *env, jclass cls,
        jint keyCode) {
    char head[64];
    snprintf(head, sizeof head, "key %d", keyCode);
    record(head, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_talridex_event_EventDispatcher_writePenBuffer(JNIEnv *env, jclass cls,
        jint action, jint x, jint y) {
    char head[64];
    snprintf(head, sizeof head, "pen %d %d %d", action, x, y);
    record(head, NULL, 0);
}

JNIEXPORT void JNICALL Java_com_talridex_graphics_BrowserGraphics_drawFrame(JNIEnv *env, jclass cls,
        jintArray pixels, jint width, jint height) {
    jsize n = (*env)->GetArrayLength(env, pixels);
    jint *p = (*env)->GetIntArrayElements(env, pixels, NULL);
    for (jsize i = 0; i < n; i++) {
        p[i] = (jint) FRAME_COLOUR;
    }
    (*env)->ReleaseIntArrayElements(env, pixels, p, 0);
    char head[64];
    snprintf(head, sizeof head, "frame %d %d", width, height);
    record(head, NULL, 0);
}

/* data: null, byte[] (found devices), String[] (address, name) or the socket the data is on. */
JNIEXPORT void JNICALL Java_com_talridex_bluetooth_Bluetooth_stateChangedCallback(JNIEnv *env, jclass cls,
        jint notify, jint event, jobject data, jobject extra) {
    char head[64];
    snprintf(head, sizeof head, "bluetooth %d %d ", notify, event);
    if (data == NULL) {
        record(head, NULL, 0);
        return;
    }
    jclass bytesClass = (*env)->FindClass(env, "[B");
    jclass stringsClass = (*env)->FindClass(env, "[Ljava/lang/String;");
    if ((*env)->IsInstanceOf(env, data, bytesClass)) {
        recordBytes(env, head, (jbyteArray) data);
    } else if ((*env)->IsInstanceOf(env, data, stringsClass)) {
        jsize n = (*env)->GetArrayLength(env, (jobjectArray) data);
        char line[1024] = "";
        for (jsize i = 0; i < n; i++) {
            jstring s = (jstring) (*env)->GetObjectArrayElement(env, (jobjectArray) data, i);
            const char *chars = s == NULL ? "null" : (*env)->GetStringUTFChars(env, s, NULL);
            if (i > 0) {
                strncat(line, " ", sizeof line - strlen(line) - 1);
            }
            strncat(line, chars, sizeof line - strlen(line) - 1);
            if (s != NULL) {
                (*env)->ReleaseStringUTFChars(env, s, chars);
            }
        }
        record(head, line, strlen(line));
    } else {
        /* Data is waiting on the socket: fetch it as the engine does. */
        jclass integerClass = (*env)->FindClass(env, "java/lang/Integer");
        jint available = (*env)->CallIntMethod(env, extra,
                (*env)->GetMethodID(env, integerClass, "intValue", "()I"));
        jclass api = (*env)->FindClass(env, "com/talridex/bluetooth/Bluetooth5_");
        jmethodID read = (*env)->GetStaticMethodID(env, api, "read", "(Ljava/lang/Object;I)[B");
        jbyteArray bytes = (jbyteArray) (*env)->CallStaticObjectMethod(env, api, read, data, available);
        if ((*env)->ExceptionCheck(env)) {
            return;
        }
        recordBytes(env, head, bytes);
    }
}

JNIEXPORT void JNICALL Java_com_talridex_device_CameraController_cameraCaptureCallback(JNIEnv *env,
        jobject self, jint cbHandle, jstring videoPath) {
    char head[64];
    snprintf(head, sizeof head, "camera %d ", cbHandle);
    recordString(env, head, videoPath);
}

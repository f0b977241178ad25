/*
 * Stand-in for the native soft-token library of com.sa.itoken (libiTokenOTP.so, loaded by
 * iTokenOTPIntrf). A time-based one-time password token, written from the Java side's calls:
 * - initNativeOTP(svcId, svcPassword) sets the token up; its serial number is 12 digits taken from
 *   SHA-256("svcId:svcPassword").
 * - nativeBind(accessCode) fixes the secret: HMAC-SHA256(key = access code, data = serial number).
 *   nativeUnbind(accessCode) unbinds only with the same access code; nativeUnbindNoParam always.
 * - The OTP is 6 digits: HMAC-SHA1(secret, time step as 8 bytes big-endian) with dynamic
 *   truncation, mod 10^6; the time step is (local seconds + server offset) / 60, and the offset is
 *   set by syncNativeServTime(server seconds). getNativeOTPRemainTime gives 1..60 seconds.
 * - Bind and unbind requests are one line "op=...&svc=...&sn=...&time=..." (unbind adds the OTP).
 * - Once regNativeOTPCB is called, each bind, unbind and time sync reports its result (0 = done,
 *   else the error code) through the static Java method callStartServiceCB(svcId, result + 1).
 * Error codes: 1 not set up, 2 bad parameter, 3 not bound, 4 access code does not match. The token
 * lives in memory only, for as long as the library is loaded.
 */
#include <jni.h>
#include <openssl/hmac.h>
#include <openssl/sha.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define TIME_STEP 60
#define DIGITS 6
#define VERSION 100

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialized;
static char svcId[256];
static char serial[16];
static int bound;
static unsigned char secret[32];
static long offset;
static int callbackOn;
static char lastError[64] = "";

/* Returns code, remembering its text as the last error (code 0 leaves it). */
static int fail(int code) {
    static const char *texts[] = {"", "token not set up", "bad parameter", "token not bound",
            "access code does not match"};
    if (code != 0) {
        snprintf(lastError, sizeof lastError, "%s", texts[code]);
    }
    return code;
}

/* Copies a Java string into buf; 0 when it is null or empty. */
static int getString(JNIEnv *env, jstring s, char *buf, size_t size) {
    if (s == NULL) {
        return 0;
    }
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(buf, size, "%s", c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return buf[0] != '\0';
}

static long now(void) {
    return (long) time(NULL) + offset;
}

static void secretFor(const char *accessCode, unsigned char *out) {
    unsigned int len = 32;
    HMAC(EVP_sha256(), accessCode, (int) strlen(accessCode), (const unsigned char *) serial,
            strlen(serial), out, &len);
}

/* The OTP of the time step that holds time t, as DIGITS decimal digits. */
static void otpAt(long t, char *out) {
    unsigned char counter[8], mac[20];
    unsigned int len = sizeof mac;
    unsigned long long step = (unsigned long long) (t / TIME_STEP);
    for (int i = 7; i >= 0; i--) {
        counter[i] = (unsigned char) step;
        step >>= 8;
    }
    HMAC(EVP_sha1(), secret, sizeof secret, counter, sizeof counter, mac, &len);
    int o = mac[19] & 0x0f;
    unsigned long code = ((unsigned long) (mac[o] & 0x7f) << 24) | (mac[o + 1] << 16)
            | (mac[o + 2] << 8) | mac[o + 3];
    snprintf(out, DIGITS + 1, "%0*lu", DIGITS, code % 1000000UL);
}

/* Hands the result to the registered Java callback, outside the lock. */
static int report(JNIEnv *env, jobject self, int result) {
    pthread_mutex_lock(&lock);
    int on = callbackOn;
    char id[sizeof svcId];
    memcpy(id, svcId, sizeof id);
    pthread_mutex_unlock(&lock);
    if (on) {
        jclass c = (*env)->GetObjectClass(env, self);
        jmethodID m = (*env)->GetStaticMethodID(env, c, "callStartServiceCB", "(Ljava/lang/String;I)V");
        (*env)->CallStaticVoidMethod(env, c, m, (*env)->NewStringUTF(env, id), result + 1);
    }
    return result;
}

static void append(JNIEnv *env, jobject buffer, const char *text) {
    jclass c = (*env)->GetObjectClass(env, buffer);
    jmethodID m = (*env)->GetMethodID(env, c, "append", "(Ljava/lang/String;)Ljava/lang/StringBuffer;");
    (*env)->CallObjectMethod(env, buffer, m, (*env)->NewStringUTF(env, text));
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_initNativeOTP(JNIEnv *env, jobject self,
        jstring id, jstring password, jstring context) {
    char pw[256], text[600];
    unsigned char hash[SHA256_DIGEST_LENGTH];
    pthread_mutex_lock(&lock);
    int ret = 0;
    int hasId = getString(env, id, svcId, sizeof svcId);
    if (!hasId || !getString(env, password, pw, sizeof pw)) {
        initialized = 0;
        ret = fail(2);
    } else {
        snprintf(text, sizeof text, "%s:%s", svcId, pw);
        SHA256((const unsigned char *) text, strlen(text), hash);
        unsigned long long n = 0;
        for (int i = 0; i < 8; i++) {
            n = (n << 8) | hash[i];
        }
        snprintf(serial, sizeof serial, "%012llu", n % 1000000000000ULL);
        initialized = 1;
    }
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_uninitNativeOTP(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    initialized = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jstring JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeOTPValue(JNIEnv *env, jobject self) {
    char otp[DIGITS + 1];
    pthread_mutex_lock(&lock);
    int ok = initialized && bound;
    if (ok) {
        otpAt(now(), otp);
    } else {
        fail(initialized ? 3 : 1);
    }
    pthread_mutex_unlock(&lock);
    return ok ? (*env)->NewStringUTF(env, otp) : NULL;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeOTPRemainTime(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    long t = now();
    pthread_mutex_unlock(&lock);
    return (jint) (TIME_STEP - t % TIME_STEP);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeTimeStep(JNIEnv *env, jobject self) {
    return TIME_STEP;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeSN(JNIEnv *env, jobject self, jobject sn) {
    char text[sizeof serial];
    pthread_mutex_lock(&lock);
    int ret = initialized ? 0 : fail(1);
    memcpy(text, serial, sizeof text);
    pthread_mutex_unlock(&lock);
    if (ret == 0) {
        append(env, sn, text);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeVersion(JNIEnv *env, jobject self) {
    return VERSION;
}

JNIEXPORT jstring JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeVendor(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "stand-in");
}

JNIEXPORT jstring JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeOTPType(JNIEnv *env, jobject self) {
    return (*env)->NewStringUTF(env, "TOTP");
}

JNIEXPORT jstring JNICALL Java_com_sa_itoken_iTokenOTPIntrf_getNativeLastError(JNIEnv *env, jobject self) {
    char text[sizeof lastError];
    pthread_mutex_lock(&lock);
    memcpy(text, lastError, sizeof text);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_isNativeBinded(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int ret = initialized && bound;
    pthread_mutex_unlock(&lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_syncNativeServTime(JNIEnv *env, jobject self, jint serverTime) {
    pthread_mutex_lock(&lock);
    int ret = !initialized ? fail(1) : serverTime <= 0 ? fail(2) : 0;
    if (ret == 0) {
        offset = (long) serverTime - (long) time(NULL);
    }
    pthread_mutex_unlock(&lock);
    return report(env, self, ret);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_nativeBind(JNIEnv *env, jobject self, jstring accessCode) {
    char code[256];
    pthread_mutex_lock(&lock);
    int ret = !initialized ? fail(1) : !getString(env, accessCode, code, sizeof code) ? fail(2) : 0;
    if (ret == 0) {
        secretFor(code, secret);
        bound = 1;
    }
    pthread_mutex_unlock(&lock);
    return report(env, self, ret);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_nativeUnbind(JNIEnv *env, jobject self, jstring accessCode) {
    char code[256];
    unsigned char check[sizeof secret];
    pthread_mutex_lock(&lock);
    int ret = !initialized ? fail(1) : !bound ? fail(3) : !getString(env, accessCode, code, sizeof code) ? fail(2) : 0;
    if (ret == 0) {
        secretFor(code, check);
        if (memcmp(check, secret, sizeof secret) != 0) {
            ret = fail(4);
        } else {
            bound = 0;
            memset(secret, 0, sizeof secret);
        }
    }
    pthread_mutex_unlock(&lock);
    return report(env, self, ret);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_nativeUnbindNoParam(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int ret = !initialized ? fail(1) : !bound ? fail(3) : 0;
    if (ret == 0) {
        bound = 0;
        memset(secret, 0, sizeof secret);
    }
    pthread_mutex_unlock(&lock);
    return report(env, self, ret);
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_createNativeBindRequest(JNIEnv *env, jobject self, jobject request) {
    char text[400];
    pthread_mutex_lock(&lock);
    int ret = initialized ? 0 : fail(1);
    snprintf(text, sizeof text, "op=bind&svc=%s&sn=%s&time=%ld", svcId, serial, now());
    pthread_mutex_unlock(&lock);
    if (ret == 0) {
        append(env, request, text);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_createNativeUnbindRequest(JNIEnv *env, jobject self, jobject request) {
    char text[400], otp[DIGITS + 1];
    pthread_mutex_lock(&lock);
    int ret = !initialized ? fail(1) : !bound ? fail(3) : 0;
    if (ret == 0) {
        long t = now();
        otpAt(t, otp);
        snprintf(text, sizeof text, "op=unbind&svc=%s&sn=%s&time=%ld&otp=%s", svcId, serial, t, otp);
    }
    pthread_mutex_unlock(&lock);
    if (ret == 0) {
        append(env, request, text);
    }
    return ret;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_regNativeOTPCB(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    callbackOn = 1;
    pthread_mutex_unlock(&lock);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_sa_itoken_iTokenOTPIntrf_unregNativeOTPCB(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    callbackOn = 0;
    pthread_mutex_unlock(&lock);
    return 0;
}

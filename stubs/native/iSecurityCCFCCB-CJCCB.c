/*
 * Stand-in for the secure keyboard's native library (libiSecurityCCFCCB-CJCCB.so, loaded by
 * com.sa.isecurity.plugin.SAKbdJniLib). The keyboard's renderer is not rebuilt: the draw calls do
 * nothing. The library keeps the typed text itself; Java sees only its length and a ciphertext.
 *
 * Sessions are keyed by name: the same name gives the same handle and state, so SAEditText and
 * SAKbdActivity see each other. Settings are kept; the length limits and the content type hold.
 *
 * A touch is read on a plain key grid over the surface last given to setNativeSurfaceChanged, one
 * key per cell, row by row from the top left; '\b' deletes, '\n' closes:
 *   type 2 (numbers only), 3 columns:  123 456 789 \b0\n
 *   type 1 (upper case), 10 columns:   1234567890 QWERTYUIOP ASDFGHJKL\b ZXCVBNM.@\n
 *   other types, 10 columns:           1234567890 qwertyuiop asdfghjkl\b zxcvbnm.@\n
 * setNativeTouchPos acts on ACTION_UP and returns -1 (nothing), 1 (close) or 0 (text changed).
 *
 * The content getters never give the plain text:
 * - with a challenge code set: Base64 of the text under RC4 keyed by the first 16 bytes of SHA-1 of
 *   the challenge, the first 1024 key-stream bytes dropped (what CFCAKeyDeviceImpl.getRealPinCode
 *   decrypts);
 * - else with a public key set: Base64 of RSA (PKCS#1 v1.5) of "<magic>:<text>", for the bank's
 *   server;
 * - else, or below the minimum length: null, with the reason in getNativeLastError.
 */
#define OPENSSL_SUPPRESS_DEPRECATED
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <ctype.h>
#include <openssl/evp.h>
#include <openssl/x509.h>
#include <openssl/rc4.h>
#include <openssl/param_build.h>
#include <openssl/core_names.h>

#define SESSIONS 16
#define TEXT_MAX 64
#define FN(name) Java_com_sa_isecurity_plugin_SAKbdJniLib_##name

typedef struct {
    int used;
    char name[128];
    char accepts[128];
    char factor[128];
    short maxLength, minLength, type, style, mode;
    jboolean random, vibrator;
    jint contentType;
    unsigned char challenge[256];
    int challengeLength;
    EVP_PKEY *publicKey;
    int width, height, vertical;
    char text[TEXT_MAX + 1];
    int length;
    char error[128];
} Session;

static Session sessions[SESSIONS];

static Session *session(jint handle) {
    return handle >= 1 && handle <= SESSIONS && sessions[handle - 1].used ? &sessions[handle - 1] : NULL;
}

static void copyString(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    out[0] = 0;
    if (chars) {
        strncat(out, chars, size - 1);
        (*env)->ReleaseStringUTFChars(env, s, chars);
    }
}

JNIEXPORT jint JNICALL FN(createNativeSession)(JNIEnv *env, jobject self, jstring name) {
    char key[128];
    int empty = -1;
    copyString(env, name, key, sizeof key);
    for (int i = 0; i < SESSIONS; i++) {
        if (sessions[i].used && strcmp(sessions[i].name, key) == 0) {
            return i + 1;
        }
        if (!sessions[i].used && empty < 0) {
            empty = i;
        }
    }
    if (empty < 0) {
        return -1;
    }
    Session *s = &sessions[empty];
    memset(s, 0, sizeof *s);
    s->used = 1;
    strcpy(s->name, key);
    s->maxLength = TEXT_MAX;
    return empty + 1;
}

JNIEXPORT void JNICALL FN(destroyNativeSession)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    if (s) {
        EVP_PKEY_free(s->publicKey);
        memset(s, 0, sizeof *s);
    }
}

JNIEXPORT jlong JNICALL FN(getNativeVersion)(JNIEnv *env, jobject self, jint h) {
    return 0x010000;
}

JNIEXPORT jstring JNICALL FN(getNativeLastError)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    return (*env)->NewStringUTF(env, s ? s->error : "no such session");
}

JNIEXPORT void JNICALL FN(setNativeAccepts)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = session(h);
    if (s) copyString(env, v, s->accepts, sizeof s->accepts);
}

JNIEXPORT void JNICALL FN(setNativeKbdFactor)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = session(h);
    if (s) copyString(env, v, s->factor, sizeof s->factor);
}

JNIEXPORT void JNICALL FN(setNativeMaxLength)(JNIEnv *env, jobject self, jint h, jshort v) {
    Session *s = session(h);
    if (s) s->maxLength = v < 0 || v > TEXT_MAX ? TEXT_MAX : v;
}

JNIEXPORT void JNICALL FN(setNativeMinLength)(JNIEnv *env, jobject self, jint h, jshort v) {
    Session *s = session(h);
    if (s) s->minLength = v;
}

JNIEXPORT void JNICALL FN(setNativeKbdType)(JNIEnv *env, jobject self, jint h, jshort v) {
    Session *s = session(h);
    if (s) s->type = v;
}

JNIEXPORT void JNICALL FN(setNativeKbdStyle)(JNIEnv *env, jobject self, jint h, jshort v) {
    Session *s = session(h);
    if (s) s->style = v;
}

JNIEXPORT void JNICALL FN(setNativeMode)(JNIEnv *env, jobject self, jint h, jshort v) {
    Session *s = session(h);
    if (s) s->mode = v;
}

JNIEXPORT void JNICALL FN(setNativeKbdRandom)(JNIEnv *env, jobject self, jint h, jboolean v) {
    Session *s = session(h);
    if (s) s->random = v;
}

JNIEXPORT void JNICALL FN(setNativeKbdVibrator)(JNIEnv *env, jobject self, jint h, jboolean v) {
    Session *s = session(h);
    if (s) s->vibrator = v;
}

JNIEXPORT void JNICALL FN(setNativeContentType)(JNIEnv *env, jobject self, jint h, jint v) {
    Session *s = session(h);
    if (s) s->contentType = v;
}

JNIEXPORT void JNICALL FN(setNativeChallengeCode)(JNIEnv *env, jobject self, jint h, jbyteArray v) {
    Session *s = session(h);
    if (!s) return;
    s->challengeLength = 0;
    if (v) {
        jsize n = (*env)->GetArrayLength(env, v);
        s->challengeLength = n > (jsize) sizeof s->challenge ? (int) sizeof s->challenge : n;
        (*env)->GetByteArrayRegion(env, v, 0, s->challengeLength, (jbyte *) s->challenge);
    }
}

static jboolean setKey(Session *s, EVP_PKEY *key) {
    if (!key) {
        strcpy(s->error, "invalid public key");
        return JNI_FALSE;
    }
    EVP_PKEY_free(s->publicKey);
    s->publicKey = key;
    return JNI_TRUE;
}

/* A Base64 DER key: SubjectPublicKeyInfo or PKCS#1 RSAPublicKey. */
JNIEXPORT jboolean JNICALL FN(setNativePublicKeyDER)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = session(h);
    char b64[4096];
    unsigned char der[3072];
    if (!s) return JNI_FALSE;
    copyString(env, v, b64, sizeof b64);
    size_t n = strlen(b64);
    int len = n % 4 == 0 ? EVP_DecodeBlock(der, (unsigned char *) b64, (int) n) : -1;
    for (size_t i = n; len > 0 && i > 0 && b64[i - 1] == '='; i--) len--;
    const unsigned char *p = der, *q = der;
    EVP_PKEY *key = len > 0 ? d2i_PUBKEY(NULL, &p, len) : NULL;
    if (!key && len > 0) key = d2i_PublicKey(EVP_PKEY_RSA, NULL, &q, len);
    return setKey(s, key);
}

/* A hexadecimal RSA modulus with the public exponent 65537. */
JNIEXPORT jboolean JNICALL FN(setNativePublicKeyModulus)(JNIEnv *env, jobject self, jint h, jstring v) {
    Session *s = session(h);
    char hex[2048];
    BIGNUM *n = NULL, *e = NULL;
    EVP_PKEY *key = NULL;
    if (!s) return JNI_FALSE;
    copyString(env, v, hex, sizeof hex);
    OSSL_PARAM_BLD *build = OSSL_PARAM_BLD_new();
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "RSA", NULL);
    int digits = BN_hex2bn(&n, hex);
    if (digits > 0 && (size_t) digits == strlen(hex) && BN_dec2bn(&e, "65537")
            && OSSL_PARAM_BLD_push_BN(build, OSSL_PKEY_PARAM_RSA_N, n)
            && OSSL_PARAM_BLD_push_BN(build, OSSL_PKEY_PARAM_RSA_E, e)) {
        OSSL_PARAM *params = OSSL_PARAM_BLD_to_param(build);
        if (!params || EVP_PKEY_fromdata_init(ctx) <= 0
                || EVP_PKEY_fromdata(ctx, &key, EVP_PKEY_PUBLIC_KEY, params) <= 0) {
            key = NULL;
        }
        OSSL_PARAM_free(params);
    }
    EVP_PKEY_CTX_free(ctx);
    OSSL_PARAM_BLD_free(build);
    BN_free(n);
    BN_free(e);
    return setKey(s, key);
}

JNIEXPORT jshort JNICALL FN(getNativeContentLen)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    return s ? s->length : 0;
}

/* 0 when the length is within the limits, 1 when it is below the minimum. */
JNIEXPORT jshort JNICALL FN(getNativeVerify)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    return s && s->length >= s->minLength ? 0 : 1;
}

/* The number of kinds of character typed: digits, lower case, upper case, others. */
JNIEXPORT jchar JNICALL FN(getNativeDegree)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    int kinds[4] = {0, 0, 0, 0};
    for (int i = 0; s && i < s->length; i++) {
        unsigned char c = s->text[i];
        kinds[isdigit(c) ? 0 : islower(c) ? 1 : isupper(c) ? 2 : 3] = 1;
    }
    return kinds[0] + kinds[1] + kinds[2] + kinds[3];
}

JNIEXPORT jint JNICALL FN(clearNativePlaintext)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    if (!s) return -1;
    memset(s->text, 0, sizeof s->text);
    s->length = 0;
    return 0;
}

/* The typed text in the form of the section at the top; the caller frees it. */
static char *encrypt(Session *s, const char *magic) {
    unsigned char plain[TEXT_MAX + 300], out[1024];
    size_t length = 0;
    if (s->length < s->minLength) {
        strcpy(s->error, "input shorter than the minimum length");
        return NULL;
    }
    if (s->challengeLength > 0) {
        unsigned char digest[EVP_MAX_MD_SIZE], skipped[1024] = {0};
        RC4_KEY key;
        EVP_Digest(s->challenge, s->challengeLength, digest, NULL, EVP_sha1(), NULL);
        RC4_set_key(&key, 16, digest);
        RC4(&key, sizeof skipped, skipped, skipped);
        length = s->length;
        RC4(&key, length, (unsigned char *) s->text, out);
    } else if (s->publicKey) {
        int n = snprintf((char *) plain, sizeof plain, "%.255s:%s", magic ? magic : "", s->text);
        EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new(s->publicKey, NULL);
        length = sizeof out;
        if (!ctx || EVP_PKEY_encrypt_init(ctx) <= 0 || EVP_PKEY_CTX_set_rsa_padding(ctx, RSA_PKCS1_PADDING) <= 0
                || EVP_PKEY_encrypt(ctx, out, &length, plain, n) <= 0) {
            length = 0;
            strcpy(s->error, "RSA encryption failed");
        }
        EVP_PKEY_CTX_free(ctx);
        memset(plain, 0, sizeof plain);
        if (length == 0) return NULL;
    } else {
        strcpy(s->error, "no public key and no challenge code set");
        return NULL;
    }
    char *b64 = malloc(4 * ((length + 2) / 3) + 1);
    EVP_EncodeBlock((unsigned char *) b64, out, (int) length);
    return b64;
}

static jstring content(JNIEnv *env, jint h, jstring magic) {
    Session *s = session(h);
    char m[256];
    copyString(env, magic, m, sizeof m);
    char *b64 = s ? encrypt(s, m) : NULL;
    jstring result = b64 ? (*env)->NewStringUTF(env, b64) : NULL;
    free(b64);
    return result;
}

JNIEXPORT jstring JNICALL FN(getNativeContent)(JNIEnv *env, jobject self, jint h, jstring magic) {
    return content(env, h, magic);
}

JNIEXPORT jstring JNICALL FN(getNativePinContent)(JNIEnv *env, jobject self, jint h, jstring magic) {
    return content(env, h, magic);
}

/* The Base64 text as bytes (no magic). */
JNIEXPORT jbyteArray JNICALL FN(getNativeEncryptedPinCode)(JNIEnv *env, jobject self, jint h) {
    Session *s = session(h);
    char *b64 = s ? encrypt(s, "") : NULL;
    jbyteArray result = NULL;
    if (b64) {
        result = (*env)->NewByteArray(env, (jsize) strlen(b64));
        (*env)->SetByteArrayRegion(env, result, 0, (jsize) strlen(b64), (jbyte *) b64);
        free(b64);
    }
    return result;
}

JNIEXPORT void JNICALL FN(setNativeSurfaceCreated)(JNIEnv *env, jobject self, jint h) {
}

JNIEXPORT void JNICALL FN(setNativeSurfaceChanged)(JNIEnv *env, jobject self, jint h, jint w, jint ht, jint vertical) {
    Session *s = session(h);
    if (s) {
        s->width = w;
        s->height = ht;
        s->vertical = vertical;
    }
}

JNIEXPORT void JNICALL FN(setNativeDrawFrame)(JNIEnv *env, jobject self, jint h) {
}

JNIEXPORT void JNICALL FN(setNativeDrawPopFrame)(JNIEnv *env, jobject self, jint h) {
}

JNIEXPORT void JNICALL FN(setNativeSurfacePopCreated)(JNIEnv *env, jobject self, jint h) {
}

JNIEXPORT void JNICALL FN(setNativeSurfacePopChanged)(JNIEnv *env, jobject self, jint h, jint w, jint ht) {
}

/* Whether the content type (bits 1 digits, 2 letters, 4 others; 0 any) lets the key in. */
static int allowed(const Session *s, unsigned char c) {
    int kind = isdigit(c) ? 1 : isalpha(c) ? 2 : 4;
    return s->contentType == 0 || (s->contentType & kind);
}

JNIEXPORT jint JNICALL FN(setNativeTouchPos)(JNIEnv *env, jobject self, jint h, jint action, jfloat x, jfloat y) {
    static const char *const layouts[] = {
        "1234567890qwertyuiopasdfghjkl\bzxcvbnm.@\n",
        "1234567890QWERTYUIOPASDFGHJKL\bZXCVBNM.@\n",
        "123456789\b0\n",
    };
    Session *s = session(h);
    if (!s || action != 1 || s->width <= 0 || s->height <= 0 || x < 0 || y < 0 || x >= s->width || y >= s->height) {
        return -1;
    }
    int layout = s->type == 1 || s->type == 2 ? s->type : 0;
    int columns = layout == 2 ? 3 : 10;
    int rows = (int) strlen(layouts[layout]) / columns;
    char key = layouts[layout][(int) (y * rows / s->height) * columns + (int) (x * columns / s->width)];
    if (key == '\n') {
        return 1;
    }
    if (key == '\b') {
        if (s->length == 0) return -1;
        s->text[--s->length] = 0;
        return 0;
    }
    if (s->length >= s->maxLength || !allowed(s, (unsigned char) key)) {
        return -1;
    }
    s->text[s->length++] = key;
    return 0;
}

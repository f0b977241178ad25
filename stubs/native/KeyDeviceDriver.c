/*
 * Stand-in for the mobile-certificate device library libKeyDeviceDriver.so, which
 * cfca.mobile.keydevice.NativeKeyDeviceDriver loads; written from its Java callers. It is a soft
 * device: one RSA key, kept encrypted under the PIN (PKCS#8 with AES-256), its public key and the
 * certificates imported for it, all in the folder keydevice/ of the files folder of the Context it
 * is handed. The RSA work is OpenSSL's (libcrypto). A wrong PIN is refused with -2 and costs one of
 * 6 tries (a right one gives them back); with none left every PIN call answers -3 until a new key
 * is made. Each call answers a JniResult: errorCode 0 on success, -40001 when there is no
 * certificate file, otherwise the codes of cfca.mobile.exception.CodeException.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>
#include <openssl/evp.h>
#include <openssl/objects.h>
#include <openssl/pem.h>
#include <openssl/rsa.h>
#include <openssl/x509.h>

#define OK 0
#define ERR_DEVICE -1
#define ERR_PIN -2
#define ERR_LOCKED -3
#define ERR_CERT -5
#define ERR_ALG -6
#define ERR_PARAM -7
#define ERR_NO_FILE -40001
#define MAX_TRIES 6

/* the device folder of the last Context seen (getPasswordCanRetries is handed none) */
static char dir[1024];

static jobject result(JNIEnv *env, long code) {
    jclass c = (*env)->FindClass(env, "cfca/mobile/keydevice/JniResult");
    jobject r = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    (*env)->SetLongField(env, r, (*env)->GetFieldID(env, c, "errorCode", "J"), code);
    return r;
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
    jbyteArray a = (*env)->NewByteArray(env, n);
    (*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
    return a;
}

static void set_field(JNIEnv *env, jobject r, const char *name, const char *sig, jobject value) {
    jclass c = (*env)->GetObjectClass(env, r);
    (*env)->SetObjectField(env, r, (*env)->GetFieldID(env, c, name, sig), value);
}

/* Byte array contents, NUL-terminated, or NULL for null. */
static unsigned char *array(JNIEnv *env, jbyteArray a, size_t *len) {
    if (a == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, a);
    unsigned char *b = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) b);
    b[*len] = 0;
    return b;
}

static char *string(JNIEnv *env, jstring s) {
    if (s == NULL) return NULL;
    const char *c = (*env)->GetStringUTFChars(env, s, NULL);
    char *copy = strdup(c);
    (*env)->ReleaseStringUTFChars(env, s, c);
    return copy;
}

/* Takes the device folder from context.getFilesDir(); 0 without a Context. */
static int open_dir(JNIEnv *env, jobject context) {
    if (context == NULL) return 0;
    jclass c = (*env)->GetObjectClass(env, context);
    jobject f = (*env)->CallObjectMethod(env, context,
            (*env)->GetMethodID(env, c, "getFilesDir", "()Ljava/io/File;"));
    jstring p = (jstring) (*env)->CallObjectMethod(env, f,
            (*env)->GetMethodID(env, (*env)->GetObjectClass(env, f), "getPath", "()Ljava/lang/String;"));
    char *files = string(env, p);
    mkdir(files, 0700);
    snprintf(dir, sizeof dir, "%s/keydevice", files);
    mkdir(dir, 0700);
    free(files);
    return 1;
}

static unsigned char *read_file(const char *name, size_t *len) {
    char path[1100];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    FILE *f = fopen(path, "rb");
    if (f == NULL) return NULL;
    fseek(f, 0, SEEK_END);
    *len = ftell(f);
    rewind(f);
    unsigned char *b = malloc(*len + 1);
    *len = fread(b, 1, *len, f);
    b[*len] = 0;
    fclose(f);
    return b;
}

static int write_file(const char *name, const void *b, size_t len) {
    char path[1100];
    snprintf(path, sizeof path, "%s/%s", dir, name);
    if (len == 0) return unlink(path) == 0;
    FILE *f = fopen(path, "wb");
    if (f == NULL) return 0;
    int ok = fwrite(b, 1, len, f) == len;
    return fclose(f) == 0 && ok;
}

static int tries(void) {
    size_t len;
    unsigned char *b = read_file("tries", &len);
    int n = b ? atoi((char *) b) : MAX_TRIES;
    free(b);
    return n;
}

static void set_tries(int n) {
    char s[16];
    write_file("tries", s, snprintf(s, sizeof s, "%d", n));
}

/* Writes the private key encrypted under the PIN. */
static int save_key(EVP_PKEY *k, const char *pin) {
    BIO *b = BIO_new(BIO_s_mem());
    char *data;
    int ok = i2d_PKCS8PrivateKey_bio(b, k, EVP_aes_256_cbc(), (char *) pin, strlen(pin), NULL, NULL);
    long len = BIO_get_mem_data(b, &data);
    ok = ok && write_file("key", data, len);
    BIO_free(b);
    return ok;
}

/* The private key opened with the PIN, or NULL with *code telling why. */
static EVP_PKEY *load_key(const char *pin, long *code) {
    size_t len;
    int n = tries();
    if (n <= 0) {
        *code = ERR_LOCKED;
        return NULL;
    }
    unsigned char *der = read_file("key", &len);
    if (der == NULL) {
        *code = ERR_DEVICE;
        return NULL;
    }
    BIO *b = BIO_new_mem_buf(der, len);
    EVP_PKEY *k = d2i_PKCS8PrivateKey_bio(b, NULL, NULL, (void *) pin);
    BIO_free(b);
    free(der);
    if (k == NULL) {
        set_tries(n - 1);
        *code = ERR_PIN;
    } else if (n < MAX_TRIES) {
        set_tries(MAX_TRIES);
    }
    return k;
}

JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_isConnected(JNIEnv *env, jobject self) {
    jobject r = result(env, OK);
    jclass c = (*env)->GetObjectClass(env, r);
    (*env)->SetBooleanField(env, r, (*env)->GetFieldID(env, c, "boolResult", "Z"), JNI_TRUE);
    return r;
}

/* A new key under the PIN; answers its public key as a PKCS#1 RSAPublicKey. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_createRSAKey(JNIEnv *env, jobject self,
        jstring jpin, jobject context, jint bits) {
    char *pin = string(env, jpin);
    if (pin == NULL || *pin == 0 || !open_dir(env, context)) {
        free(pin);
        return result(env, ERR_PARAM);
    }
    EVP_PKEY *k = EVP_RSA_gen(bits);
    unsigned char *spki = NULL, *pub = NULL;
    int spkilen = k ? i2d_PUBKEY(k, &spki) : 0;
    int publen = k ? i2d_PublicKey(k, &pub) : 0;
    int ok = spkilen > 0 && publen > 0 && save_key(k, pin) && write_file("pub", spki, spkilen);
    jobject r = result(env, ok ? OK : ERR_DEVICE);
    if (ok) {
        set_tries(MAX_TRIES);
        set_field(env, r, "byteResult", "[B", bytes(env, pub, publen));
    }
    OPENSSL_free(spki);
    OPENSSL_free(pub);
    EVP_PKEY_free(k);
    free(pin);
    return r;
}

/* Keeps a certificate whose public key is the device's key. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_importX509Certificate(JNIEnv *env,
        jobject self, jbyteArray jder, jobject context) {
    size_t len = 0, publen = 0, oldlen = 0;
    unsigned char *der = array(env, jder, &len);
    if (der == NULL || !open_dir(env, context)) {
        free(der);
        return result(env, ERR_PARAM);
    }
    const unsigned char *p = der;
    X509 *x = d2i_X509(NULL, &p, len);
    unsigned char *pub = read_file("pub", &publen);
    const unsigned char *q = pub;
    EVP_PKEY *k = pub ? d2i_PUBKEY(NULL, &q, publen) : NULL;
    long code = x == NULL ? ERR_CERT : k == NULL ? ERR_DEVICE : EVP_PKEY_eq(X509_get0_pubkey(x), k) != 1 ? ERR_CERT : OK;
    if (code == OK) {
        unsigned char *old = read_file("certs", &oldlen);
        unsigned char *all = malloc(oldlen + len);
        if (old != NULL) memcpy(all, old, oldlen);
        memcpy(all + oldlen, der, len);
        code = write_file("certs", all, oldlen + len) ? OK : ERR_DEVICE;
        free(old);
        free(all);
    }
    X509_free(x);
    EVP_PKEY_free(k);
    free(pub);
    free(der);
    return result(env, code);
}

/* listByte: the DER certificates, in the order imported. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_getX509Certificates(JNIEnv *env,
        jobject self, jobject context) {
    size_t len = 0;
    if (!open_dir(env, context)) return result(env, ERR_PARAM);
    unsigned char *certs = read_file("certs", &len);
    if (certs == NULL) return result(env, ERR_NO_FILE);
    jclass lc = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, lc, (*env)->GetMethodID(env, lc, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, lc, "add", "(Ljava/lang/Object;)Z");
    const unsigned char *p = certs, *end = certs + len;
    while (p < end) {
        const unsigned char *start = p;
        X509 *x = d2i_X509(NULL, &p, end - start);
        if (x == NULL) break;
        X509_free(x);
        (*env)->CallBooleanMethod(env, list, add, bytes(env, start, p - start));
    }
    free(certs);
    jobject r = result(env, OK);
    set_field(env, r, "listByte", "Ljava/util/List;", list);
    return r;
}

/* byteResult: the PKCS#1 v1.5 signature of data with the hash whose OID is given. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_signMessage(JNIEnv *env, jobject self,
        jbyteArray cert, jstring jpin, jobject context, jbyteArray jdata, jstring jhash, jstring message) {
    size_t len = 0, siglen = 0;
    long code = OK;
    char *pin = string(env, jpin), *hash = string(env, jhash);
    unsigned char *data = array(env, jdata, &len), *sig = NULL;
    ASN1_OBJECT *oid = hash ? OBJ_txt2obj(hash, 1) : NULL;
    const EVP_MD *md = oid ? EVP_get_digestbyobj(oid) : NULL;
    EVP_PKEY *k = NULL;
    if (pin == NULL || data == NULL || !open_dir(env, context)) code = ERR_PARAM;
    else if (md == NULL) code = ERR_ALG;
    else if ((k = load_key(pin, &code)) != NULL) {
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        siglen = EVP_PKEY_get_size(k);
        sig = malloc(siglen);
        if (EVP_DigestSignInit(ctx, NULL, md, NULL, k) != 1 || EVP_DigestSign(ctx, sig, &siglen, data, len) != 1)
            code = ERR_DEVICE;
        EVP_MD_CTX_free(ctx);
    }
    jobject r = result(env, code);
    if (code == OK) set_field(env, r, "byteResult", "[B", bytes(env, sig, siglen));
    EVP_PKEY_free(k);
    ASN1_OBJECT_free(oid);
    free(sig);
    free(data);
    free(hash);
    free(pin);
    return r;
}

/* Encrypts the key under the new PIN once the old one opens it. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_changePassword(JNIEnv *env, jobject self,
        jbyteArray cert, jstring jold, jstring jnew, jobject context) {
    long code = OK;
    char *old = string(env, jold), *pin = string(env, jnew);
    EVP_PKEY *k = NULL;
    if (old == NULL || pin == NULL || *pin == 0 || !open_dir(env, context)) code = ERR_PARAM;
    else if ((k = load_key(old, &code)) != NULL && !save_key(k, pin)) code = ERR_DEVICE;
    EVP_PKEY_free(k);
    free(old);
    free(pin);
    return result(env, code);
}

JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_getPasswordCanRetries(JNIEnv *env,
        jobject self, jbyteArray cert) {
    if (*dir == 0) return result(env, ERR_DEVICE);
    jobject r = result(env, OK);
    jclass c = (*env)->GetObjectClass(env, r);
    (*env)->SetIntField(env, r, (*env)->GetFieldID(env, c, "iResult", "I"), tries());
    return r;
}

/* Removes the certificate once the PIN opens the key; the key stays. */
JNIEXPORT jobject JNICALL Java_cfca_mobile_keydevice_NativeKeyDeviceDriver_deleteCertificate(JNIEnv *env,
        jobject self, jbyteArray jcert, jstring jpin, jobject context) {
    size_t len = 0, certslen = 0;
    long code = OK;
    char *pin = string(env, jpin);
    unsigned char *cert = array(env, jcert, &len), *certs = NULL;
    EVP_PKEY *k = NULL;
    if (pin == NULL || cert == NULL || !open_dir(env, context)) code = ERR_PARAM;
    else if ((k = load_key(pin, &code)) != NULL) {
        certs = read_file("certs", &certslen);
        unsigned char *p = certs, *end = certs + certslen;
        code = ERR_CERT;
        while (certs != NULL && p < end) {
            const unsigned char *q = p;
            X509 *x = d2i_X509(NULL, &q, end - p);
            if (x == NULL) break;
            X509_free(x);
            if ((size_t) (q - p) == len && memcmp(p, cert, len) == 0) {
                memmove(p, q, end - q);
                code = write_file("certs", certs, certslen - len) ? OK : ERR_DEVICE;
                break;
            }
            p = (unsigned char *) q;
        }
    }
    EVP_PKEY_free(k);
    free(certs);
    free(cert);
    free(pin);
    return result(env, code);
}

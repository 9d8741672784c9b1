/*
 * wellcrypto: the native side of com.velvitia.wellcrypto.NativeUtils, on OpenSSL 3 libcrypto.
 * Strings cross as standard UTF-8 (not JNI's modified UTF-8); hex is lowercase.
 * Encryption: AES-256-CBC/PKCS#7 with a fresh key and IV, the key wrapped by RSA-OAEP (SHA-1, MGF1-SHA-1)
 * for the recipient's public key PEM text; decryption uses <dir>/private.pem.
 */
#include <fcntl.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <openssl/crypto.h>
#include <openssl/evp.h>
#include <openssl/pem.h>
#include <openssl/rand.h>
#include <openssl/rsa.h>
#include "com_velvitia_wellcrypto_NativeUtils.h"

#define FN(name) JNICALL Java_com_velvitia_wellcrypto_NativeUtils__1##name

/* The UTF-8 bytes of s (String.getBytes("UTF-8")), NUL-terminated; NULL for a null s. */
static char *utf8(JNIEnv *env, jstring s, size_t *len)
{
    if (s == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, s), "getBytes", "(Ljava/lang/String;)[B");
    jbyteArray b = (*env)->CallObjectMethod(env, s, m, (*env)->NewStringUTF(env, "UTF-8"));
    if ((*env)->ExceptionCheck(env)) return NULL;
    jsize n = (*env)->GetArrayLength(env, b);
    char *p = malloc(n + 1);
    if (p) {
        (*env)->GetByteArrayRegion(env, b, 0, n, (jbyte *)p);
        p[n] = 0;
        if (len) *len = n;
    }
    return p;
}

/* new String(s, "UTF-8"); NULL for a NULL s. */
static jstring jstr(JNIEnv *env, const char *s)
{
    if (s == NULL) return NULL;
    jsize n = (jsize)strlen(s);
    jbyteArray b = (*env)->NewByteArray(env, n);
    jclass c = (*env)->FindClass(env, "java/lang/String");
    jmethodID m = (*env)->GetMethodID(env, c, "<init>", "([BLjava/lang/String;)V");
    (*env)->SetByteArrayRegion(env, b, 0, n, (const jbyte *)s);
    return (*env)->NewObject(env, c, m, b, (*env)->NewStringUTF(env, "UTF-8"));
}

static jobjectArray strings(JNIEnv *env, int n, const char **v)
{
    jobjectArray a = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; a && i < n; i++) (*env)->SetObjectArrayElement(env, a, i, jstr(env, v[i]));
    return a;
}

static char *hex(const unsigned char *b, size_t n)
{
    char *h = malloc(2 * n + 1);
    for (size_t i = 0; h && i < n; i++) sprintf(h + 2 * i, "%02x", b[i]);
    if (h) h[2 * n] = 0;
    return h;
}

static char *cat(const char *a, const char *b, const char *c)
{
    char *s = malloc(strlen(a) + strlen(b) + strlen(c) + 1);
    if (s) sprintf(s, "%s%s%s", a, b, c);
    return s;
}

/* dir and name joined by exactly one '/'. */
static char *path_in(const char *dir, const char *name)
{
    size_t n = strlen(dir);
    return cat(dir, n && dir[n - 1] == '/' ? "" : "/", name);
}

static unsigned char *read_file(const char *path, size_t *len)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    unsigned char *b = NULL;
    long n = -1;
    if (f && fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0
        && (b = malloc((size_t)n + 1)) && fread(b, 1, n, f) == (size_t)n) *len = n;
    else { free(b); b = NULL; }
    if (f) fclose(f);
    return b;
}

/* Writes b[n] to f and closes it; 1 on success. */
static int write_file(FILE *f, const void *b, size_t n)
{
    int ok = f && fwrite(b, 1, n, f) == n;
    if (f && fclose(f)) ok = 0;
    return ok;
}

static jstring digest(JNIEnv *env, const void *in, size_t n, const EVP_MD *md)
{
    unsigned char d[EVP_MAX_MD_SIZE];
    unsigned int dn;
    char *h = in && EVP_Digest(in, n, d, &dn, md, NULL) ? hex(d, dn) : NULL;
    jstring r = jstr(env, h);
    free(h);
    return r;
}

static jstring string_digest(JNIEnv *env, jstring s, const EVP_MD *md)
{
    size_t n = 0;
    char *in = utf8(env, s, &n);
    jstring r = digest(env, in, n, md);
    free(in);
    return r;
}

/* A context for RSA-OAEP with SHA-1 and MGF1-SHA-1 on key k; NULL if k is NULL. */
static EVP_PKEY_CTX *oaep(EVP_PKEY *k, int decrypt)
{
    EVP_PKEY_CTX *c = k ? EVP_PKEY_CTX_new(k, NULL) : NULL;
    if (c && ((decrypt ? EVP_PKEY_decrypt_init(c) : EVP_PKEY_encrypt_init(c)) <= 0
              || EVP_PKEY_CTX_set_rsa_padding(c, RSA_PKCS1_OAEP_PADDING) <= 0
              || EVP_PKEY_CTX_set_rsa_oaep_md(c, EVP_sha1()) <= 0)) {
        EVP_PKEY_CTX_free(c);
        c = NULL;
    }
    return c;
}

/* AES-256-CBC/PKCS#7 of in[n] into out (room for n + 16); the output length, or -1. */
static int aes(int encrypt, const unsigned char *k, const unsigned char *iv, const unsigned char *in, size_t n, unsigned char *out)
{
    EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
    int a = 0, b = 0;
    int ok = c && EVP_CipherInit_ex(c, EVP_aes_256_cbc(), NULL, k, iv, encrypt)
             && EVP_CipherUpdate(c, out, &a, in, (int)n) && EVP_CipherFinal_ex(c, out + a, &b);
    EVP_CIPHER_CTX_free(c);
    return ok ? a + b : -1;
}

/* Encrypts in[n] for the public key text jpub: {hex ciphertext, keyHex, ivHex}, or with outpath given
 * the raw ciphertext goes there and outpath takes the hex's place; {error} on failure. */
static jobjectArray encrypt(JNIEnv *env, const unsigned char *in, size_t n, jstring jpub, const char *outpath)
{
    char *pem = utf8(env, jpub, NULL), *data = NULL, *keyhex = NULL, *ivhex = NULL;
    BIO *bio = pem ? BIO_new_mem_buf(pem, -1) : NULL;
    EVP_PKEY *pub = bio ? PEM_read_bio_PUBKEY(bio, NULL, NULL, NULL) : NULL;
    EVP_PKEY_CTX *pc = oaep(pub, 0);
    unsigned char k[32], iv[16], w[512], *c = in ? malloc(n + 16) : NULL;
    size_t wn = sizeof w;
    int cn = -1;
    const char *err = NULL;
    if (!in) err = "cannot read input";
    else if (!pc) err = "bad public key";
    else if (!c || RAND_bytes(k, sizeof k) != 1 || RAND_bytes(iv, sizeof iv) != 1
             || EVP_PKEY_encrypt(pc, w, &wn, k, sizeof k) <= 0 || (cn = aes(1, k, iv, in, n, c)) < 0) err = "encryption failed";
    else if (outpath ? !write_file(fopen(outpath, "wb"), c, cn) : !(data = hex(c, cn))) err = "cannot write ciphertext";
    else if (!(keyhex = hex(w, wn)) || !(ivhex = hex(iv, sizeof iv))) err = "out of memory";
    const char *ok[3] = { outpath ? outpath : data, keyhex, ivhex };
    jobjectArray r = err ? strings(env, 1, &err) : strings(env, 3, ok);
    EVP_PKEY_CTX_free(pc);
    EVP_PKEY_free(pub);
    BIO_free(bio);
    free(pem); free(c); free(data); free(keyhex); free(ivhex);
    return r;
}

/* Unwraps the AES key from jkey with <dir>/private.pem and decrypts in[n] into a new buffer
 * (*outn bytes); NULL on any failure. */
static unsigned char *decrypt(JNIEnv *env, jstring jkey, jstring jiv, const char *dir, const unsigned char *in, size_t n, int *outn)
{
    char *keyhex = utf8(env, jkey, NULL), *ivhex = utf8(env, jiv, NULL), *p = dir ? path_in(dir, "private.pem") : NULL;
    FILE *f = p ? fopen(p, "r") : NULL;
    EVP_PKEY *priv = f ? PEM_read_PrivateKey(f, NULL, NULL, NULL) : NULL;
    EVP_PKEY_CTX *pc = oaep(priv, 1);
    long wn = 0, ivn = 0;
    unsigned char *w = keyhex ? OPENSSL_hexstr2buf(keyhex, &wn) : NULL;
    unsigned char *iv = ivhex ? OPENSSL_hexstr2buf(ivhex, &ivn) : NULL;
    unsigned char k[512], *out = in && pc && w && iv && ivn == 16 ? malloc(n + 16) : NULL;
    size_t kn = sizeof k;
    if (out && (EVP_PKEY_decrypt(pc, k, &kn, w, wn) <= 0 || kn != 32 || (*outn = aes(0, k, iv, in, n, out)) < 0)) {
        free(out);
        out = NULL;
    }
    if (f) fclose(f);
    EVP_PKEY_CTX_free(pc);
    EVP_PKEY_free(priv);
    OPENSSL_free(w); OPENSSL_free(iv);
    free(keyhex); free(ivhex); free(p);
    return out;
}

/* Writes key k to <dir>/name as PEM (private: PKCS#8, mode 0600; public: SubjectPublicKeyInfo). */
static int write_pem(const char *dir, const char *name, EVP_PKEY *k, int private)
{
    char *p = path_in(dir, name);
    int fd = p ? open(p, O_WRONLY | O_CREAT | O_TRUNC, private ? 0600 : 0644) : -1;
    FILE *f = fd >= 0 ? fdopen(fd, "w") : NULL;
    int ok = f && (private ? PEM_write_PKCS8PrivateKey(f, k, NULL, NULL, 0, NULL, NULL) : PEM_write_PUBKEY(f, k));
    if (f) { if (fclose(f)) ok = 0; } else if (fd >= 0) close(fd);
    free(p);
    return ok;
}

JNIEXPORT jstring FN(checkJNI)(JNIEnv *env, jclass cls)
{
    return jstr(env, "wellcrypto OK");
}

JNIEXPORT jboolean FN(generateRSAKeys)(JNIEnv *env, jclass cls, jstring jdir)
{
    char *dir = utf8(env, jdir, NULL);
    EVP_PKEY *k = dir ? EVP_RSA_gen(2048) : NULL;
    int ok = k && write_pem(dir, "public.pem", k, 0) && write_pem(dir, "private.pem", k, 1);
    EVP_PKEY_free(k);
    free(dir);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jstring FN(md5String)(JNIEnv *env, jclass cls, jstring s)
{
    return string_digest(env, s, EVP_md5());
}

JNIEXPORT jstring FN(sha3256String)(JNIEnv *env, jclass cls, jstring s)
{
    return string_digest(env, s, EVP_sha3_256());
}

JNIEXPORT jstring FN(sha3512String)(JNIEnv *env, jclass cls, jstring s)
{
    return string_digest(env, s, EVP_sha3_512());
}

JNIEXPORT jstring FN(stringSHA1)(JNIEnv *env, jclass cls, jstring s)
{
    return string_digest(env, s, EVP_sha1());
}

/* "" when the file can't be read: the wrapper lowercases the answer. */
JNIEXPORT jstring FN(fileSHA1)(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = utf8(env, jpath, NULL);
    size_t n = 0;
    unsigned char *in = read_file(path, &n);
    jstring r = in ? digest(env, in, n, EVP_sha1()) : jstr(env, "");
    free(in); free(path);
    return r;
}

JNIEXPORT jobjectArray FN(aesEncryptString)(JNIEnv *env, jclass cls, jstring s, jstring jpub)
{
    size_t n = 0;
    char *in = utf8(env, s, &n);
    jobjectArray r = encrypt(env, (unsigned char *)in, n, jpub, NULL);
    free(in);
    return r;
}

/* The ciphertext goes to <input>.enc; the input stays as it is. */
JNIEXPORT jobjectArray FN(aesEncryptFile)(JNIEnv *env, jclass cls, jstring jpath, jstring jpub)
{
    char *path = utf8(env, jpath, NULL), *out = path ? cat(path, "", ".enc") : NULL;
    size_t n = 0;
    unsigned char *in = read_file(path, &n);
    jobjectArray r = encrypt(env, in, n, jpub, out);
    free(in); free(out); free(path);
    return r;
}

JNIEXPORT jbyteArray FN(aesDecryptString)(JNIEnv *env, jclass cls, jstring jdata, jstring jkey, jstring jiv, jstring jdir)
{
    char *datahex = utf8(env, jdata, NULL), *dir = utf8(env, jdir, NULL);
    long n = 0;
    int pn = 0;
    unsigned char *in = datahex ? OPENSSL_hexstr2buf(datahex, &n) : NULL;
    unsigned char *plain = in ? decrypt(env, jkey, jiv, dir, in, n, &pn) : NULL;
    jbyteArray r = plain ? (*env)->NewByteArray(env, pn) : NULL;
    if (r) (*env)->SetByteArrayRegion(env, r, 0, pn, (const jbyte *)plain);
    OPENSSL_free(in);
    free(plain); free(datahex); free(dir);
    return r;
}

/* The plaintext goes to a new dec_XXXXXX file in the key folder; its path, or null. */
JNIEXPORT jstring FN(aesDecryptFile)(JNIEnv *env, jclass cls, jstring jpath, jstring jkey, jstring jiv, jstring jdir)
{
    char *path = utf8(env, jpath, NULL), *dir = utf8(env, jdir, NULL), *out = dir ? path_in(dir, "dec_XXXXXX") : NULL;
    size_t n = 0;
    int pn = 0, fd = -1;
    unsigned char *in = read_file(path, &n), *plain = in ? decrypt(env, jkey, jiv, dir, in, n, &pn) : NULL;
    if (plain && out && (fd = mkstemp(out)) >= 0 && !write_file(fdopen(fd, "wb"), plain, pn)) {
        unlink(out);
        fd = -1;
    }
    jstring r = fd >= 0 ? jstr(env, out) : NULL;
    free(in); free(plain); free(out); free(dir); free(path);
    return r;
}

/* Standard padded base64 without line breaks; null on failure. */
JNIEXPORT jstring FN(fileToBase64String)(JNIEnv *env, jclass cls, jstring jpath)
{
    char *path = utf8(env, jpath, NULL), *b64 = NULL;
    size_t n = 0;
    unsigned char *in = read_file(path, &n);
    if (in && (b64 = malloc(4 * ((n + 2) / 3) + 1))) EVP_EncodeBlock((unsigned char *)b64, in, (int)n);
    jstring r = jstr(env, b64);
    free(b64); free(in); free(path);
    return r;
}

/* Decodes into the file at jpath (created or truncated); the path, or null on failure. */
JNIEXPORT jstring FN(Base64StringToFile)(JNIEnv *env, jclass cls, jstring jb64, jstring jpath)
{
    char *b64 = utf8(env, jb64, NULL), *path = utf8(env, jpath, NULL);
    size_t n = b64 ? strlen(b64) : 0;
    unsigned char *out = b64 ? malloc(n / 4 * 3 + 1) : NULL;
    int len = out ? EVP_DecodeBlock(out, (unsigned char *)b64, (int)n) : -1;
    /* EVP_DecodeBlock counts the '=' padding as decoded bytes. */
    if (len > 0) len -= (b64[n - 1] == '=') + (n > 1 && b64[n - 2] == '=');
    int ok = len >= 0 && path && write_file(fopen(path, "wb"), out, len);
    free(out); free(b64); free(path);
    return ok ? jpath : NULL;
}

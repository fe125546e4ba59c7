/*
 * Stand-in for the native software crypto engine "swsoft_engine" (libswsoft_engine.so) that
 * com.icbc.engine.ICBC_SWSOFT_JNI binds. Built on OpenSSL 3 (SM2, SM3, SM4, 3DES, AES, HMAC).
 *
 * Every call answers one packed byte array, little-endian ints:
 *   [0..4) return code; 0 = success, otherwise the reply ends here;
 *   [4..8) description length, [8..136) description in a fixed 128-byte slot,
 *   [136..140) output length, [140..) output.
 * Arguments as the project passes them: the int after the input is the algorithm id (lengths
 * come from the arrays), the key is hex (SM2 public "04"||X||Y, SM2 private d, symmetric raw
 * key), keyDesc is the IV (null = zero IV).
 * Symmetric algorithm id, hex AAPPM: AA 10 SM4 / 20 3DES / 40 AES; PP 10 none / 20 PKCS#5-7 /
 * 40 X9.23; M 1 ECB / 2 CBC. SM2 is 0x01000100, the ciphertext DER
 * SEQUENCE{INTEGER x, INTEGER y, OCTET STRING C3, OCTET STRING C2}. MAC id 1 is HMAC-SM3.
 * Sign, verify, MAC verify and digest are not offered by this stand-in: they answer
 * SDR_NOTSUPPORT.
 */
#include <jni.h>
#include <string.h>
#include <stdio.h>
#include <stdlib.h>
#include <openssl/evp.h>
#include <openssl/hmac.h>
#include <openssl/core_names.h>
#include <openssl/param_build.h>

#define SDR_BASE          0x01000000
#define SDR_UNKNOWERR     (SDR_BASE + 0x01)
#define SDR_NOTSUPPORT    (SDR_BASE + 0x02)
#define SDR_ALGNOTSUPPORT (SDR_BASE + 0x09)
#define SDR_PKOPERR       (SDR_BASE + 0x0B)
#define SDR_SKOPERR       (SDR_BASE + 0x0C)
#define SDR_SYMOPERR      (SDR_BASE + 0x0F)
#define SDR_KEYERR        (SDR_BASE + 0x15)

#define SM2_ALG_ID 0x01000100
#define DESC_SLOT 128

static void put_int(unsigned char *p, int v)
{
    p[0] = v & 0xff;
    p[1] = (v >> 8) & 0xff;
    p[2] = (v >> 16) & 0xff;
    p[3] = (v >> 24) & 0xff;
}

static jbyteArray reply_error(JNIEnv *env, int rv)
{
    unsigned char b[4];
    jbyteArray r = (*env)->NewByteArray(env, 4);
    put_int(b, rv);
    (*env)->SetByteArrayRegion(env, r, 0, 4, (jbyte *)b);
    return r;
}

static jbyteArray reply_ok(JNIEnv *env, const char *desc, const unsigned char *out, int outLen)
{
    int len = 140 + outLen;
    int dl = (int)strlen(desc);
    unsigned char *b = calloc(1, len);
    jbyteArray r;
    put_int(b, 0);
    put_int(b + 4, dl);
    memcpy(b + 8, desc, dl);
    put_int(b + 8 + DESC_SLOT, outLen);
    memcpy(b + 140, out, outLen);
    r = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, r, 0, len, (jbyte *)b);
    free(b);
    return r;
}

/* Copies a Java byte array; *len gets its length (0 and NULL for null). */
static unsigned char *get_bytes(JNIEnv *env, jbyteArray a, int *len)
{
    unsigned char *p;
    *len = 0;
    if (a == NULL)
        return NULL;
    *len = (*env)->GetArrayLength(env, a);
    p = malloc(*len + 1);
    (*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *)p);
    return p;
}

static int nibble(char c)
{
    if (c >= '0' && c <= '9')
        return c - '0';
    if (c >= 'a' && c <= 'f')
        return c - 'a' + 10;
    if (c >= 'A' && c <= 'F')
        return c - 'A' + 10;
    return -1;
}

/* Decodes the hex key string; NULL when it is null, empty, odd or not hex. */
static unsigned char *get_hex_key(JNIEnv *env, jstring s, int *len)
{
    const char *h;
    unsigned char *k = NULL;
    int n, i;
    *len = 0;
    if (s == NULL)
        return NULL;
    h = (*env)->GetStringUTFChars(env, s, NULL);
    n = (int)strlen(h);
    if (n > 0 && n % 2 == 0) {
        k = malloc(n / 2);
        for (i = 0; i < n / 2 && k != NULL; i++) {
            int hi = nibble(h[2 * i]), lo = nibble(h[2 * i + 1]);
            if (hi < 0 || lo < 0) {
                free(k);
                k = NULL;
            } else {
                k[i] = (unsigned char)(hi << 4 | lo);
            }
        }
        if (k != NULL)
            *len = n / 2;
    }
    (*env)->ReleaseStringUTFChars(env, s, h);
    return k;
}

/* SM2 key from 65 bytes 04||X||Y (public) or 32 bytes d (private). */
static EVP_PKEY *sm2_key(const unsigned char *k, int kl, int isPrivate)
{
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = EVP_PKEY_CTX_new_from_name(NULL, "SM2", NULL);
    OSSL_PARAM_BLD *bld = OSSL_PARAM_BLD_new();
    OSSL_PARAM *params = NULL;
    BIGNUM *d = NULL;
    int ok = ctx != NULL && bld != NULL
        && OSSL_PARAM_BLD_push_utf8_string(bld, OSSL_PKEY_PARAM_GROUP_NAME, "SM2", 0);
    if (ok && isPrivate && kl == 32) {
        d = BN_bin2bn(k, kl, NULL);
        ok = d != NULL && OSSL_PARAM_BLD_push_BN(bld, OSSL_PKEY_PARAM_PRIV_KEY, d);
    } else if (ok && !isPrivate && kl == 65 && k[0] == 0x04) {
        ok = OSSL_PARAM_BLD_push_octet_string(bld, OSSL_PKEY_PARAM_PUB_KEY, k, kl);
    } else {
        ok = 0;
    }
    if (ok)
        params = OSSL_PARAM_BLD_to_param(bld);
    if (params == NULL || EVP_PKEY_fromdata_init(ctx) <= 0
        || EVP_PKEY_fromdata(ctx, &pkey, isPrivate ? EVP_PKEY_KEYPAIR : EVP_PKEY_PUBLIC_KEY, params) <= 0)
        pkey = NULL;
    OSSL_PARAM_free(params);
    OSSL_PARAM_BLD_free(bld);
    BN_free(d);
    EVP_PKEY_CTX_free(ctx);
    return pkey;
}

static jbyteArray sm2_crypt(JNIEnv *env, jbyteArray in, jint algId, jstring key, int encrypt)
{
    int inl, kl, rv;
    size_t outl = 0;
    unsigned char *data = get_bytes(env, in, &inl);
    unsigned char *k = get_hex_key(env, key, &kl);
    unsigned char *out = NULL;
    EVP_PKEY *pkey = NULL;
    EVP_PKEY_CTX *ctx = NULL;
    jbyteArray r;

    if (algId != SM2_ALG_ID) {
        rv = SDR_ALGNOTSUPPORT;
    } else if (k == NULL || data == NULL || (pkey = sm2_key(k, kl, !encrypt)) == NULL) {
        rv = SDR_KEYERR;
    } else {
        rv = encrypt ? SDR_PKOPERR : SDR_SKOPERR;
        ctx = EVP_PKEY_CTX_new_from_pkey(NULL, pkey, NULL);
        if (ctx != NULL && (encrypt ? EVP_PKEY_encrypt_init(ctx) : EVP_PKEY_decrypt_init(ctx)) > 0
            && (encrypt ? EVP_PKEY_encrypt(ctx, NULL, &outl, data, inl)
                        : EVP_PKEY_decrypt(ctx, NULL, &outl, data, inl)) > 0) {
            out = malloc(outl);
            if ((encrypt ? EVP_PKEY_encrypt(ctx, out, &outl, data, inl)
                         : EVP_PKEY_decrypt(ctx, out, &outl, data, inl)) > 0)
                rv = 0;
        }
    }
    r = rv == 0 ? reply_ok(env, "SM2", out, (int)outl) : reply_error(env, rv);
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(pkey);
    free(out);
    free(k);
    free(data);
    return r;
}

static const EVP_CIPHER *sym_cipher(int alg, int mode, int kl, const char **name)
{
    int cbc = mode == 2;
    if (alg == 0x10 && kl == 16) {
        *name = cbc ? "SM4/CBC" : "SM4/ECB";
        return EVP_CIPHER_fetch(NULL, cbc ? "SM4-CBC" : "SM4-ECB", NULL);
    }
    if (alg == 0x20 && (kl == 16 || kl == 24)) {
        *name = cbc ? "3DES/CBC" : "3DES/ECB";
        if (kl == 16)
            return EVP_CIPHER_fetch(NULL, cbc ? "DES-EDE-CBC" : "DES-EDE-ECB", NULL);
        return EVP_CIPHER_fetch(NULL, cbc ? "DES-EDE3-CBC" : "DES-EDE3-ECB", NULL);
    }
    if (alg == 0x40 && (kl == 16 || kl == 24 || kl == 32)) {
        char n[16];
        *name = cbc ? "AES/CBC" : "AES/ECB";
        snprintf(n, sizeof(n), "AES-%d-%s", kl * 8, cbc ? "CBC" : "ECB");
        return EVP_CIPHER_fetch(NULL, n, NULL);
    }
    return NULL;
}

static jbyteArray sym_crypt(JNIEnv *env, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, int encrypt)
{
    int alg = (algId >> 12) & 0xff, pad = (algId >> 4) & 0xff, mode = algId & 0xf;
    int inl, ivl, kl, bs, outl = 0, fl = 0, rv = SDR_SYMOPERR;
    unsigned char *data = get_bytes(env, in, &inl);
    unsigned char *iv = get_bytes(env, keyDesc, &ivl);
    unsigned char *k = get_hex_key(env, key, &kl);
    unsigned char *buf = NULL, *out = NULL, zero[16] = {0};
    const char *name = NULL;
    EVP_CIPHER *cipher = NULL;
    EVP_CIPHER_CTX *ctx = NULL;
    jbyteArray r;

    if ((algId >> 20) != 0 || (pad != 0x10 && pad != 0x20 && pad != 0x40) || (mode != 1 && mode != 2)) {
        rv = SDR_ALGNOTSUPPORT;
        goto end;
    }
    if (k == NULL || (cipher = (EVP_CIPHER *)sym_cipher(alg, mode, kl, &name)) == NULL) {
        rv = k == NULL ? SDR_KEYERR : SDR_ALGNOTSUPPORT;
        goto end;
    }
    bs = EVP_CIPHER_get_block_size(cipher);
    if (mode == 2 && iv != NULL && ivl != bs)
        goto end;
    /* X9.23 is padded here: zero bytes, then the pad length as the last byte */
    buf = malloc(inl + bs);
    if (inl > 0)
        memcpy(buf, data, inl);
    if (encrypt && pad == 0x40) {
        int n = bs - inl % bs;
        memset(buf + inl, 0, n);
        buf[inl + n - 1] = (unsigned char)n;
        inl += n;
    }
    out = malloc(inl + 2 * bs);
    ctx = EVP_CIPHER_CTX_new();
    if (ctx == NULL || EVP_CipherInit_ex(ctx, cipher, NULL, k, mode == 2 ? (iv != NULL ? iv : zero) : NULL, encrypt) <= 0)
        goto end;
    EVP_CIPHER_CTX_set_padding(ctx, pad == 0x20);
    if (EVP_CipherUpdate(ctx, out, &outl, buf, inl) <= 0 || EVP_CipherFinal_ex(ctx, out + outl, &fl) <= 0)
        goto end;
    outl += fl;
    if (!encrypt && pad == 0x40) {
        int n = outl > 0 ? out[outl - 1] : 0;
        if (n < 1 || n > bs || n > outl)
            goto end;
        outl -= n;
    }
    rv = 0;
end:
    r = rv == 0 ? reply_ok(env, name, out, outl) : reply_error(env, rv);
    EVP_CIPHER_CTX_free(ctx);
    EVP_CIPHER_free(cipher);
    free(out);
    free(buf);
    free(k);
    free(iv);
    free(data);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Asymetric_1encrypt(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, jint keyLen, jbyteArray pwd)
{
    return sm2_crypt(env, in, algId, key, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Asymetric_1decrypt(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, jint keyLen, jbyteArray pwd)
{
    return sm2_crypt(env, in, algId, key, 0);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Symetric_1encrypt(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, jint keyLen, jbyteArray pwd)
{
    return sym_crypt(env, in, algId, keyDesc, key, 1);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Symetric_1decrypt(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, jint keyLen, jbyteArray pwd)
{
    return sym_crypt(env, in, algId, keyDesc, key, 0);
}

/* HMAC-SM3 (algId 1) over the input with the hex key; keyDesc (the IV) is not used. */
JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Symetric_1Mac_1generate(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray keyDesc, jstring key, jint keyLen,
    jbyteArray pwd, jint macLength)
{
    int inl, kl;
    unsigned int ml = 0;
    unsigned char mac[EVP_MAX_MD_SIZE];
    unsigned char *data = get_bytes(env, in, &inl);
    unsigned char *k = get_hex_key(env, key, &kl);
    jbyteArray r;

    if (algId != 1)
        r = reply_error(env, SDR_ALGNOTSUPPORT);
    else if (k == NULL)
        r = reply_error(env, SDR_KEYERR);
    else if (HMAC(EVP_sm3(), k, kl, data != NULL ? data : (unsigned char *)"", inl, mac, &ml) == NULL)
        r = reply_error(env, SDR_UNKNOWERR);
    else
        r = reply_ok(env, "HMAC/SM3", mac, macLength > 0 && (unsigned int)macLength < ml ? macLength : (int)ml);
    free(k);
    free(data);
    return r;
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1sign(
    JNIEnv *env, jobject self, jbyteArray data, jint dataLen, jbyteArray algDesc, jbyteArray id, jstring key,
    jint keyLen, jbyteArray pwd)
{
    return reply_error(env, SDR_NOTSUPPORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1verify(
    JNIEnv *env, jobject self, jbyteArray data, jbyteArray signature, jint signatureLen, jbyteArray id, jstring key,
    jint keyLen, jbyteArray pwd)
{
    return reply_error(env, SDR_NOTSUPPORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Symetric_1Mac_1verify(
    JNIEnv *env, jobject self, jbyteArray in, jint algId, jbyteArray macData, jbyteArray keyDesc, jstring key,
    jint keyLen, jbyteArray pwd)
{
    return reply_error(env, SDR_NOTSUPPORT);
}

JNIEXPORT jbyteArray JNICALL Java_com_icbc_engine_ICBC_1SWSOFT_1JNI_WRP_1ICBC_1Symetric_1Digest(
    JNIEnv *env, jobject self, jbyteArray data, jint dataLen)
{
    return reply_error(env, SDR_NOTSUPPORT);
}

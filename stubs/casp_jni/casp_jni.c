/*
 * casp_jni.c - STAND-IN native library (libcasp_jni.so) for this project's tests and examples.
 * It is not the real signing library: it implements the five JNI functions declared by
 * crypto.NativeCrypto and crypto.Party with OpenSSL's libcrypto. Build with build.sh.
 *
 * Behaviour (other stand-ins rely on it):
 * - Public keys are X.509 SubjectPublicKeyInfo DER bytes (read with d2i_PUBKEY); EC keys on any
 *   named curve OpenSSL knows (P-256 mostly, secp256k1 possible).
 * - NativeCrypto.verify(publicKey, digest, sig): ECDSA check of the given digest (already hashed,
 *   normally SHA-256, 32 bytes; it is NOT hashed again). sig is raw r||s (two equal halves,
 *   big-endian). Returns false, never throws, on any bad input.
 * - NativeCrypto.verifySignDer(publicKey, digest, der): the same with a DER ECDSA signature.
 * - NativeCrypto.encryptEcies(publicKey, data): ECIES to that EC key. Output, exactly:
 *     ephemeral public key, uncompressed point 0x04||X||Y (65 bytes on a 256-bit curve)
 *     || 12-byte random IV || AES-256-GCM ciphertext (same length as data) || 16-byte GCM tag.
 *   AES key = SHA-256(ECDH shared secret), the secret being the X coordinate as OpenSSL's ECDH
 *   derive gives it (fixed length: the field size). No AAD. Returns null on failure.
 * - Party.response(party, bn)        = SHA-256(0x01 || party || bn)   (32 bytes)
 *   Party.partyResults(party, bns)   = SHA-256(0x02 || party || bns)  (32 bytes)
 *   Both throw NativeCryptoException when either input is null or empty. The multi-party signing
 *   maths is NOT rebuilt here: these are a plain deterministic stand-in, so that a caller can
 *   check what was computed.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/core_names.h>
#include <openssl/ec.h>
#include <openssl/err.h>
#include <openssl/evp.h>
#include <openssl/rand.h>
#include <openssl/x509.h>

#define IV_LEN 12
#define TAG_LEN 16

/* Copies a Java byte[] into a new buffer (freed by the caller); NULL if arr is null. */
static unsigned char *copy_bytes(JNIEnv *env, jbyteArray arr, jsize *len) {
    if (arr == NULL) return NULL;
    *len = (*env)->GetArrayLength(env, arr);
    unsigned char *buf = malloc(*len > 0 ? (size_t)*len : 1);
    if (buf != NULL) (*env)->GetByteArrayRegion(env, arr, 0, *len, (jbyte *)buf);
    return buf;
}

static jbyteArray new_array(JNIEnv *env, const unsigned char *buf, int len) {
    jbyteArray out = (*env)->NewByteArray(env, len);
    if (out != NULL) (*env)->SetByteArrayRegion(env, out, 0, len, (const jbyte *)buf);
    return out;
}

/* Reads a SubjectPublicKeyInfo DER public key; NULL if it is not one or not an EC key. */
static EVP_PKEY *read_ec_key(JNIEnv *env, jbyteArray arr) {
    jsize len = 0;
    unsigned char *der = copy_bytes(env, arr, &len);
    if (der == NULL) return NULL;
    const unsigned char *p = der;
    EVP_PKEY *key = len > 0 ? d2i_PUBKEY(NULL, &p, len) : NULL;
    free(der);
    if (key != NULL && !EVP_PKEY_is_a(key, "EC")) {
        EVP_PKEY_free(key);
        key = NULL;
    }
    return key;
}

/* ECDSA check of a pre-hashed digest against a DER signature. */
static jboolean verify_der(JNIEnv *env, jbyteArray jkey, jbyteArray jdigest,
                           const unsigned char *der, size_t der_len) {
    jsize dlen = 0;
    int ok = 0;
    EVP_PKEY *key = read_ec_key(env, jkey);
    unsigned char *digest = copy_bytes(env, jdigest, &dlen);
    EVP_PKEY_CTX *ctx = key != NULL ? EVP_PKEY_CTX_new_from_pkey(NULL, key, NULL) : NULL;
    if (ctx != NULL && digest != NULL && dlen > 0 && der != NULL && der_len > 0
            && EVP_PKEY_verify_init(ctx) == 1)
        ok = EVP_PKEY_verify(ctx, der, der_len, digest, (size_t)dlen) == 1;
    EVP_PKEY_CTX_free(ctx);
    EVP_PKEY_free(key);
    free(digest);
    ERR_clear_error();
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_eltatec_casp_desktop_signer_crypto_NativeCrypto_verifySignDer(
        JNIEnv *env, jclass cls, jbyteArray key, jbyteArray digest, jbyteArray jder) {
    (void)cls;
    jsize len = 0;
    unsigned char *der = copy_bytes(env, jder, &len);
    jboolean ok = verify_der(env, key, digest, der, (size_t)len);
    free(der);
    return ok;
}

JNIEXPORT jboolean JNICALL Java_com_eltatec_casp_desktop_signer_crypto_NativeCrypto_verify(
        JNIEnv *env, jclass cls, jbyteArray key, jbyteArray digest, jbyteArray jsig) {
    (void)cls;
    jsize len = 0;
    unsigned char *raw = copy_bytes(env, jsig, &len), *der = NULL;
    int der_len = 0;
    if (raw != NULL && len > 0 && len % 2 == 0) {
        /* r||s -> DER: ECDSA_SIG owns r and s once set0 succeeds. */
        ECDSA_SIG *sig = ECDSA_SIG_new();
        BIGNUM *r = BN_bin2bn(raw, len / 2, NULL), *s = BN_bin2bn(raw + len / 2, len / 2, NULL);
        if (sig != NULL && r != NULL && s != NULL && ECDSA_SIG_set0(sig, r, s) == 1) {
            r = s = NULL;
            der_len = i2d_ECDSA_SIG(sig, &der);
        }
        BN_free(r);
        BN_free(s);
        ECDSA_SIG_free(sig);
    }
    free(raw);
    jboolean ok = der_len > 0 ? verify_der(env, key, digest, der, (size_t)der_len) : JNI_FALSE;
    OPENSSL_free(der);
    ERR_clear_error();
    return ok;
}

JNIEXPORT jbyteArray JNICALL Java_com_eltatec_casp_desktop_signer_crypto_NativeCrypto_encryptEcies(
        JNIEnv *env, jclass cls, jbyteArray jkey, jbyteArray jdata) {
    (void)cls;
    jsize dlen = 0;
    jbyteArray result = NULL;
    EVP_PKEY *peer = read_ec_key(env, jkey), *eph = NULL;
    unsigned char *data = copy_bytes(env, jdata, &dlen);
    unsigned char *pub = NULL, *secret = NULL, *out = NULL;
    unsigned char aes_key[32];
    unsigned char *iv, *ct;
    size_t pub_len = 0, secret_len = 0, total = 0;
    int n = 0, fin = 0;
    EVP_PKEY_CTX *gen = NULL, *dh = NULL;
    EVP_CIPHER_CTX *aes = NULL;

    if (peer == NULL || data == NULL) goto done;
    /* Ephemeral key on the recipient's curve, then ECDH with the recipient's key. */
    gen = EVP_PKEY_CTX_new_from_pkey(NULL, peer, NULL);
    if (gen == NULL || EVP_PKEY_keygen_init(gen) != 1 || EVP_PKEY_keygen(gen, &eph) != 1) goto done;
    pub_len = EVP_PKEY_get1_encoded_public_key(eph, &pub); /* uncompressed by default */
    dh = EVP_PKEY_CTX_new_from_pkey(NULL, eph, NULL);
    if (pub_len == 0 || dh == NULL || EVP_PKEY_derive_init(dh) != 1
            || EVP_PKEY_derive_set_peer(dh, peer) != 1
            || EVP_PKEY_derive(dh, NULL, &secret_len) != 1) goto done;
    secret = OPENSSL_malloc(secret_len);
    if (secret == NULL || EVP_PKEY_derive(dh, secret, &secret_len) != 1) goto done;
    if (EVP_Digest(secret, secret_len, aes_key, NULL, EVP_sha256(), NULL) != 1) goto done;

    /* out = pub || iv || ciphertext || tag */
    total = pub_len + IV_LEN + (size_t)dlen + TAG_LEN;
    out = malloc(total);
    if (out == NULL) goto done;
    memcpy(out, pub, pub_len);
    iv = out + pub_len;
    ct = iv + IV_LEN;
    aes = EVP_CIPHER_CTX_new();
    if (aes == NULL || RAND_bytes(iv, IV_LEN) != 1
            || EVP_EncryptInit_ex(aes, EVP_aes_256_gcm(), NULL, aes_key, iv) != 1
            || (dlen > 0 && EVP_EncryptUpdate(aes, ct, &n, data, dlen) != 1)
            || EVP_EncryptFinal_ex(aes, ct + n, &fin) != 1 || n + fin != dlen
            || EVP_CIPHER_CTX_ctrl(aes, EVP_CTRL_GCM_GET_TAG, TAG_LEN, ct + dlen) != 1) goto done;
    result = new_array(env, out, (int)total);

done:
    OPENSSL_cleanse(aes_key, sizeof aes_key);
    if (secret != NULL) OPENSSL_clear_free(secret, secret_len);
    EVP_CIPHER_CTX_free(aes);
    EVP_PKEY_CTX_free(dh);
    EVP_PKEY_CTX_free(gen);
    EVP_PKEY_free(eph);
    EVP_PKEY_free(peer);
    OPENSSL_free(pub);
    free(out);
    free(data);
    ERR_clear_error();
    return result;
}

static void throw_native(JNIEnv *env, const char *msg) {
    jclass cls = (*env)->FindClass(env, "com/eltatec/casp/desktop/signer/errors/NativeCryptoException");
    if (cls != NULL) (*env)->ThrowNew(env, cls, msg); /* else FindClass left an exception pending */
}

/* SHA-256(prefix || a || b); throws NativeCryptoException if a or b is null or empty. */
static jbyteArray prefixed_sha256(JNIEnv *env, unsigned char prefix, jbyteArray ja, jbyteArray jb,
                                  const char *what) {
    jsize alen = 0, blen = 0;
    unsigned char *a = copy_bytes(env, ja, &alen), *b = copy_bytes(env, jb, &blen);
    unsigned char md[32];
    unsigned int md_len = 0;
    jbyteArray result = NULL;
    if (a == NULL || b == NULL || alen == 0 || blen == 0) {
        throw_native(env, what);
    } else {
        EVP_MD_CTX *ctx = EVP_MD_CTX_new();
        if (ctx != NULL && EVP_DigestInit_ex(ctx, EVP_sha256(), NULL) == 1
                && EVP_DigestUpdate(ctx, &prefix, 1) == 1
                && EVP_DigestUpdate(ctx, a, (size_t)alen) == 1
                && EVP_DigestUpdate(ctx, b, (size_t)blen) == 1
                && EVP_DigestFinal_ex(ctx, md, &md_len) == 1)
            result = new_array(env, md, (int)md_len);
        else
            throw_native(env, "SHA-256 failed");
        EVP_MD_CTX_free(ctx);
        ERR_clear_error();
    }
    free(a);
    free(b);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_eltatec_casp_desktop_signer_crypto_Party_response(
        JNIEnv *env, jclass cls, jbyteArray party, jbyteArray bn) {
    (void)cls;
    return prefixed_sha256(env, 0x01, party, bn, "response: party and bn must be non-empty");
}

JNIEXPORT jbyteArray JNICALL Java_com_eltatec_casp_desktop_signer_crypto_Party_partyResults(
        JNIEnv *env, jclass cls, jbyteArray party, jbyteArray bns) {
    (void)cls;
    return prefixed_sha256(env, 0x02, party, bns, "partyResults: party and bns must be non-empty");
}

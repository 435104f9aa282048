/*
 * Stand-in for the native core library "dalvero" (libdalvero.so) behind
 * io.dalvero.biometricfacevalidator.crypto.DalveRoNative, which cannot be had here.
 *
 * It implements the five native methods of that class:
 *  - initialize / cleanup: build and clear the key stream state;
 *  - encrypt: each byte of the UTF-8 text is XORed with a repeating key stream and the result is
 *    written as lowercase hex; decrypt reverses it (hex back to bytes, XOR again), so
 *    decrypt(encrypt(t)) == t for any text. A plain reversible transform, not real cryptography;
 *  - generateAuthPayload: the JSON object that DalveRoNative.buildAuthPayloadJson writes (same field
 *    names, order and values), encrypted like encrypt.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>

#define KEY_LEN 16

static unsigned char key[KEY_LEN];
static int ready = 0;

static void setup(void) {
    unsigned int x = 0x9E3779B9u;
    for (int i = 0; i < KEY_LEN; i++) {
        x ^= x << 13; x ^= x >> 17; x ^= x << 5;
        key[i] = (unsigned char) (x & 0xFF);
    }
    ready = 1;
}

JNIEXPORT void JNICALL Java_io_dalvero_biometricfacevalidator_crypto_DalveRoNative_initialize(JNIEnv *env, jclass cls) {
    setup();
}

JNIEXPORT void JNICALL Java_io_dalvero_biometricfacevalidator_crypto_DalveRoNative_cleanup(JNIEnv *env, jclass cls) {
    memset(key, 0, sizeof key);
    ready = 0;
}

static jstring encrypt_bytes(JNIEnv *env, const char *text, size_t len) {
    static const char hex[] = "0123456789abcdef";
    if (!ready) setup();
    char *out = malloc(len * 2 + 1);
    if (!out) return NULL;
    for (size_t i = 0; i < len; i++) {
        unsigned char b = (unsigned char) text[i] ^ key[i % KEY_LEN];
        out[2 * i] = hex[b >> 4];
        out[2 * i + 1] = hex[b & 0xF];
    }
    out[len * 2] = '\0';
    jstring result = (*env)->NewStringUTF(env, out);
    free(out);
    return result;
}

static int nibble(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    return -1;
}

JNIEXPORT jstring JNICALL Java_io_dalvero_biometricfacevalidator_crypto_DalveRoNative_encrypt(JNIEnv *env, jclass cls, jstring plaintext) {
    if (plaintext == NULL) return NULL;
    const char *text = (*env)->GetStringUTFChars(env, plaintext, NULL);
    jstring result = encrypt_bytes(env, text, strlen(text));
    (*env)->ReleaseStringUTFChars(env, plaintext, text);
    return result;
}

/* Returns null for text that encrypt did not produce (odd length or not hex). */
JNIEXPORT jstring JNICALL Java_io_dalvero_biometricfacevalidator_crypto_DalveRoNative_decrypt(JNIEnv *env, jclass cls, jstring ciphertext) {
    if (ciphertext == NULL) return NULL;
    if (!ready) setup();
    const char *text = (*env)->GetStringUTFChars(env, ciphertext, NULL);
    size_t len = strlen(text);
    char *out = (len % 2 == 0) ? malloc(len / 2 + 1) : NULL;
    int ok = out != NULL;
    for (size_t i = 0; ok && i < len / 2; i++) {
        int hi = nibble(text[2 * i]), lo = nibble(text[2 * i + 1]);
        if (hi < 0 || lo < 0) ok = 0;
        else out[i] = (char) (((hi << 4) | lo) ^ key[i % KEY_LEN]);
    }
    (*env)->ReleaseStringUTFChars(env, ciphertext, text);
    jstring result = NULL;
    if (ok) {
        out[len / 2] = '\0';
        result = (*env)->NewStringUTF(env, out);
    }
    free(out);
    return result;
}

/* Appends "name":"value" (value JSON-escaped, null as "") to buf at *pos. */
static void put_field(JNIEnv *env, char **buf, size_t *cap, size_t *pos, const char *name, jstring value, int first) {
    const char *v = value ? (*env)->GetStringUTFChars(env, value, NULL) : "";
    size_t need = *pos + strlen(name) + strlen(v) * 6 + 8;
    if (need > *cap) {
        *cap = need * 2;
        *buf = realloc(*buf, *cap);
    }
    char *p = *buf + *pos;
    p += sprintf(p, "%s\"%s\":\"", first ? "" : ",", name);
    for (const unsigned char *s = (const unsigned char *) v; *s; s++) {
        if (*s == '"' || *s == '\\') { *p++ = '\\'; *p++ = (char) *s; }
        else if (*s == '\n') { *p++ = '\\'; *p++ = 'n'; }
        else if (*s < 0x20) p += sprintf(p, "\\u%04x", *s);
        else *p++ = (char) *s;
    }
    *p++ = '"';
    *pos = (size_t) (p - *buf);
    if (value) (*env)->ReleaseStringUTFChars(env, value, v);
}

JNIEXPORT jstring JNICALL Java_io_dalvero_biometricfacevalidator_crypto_DalveRoNative_generateAuthPayload(
        JNIEnv *env, jclass cls, jstring packageName, jstring uuid, jstring mode, jstring document, jstring dob,
        jstring visitorId, jstring sdkVersion, jstring os, jstring osVersion, jstring clientIp, jstring requestId) {
    size_t cap = 512, pos = 1;
    char *buf = malloc(cap);
    buf[0] = '{';
    put_field(env, &buf, &cap, &pos, "type", mode, 1);
    put_field(env, &buf, &cap, &pos, "uuid", uuid, 0);
    put_field(env, &buf, &cap, &pos, "document", document, 0);
    put_field(env, &buf, &cap, &pos, "dob", dob, 0);
    put_field(env, &buf, &cap, &pos, "deviceID", visitorId, 0);
    put_field(env, &buf, &cap, &pos, "sdkVersion", sdkVersion, 0);
    put_field(env, &buf, &cap, &pos, "so", os, 0);
    put_field(env, &buf, &cap, &pos, "soVersion", osVersion, 0);
    put_field(env, &buf, &cap, &pos, "packageName", packageName, 0);
    put_field(env, &buf, &cap, &pos, "requestId", requestId, 0);
    put_field(env, &buf, &cap, &pos, "ipAddress", clientIp, 0);
    buf = realloc(buf, pos + 2);
    buf[pos++] = '}';
    buf[pos] = '\0';
    jstring result = encrypt_bytes(env, buf, pos);
    free(buf);
    return result;
}

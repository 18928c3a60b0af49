/*
 * Native library `program` for MainActivity.nativeSign.
 * [4]: flag true - data followed by its CRC-32 (4 bytes, big-endian);
 *      flag false - data without that CRC-32 when it matches, else null.
 * [1]: check digits from the six numbers (CRC-32 of "a|b|c|d|e|f", decimal).
 * No encryption, no secret key. stringFromJNI is never called.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

static unsigned int crc32(const unsigned char *p, size_t n) {
    unsigned int c = 0xFFFFFFFFu;
    size_t i;
    int k;
    for (i = 0; i < n; i++) {
        c ^= p[i];
        for (k = 0; k < 8; k++) {
            c = (c >> 1) ^ (0xEDB88320u & (0u - (c & 1u)));
        }
    }
    return c ^ 0xFFFFFFFFu;
}

static jbyteArray sign(JNIEnv *env, jbyteArray data, jboolean flag) {
    jsize n;
    jbyte *b;
    jbyteArray out = NULL;
    unsigned int c;
    if (data == NULL) {
        return NULL;
    }
    n = (*env)->GetArrayLength(env, data);
    if (!flag && n < 4) {
        return NULL;
    }
    b = (jbyte *) malloc(n + 4);
    if (b == NULL) {
        return NULL;
    }
    (*env)->GetByteArrayRegion(env, data, 0, n, b);
    if (flag) {
        c = crc32((unsigned char *) b, n);
        b[n] = (jbyte) (c >> 24);
        b[n + 1] = (jbyte) (c >> 16);
        b[n + 2] = (jbyte) (c >> 8);
        b[n + 3] = (jbyte) c;
        n += 4;
    } else {
        unsigned char *s = (unsigned char *) b + n - 4;
        n -= 4;
        c = crc32((unsigned char *) b, n);
        if (((unsigned int) s[0] << 24 | (unsigned int) s[1] << 16 | (unsigned int) s[2] << 8 | s[3]) != c) {
            free(b);
            return NULL;
        }
    }
    out = (*env)->NewByteArray(env, n);
    if (out != NULL) {
        (*env)->SetByteArrayRegion(env, out, 0, n, b);
    }
    free(b);
    return out;
}

JNIEXPORT jobjectArray JNICALL
Java_com_calteto_helloworld_MainActivity_nativeSign(JNIEnv *env, jobject thiz, jobject context,
        jlong p1, jlong p2, jlong p3, jlong p4, jlong p5, jlong p6, jbyteArray data, jboolean flag) {
    char buf[160];
    int len;
    jobjectArray result = (*env)->NewObjectArray(env, 5, (*env)->FindClass(env, "java/lang/Object"), NULL);
    if (result == NULL) {
        return NULL;
    }
    len = snprintf(buf, sizeof(buf), "%lld|%lld|%lld|%lld|%lld|%lld", (long long) p1, (long long) p2,
            (long long) p3, (long long) p4, (long long) p5, (long long) p6);
    snprintf(buf, sizeof(buf), "%u", crc32((unsigned char *) buf, len));
    (*env)->SetObjectArrayElement(env, result, 1, (*env)->NewStringUTF(env, buf));
    (*env)->SetObjectArrayElement(env, result, 4, sign(env, data, flag));
    return result;
}

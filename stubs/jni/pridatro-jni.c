/*
 * Stand-in for the native library pridatro-jni behind pl.pridatro.terminal.CToolsCpp, which can't
 * be had here. It does no encryption: enp/dep leave the packet bytes as they are. It keeps the
 * three server address slots the app gives it, with ".." between the parts as TerminalLink and
 * ServerConnection expect (they replace ".." by "."), and takes the TCP port from the environment
 * variable PRIDATRO_PORT (default 9500). All state is process-wide and guarded by one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define SLOTS 3
#define ADDR_LEN 64

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char slots[SLOTS][ADDR_LEN];
static int selected = 0;

static int clamp(int i) { return i < 0 ? 0 : (i >= SLOTS ? SLOTS - 1 : i); }

/* Stores s in slot i with each single '.' written as "..", so "1.2.3.4" and "1..2..3..4" agree. */
static void store(int i, const char *s) {
    char *out = slots[clamp(i)];
    size_t n = 0;
    for (; *s && n + 3 < ADDR_LEN; s++) {
        if (*s == '.') {
            if (s[1] == '.') s++;
            out[n++] = '.';
            out[n++] = '.';
        } else {
            out[n++] = *s;
        }
    }
    out[n] = 0;
}

JNIEXPORT jboolean JNICALL Java_pl_pridatro_terminal_CToolsCpp_dep(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_pl_pridatro_terminal_CToolsCpp_enp(JNIEnv *env, jobject self, jbyteArray buf, jint len) {
}

JNIEXPORT jint JNICALL Java_pl_pridatro_terminal_CToolsCpp_getprt(JNIEnv *env, jobject self) {
    const char *port = getenv("PRIDATRO_PORT");
    return port && *port ? atoi(port) : 9500;
}

JNIEXPORT jint JNICALL Java_pl_pridatro_terminal_CToolsCpp_getselectrip(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&lock);
    int i = selected;
    pthread_mutex_unlock(&lock);
    return i;
}

JNIEXPORT void JNICALL Java_pl_pridatro_terminal_CToolsCpp_selectrip(JNIEnv *env, jobject self, jint i) {
    pthread_mutex_lock(&lock);
    selected = clamp(i);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_pl_pridatro_terminal_CToolsCpp_setrips(JNIEnv *env, jobject self, jint i, jstring value) {
    const char *s = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    pthread_mutex_lock(&lock);
    store(i, s ? s : "");
    pthread_mutex_unlock(&lock);
    if (s) (*env)->ReleaseStringUTFChars(env, value, s);
}

JNIEXPORT void JNICALL Java_pl_pridatro_terminal_CToolsCpp_setrip(JNIEnv *env, jobject self, jint i, jint a, jint b, jint c, jint d) {
    char s[ADDR_LEN];
    snprintf(s, sizeof s, "%d.%d.%d.%d", a, b, c, d);
    pthread_mutex_lock(&lock);
    store(i, s);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_pl_pridatro_terminal_CToolsCpp_getrip(JNIEnv *env, jobject self, jint i) {
    char s[ADDR_LEN];
    pthread_mutex_lock(&lock);
    strcpy(s, slots[clamp(i)]);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, s);
}

JNIEXPORT jstring JNICALL Java_pl_pridatro_terminal_CToolsCpp_getcurrip(JNIEnv *env, jobject self) {
    char s[ADDR_LEN];
    pthread_mutex_lock(&lock);
    strcpy(s, slots[selected]);
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, s);
}

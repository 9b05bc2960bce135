/*
 * Stand-in for libSuperpoweredBridge, the native audio engine behind
 * org.ixvatec.superpoweredlib.SuperpoweredAudioPlayer (a device's audio engine that no registry
 * serves). It plays nothing aloud: it keeps the engine's state the way the Java side uses it.
 * A track's length follows from its part files' sizes at a nominal bit rate of 32 kbit/s; the
 * position advances with real time scaled by the time stretch, wraps inside a loop and stops at
 * the end of the track, where it calls onEndOfTrackCallback. Loading ends on a thread of its own,
 * which calls onLoadedCallback. The licence key it is given is not checked.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>
#include "org_ixvatec_superpoweredlib_SuperpoweredAudioPlayer.h"

#define MAX_PARTS 16
#define NOMINAL_BYTES_PER_MS 4.0 /* 32 kbit/s */

static JavaVM *vm;
static jclass playerClass;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t ticker;
static int tickerStarted;

static int loaded, parts, playing, looping, audioRunning = 1, background, muted, loadId, ended;
static double total, position, stretch = 1.0, pitch, loopStart, loopEnd, lastTick;
static int volumes[MAX_PARTS], offsets[MAX_PARTS];

static double nowMs(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000.0 + ts.tv_nsec / 1e6;
}

static void callStatic(const char *name) {
    JNIEnv *env;
    int attached = 0;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
        attached = 1;
    }
    jmethodID method = (*env)->GetStaticMethodID(env, playerClass, name, "()V");
    (*env)->CallStaticVoidMethod(env, playerClass, method);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    if (attached) (*vm)->DetachCurrentThread(vm);
}

/* Brings the position up to now, noting when the track ends. Call with the lock held. */
static void advance(void) {
    double now = nowMs();
    if (loaded && playing && audioRunning) {
        position += (now - lastTick) * stretch;
        if (looping && loopEnd > loopStart && position >= loopEnd) {
            position = loopStart;
        } else if (position >= total) {
            position = total;
            playing = 0;
            ended = 1;
        }
    }
    lastTick = now;
}

static void *tick(void *unused) {
    for (;;) {
        usleep(10000);
        pthread_mutex_lock(&lock);
        advance();
        int end = ended;
        ended = 0;
        pthread_mutex_unlock(&lock);
        if (end) callStatic("onEndOfTrackCallback");
    }
    return NULL;
}

static void *finishLoading(void *arg) {
    int id = (int) (long) arg;
    usleep(20000);
    pthread_mutex_lock(&lock);
    int current = id == loadId;
    if (current) {
        loaded = 1;
        lastTick = nowMs();
    }
    pthread_mutex_unlock(&lock);
    if (current) callStatic("onLoadedCallback");
    return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
    JNIEnv *env;
    vm = javaVm;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass found = (*env)->FindClass(env, "org/ixvatec/superpoweredlib/SuperpoweredAudioPlayer");
    if (found == NULL) return JNI_ERR;
    playerClass = (*env)->NewGlobalRef(env, found);
    return JNI_VERSION_1_6;
}

#define ENGINE(ret, name) JNIEXPORT ret JNICALL Java_org_ixvatec_superpoweredlib_SuperpoweredAudioPlayer_##name
#define LOCKED(statement) do { pthread_mutex_lock(&lock); advance(); statement; pthread_mutex_unlock(&lock); } while (0)

ENGINE(void, SuperpoweredBridge)(JNIEnv *env, jobject self, jstring licenseKey, jint sampleRate, jint bufferSize) {
    pthread_mutex_lock(&lock);
    for (int i = 0; i < MAX_PARTS; i++) volumes[i] = 100;
    lastTick = nowMs();
    if (!tickerStarted && pthread_create(&ticker, NULL, tick, NULL) == 0) {
        pthread_detach(ticker);
        tickerStarted = 1;
    }
    pthread_mutex_unlock(&lock);
}

ENGINE(void, loadParts)(JNIEnv *env, jobject self, jobjectArray paths) {
    int count = paths == NULL ? 0 : (*env)->GetArrayLength(env, paths);
    double longest = 0;
    int missing = count == 0 || count > MAX_PARTS;
    for (int i = 0; i < count && !missing; i++) {
        jstring path = (*env)->GetObjectArrayElement(env, paths, i);
        const char *chars = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
        struct stat info;
        if (chars == NULL || stat(chars, &info) != 0 || !S_ISREG(info.st_mode)) {
            missing = 1;
        } else if (info.st_size / NOMINAL_BYTES_PER_MS > longest) {
            longest = info.st_size / NOMINAL_BYTES_PER_MS;
        }
        if (chars != NULL) (*env)->ReleaseStringUTFChars(env, path, chars);
    }
    pthread_mutex_lock(&lock);
    int id = ++loadId;
    loaded = playing = looping = ended = 0;
    position = 0;
    parts = missing ? 0 : count;
    total = missing ? 0 : longest;
    loopStart = 0;
    loopEnd = total;
    pthread_mutex_unlock(&lock);
    pthread_t loader;
    if (!missing && pthread_create(&loader, NULL, finishLoading, (void *) (long) id) == 0) pthread_detach(loader);
}

ENGINE(void, onPlayPause)(JNIEnv *env, jobject self, jboolean play) { LOCKED(playing = loaded && play); }
ENGINE(jdouble, currentTime)(JNIEnv *env, jobject self) { double r; LOCKED(r = position); return r; }
ENGINE(jint, totalTime)(JNIEnv *env, jobject self) { int r; LOCKED(r = (int) total); return r; }
ENGINE(jboolean, isAudioLoaded)(JNIEnv *env, jobject self) { int r; LOCKED(r = loaded); return r; }
ENGINE(jboolean, isPlaying)(JNIEnv *env, jobject self) { int r; LOCKED(r = playing); return r; }
ENGINE(jboolean, isLooping)(JNIEnv *env, jobject self) { int r; LOCKED(r = looping); return r; }
ENGINE(jint, numberOfParts)(JNIEnv *env, jobject self) { int r; LOCKED(r = parts); return r; }

ENGINE(void, onSetVolumeForPart)(JNIEnv *env, jobject self, jint part, jint volume) {
    LOCKED(if (part >= 0 && part < MAX_PARTS) volumes[part] = volume);
}
ENGINE(jint, volumeForPart)(JNIEnv *env, jobject self, jint part) {
    int r = 0;
    LOCKED(if (part >= 0 && part < MAX_PARTS) r = volumes[part]);
    return r;
}
ENGINE(void, onSetOffsetForPart)(JNIEnv *env, jobject self, jint part, jint offset) {
    LOCKED(if (part >= 0 && part < MAX_PARTS) offsets[part] = offset);
}
ENGINE(jint, offsetForPart)(JNIEnv *env, jobject self, jint part) {
    int r = 0;
    LOCKED(if (part >= 0 && part < MAX_PARTS) r = offsets[part]);
    return r;
}

ENGINE(void, onSeekTo)(JNIEnv *env, jobject self, jdouble percent) { LOCKED(position = total * percent / 100.0); }
ENGINE(void, onSeekToMs)(JNIEnv *env, jobject self, jint ms) { LOCKED(position = ms > total ? total : ms); }
ENGINE(void, onSeekNow)(JNIEnv *env, jobject self) { LOCKED((void) 0); }

ENGINE(void, onLoopBetween)(JNIEnv *env, jobject self, jdouble start, jdouble end) {
    LOCKED(looping = 1; loopStart = start; loopEnd = end > total ? total : end;
           if (position < loopStart || position >= loopEnd) position = loopStart);
}
ENGINE(void, onExitLoop)(JNIEnv *env, jobject self) { LOCKED(looping = 0); }

ENGINE(void, onSetTimeStrech)(JNIEnv *env, jobject self, jdouble value) { LOCKED(stretch = value); }
ENGINE(void, onSetPitch)(JNIEnv *env, jobject self, jdouble value) { LOCKED(pitch = value); }
ENGINE(void, onSetMute)(JNIEnv *env, jobject self, jboolean mute) { LOCKED(muted = mute); }

ENGINE(void, onStopPlayBack)(JNIEnv *env, jobject self) {
    LOCKED(playing = 0; position = looping ? loopStart : 0);
}
ENGINE(void, onStartAudioSystem)(JNIEnv *env, jobject self) { LOCKED(audioRunning = 1); }
ENGINE(void, onStopAudioSystem)(JNIEnv *env, jobject self) { LOCKED(audioRunning = 0); }
ENGINE(void, onBackground)(JNIEnv *env, jobject self) { LOCKED(background = 1); }
ENGINE(void, onForeground)(JNIEnv *env, jobject self) { LOCKED(background = 0); }

ENGINE(void, onCleanUp)(JNIEnv *env, jobject self) {
    LOCKED(loadId++; loaded = parts = playing = looping = ended = 0; position = total = loopStart = loopEnd = 0);
}

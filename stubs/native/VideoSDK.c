/*
 * STAND-IN for the camera video SDK's native library (libVideoSDK, loaded by
 * com.garrevan.videosdk.sdk.SDKUtil), which cannot be had here. initSDK connects to the video
 * server the cloud named (params ip and port), sends "<session> <device id>\n" (params password
 * and url), reports state 0 once connected (1 when the connection fails, 5 when it closes) and hands
 * each frame it receives to the callback from its own thread: frames are a 12-byte header, type
 * (1 video, 2 audio), flags, rate, width, height (u8, u8, u16, u16, u16, big-endian), length (u32),
 * then the payload. sendData sends a frame of the given type to the server; stop closes the session.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <arpa/inet.h>
#include <sys/socket.h>

#define MAX_FRAME (8 * 1024 * 1024)

static JavaVM *vm;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_t reader;
static int running = 0;
static int sock = -1;

struct session {
    jobject callback;
    char host[64];
    int port;
    char hello[512];
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static jobject get(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    return (*env)->CallObjectMethod(env, obj, m);
}

static void get_string(JNIEnv *env, jobject obj, const char *name, char *out, size_t size) {
    jstring s = (jstring) get(env, obj, name, "()Ljava/lang/String;");
    out[0] = 0;
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        strncpy(out, c, size - 1);
        out[size - 1] = 0;
        (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    }
}

static int read_full(int fd, uint8_t *buf, size_t n) {
    while (n > 0) {
        ssize_t r = recv(fd, buf, n, 0);
        if (r <= 0) {
            return -1;
        }
        buf += r;
        n -= (size_t) r;
    }
    return 0;
}

static int write_full(int fd, const uint8_t *buf, size_t n) {
    while (n > 0) {
        ssize_t w = send(fd, buf, n, MSG_NOSIGNAL);
        if (w <= 0) {
            return -1;
        }
        buf += w;
        n -= (size_t) w;
    }
    return 0;
}

static void call_result(JNIEnv *env, jobject callback, jmethodID on_result, int state) {
    (*env)->CallVoidMethod(env, callback, on_result, state);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void *read_loop(void *arg) {
    struct session *s = (struct session *) arg;
    JNIEnv *env;
    (*vm)->AttachCurrentThread(vm, (void **) &env, NULL);
    jclass cls = (*env)->GetObjectClass(env, s->callback);
    jmethodID on_result = (*env)->GetMethodID(env, cls, "onResult", "(I)V");
    jmethodID on_video = (*env)->GetMethodID(env, cls, "onVideoFrame", "([BIIIII)V");
    jmethodID on_audio = (*env)->GetMethodID(env, cls, "onAudioFrame", "([BIIIII)V");

    int fd = socket(AF_INET, SOCK_STREAM, 0);
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t) s->port);
    if (fd < 0 || inet_pton(AF_INET, s->host, &addr.sin_addr) != 1
            || connect(fd, (struct sockaddr *) &addr, sizeof addr) != 0
            || write_full(fd, (const uint8_t *) s->hello, strlen(s->hello)) != 0) {
        if (fd >= 0) {
            close(fd);
        }
        call_result(env, s->callback, on_result, 1);
    } else {
        pthread_mutex_lock(&lock);
        if (running) {
            sock = fd;
        } else {
            shutdown(fd, SHUT_RDWR); // stopped while connecting
        }
        pthread_mutex_unlock(&lock);
        call_result(env, s->callback, on_result, 0);
        uint8_t h[12];
        while (read_full(fd, h, sizeof h) == 0) {
            uint32_t len = ((uint32_t) h[8] << 24) | ((uint32_t) h[9] << 16) | ((uint32_t) h[10] << 8) | h[11];
            int rate = (h[2] << 8) | h[3], width = (h[4] << 8) | h[5], height = (h[6] << 8) | h[7];
            if (len > MAX_FRAME) {
                break;
            }
            uint8_t *payload = malloc(len > 0 ? len : 1);
            if (payload == NULL || read_full(fd, payload, len) != 0) {
                free(payload);
                break;
            }
            jbyteArray data = (*env)->NewByteArray(env, (jsize) len);
            (*env)->SetByteArrayRegion(env, data, 0, (jsize) len, (const jbyte *) payload);
            free(payload);
            if (h[0] == 1) {
                (*env)->CallVoidMethod(env, s->callback, on_video, data, rate, width, height, (jint) h[1], 0);
            } else if (h[0] == 2) {
                // audio: rate is the sample rate, width the channels, height the sample size
                (*env)->CallVoidMethod(env, s->callback, on_audio, data, rate, 0, width, height, 0);
            }
            if ((*env)->ExceptionCheck(env)) {
                (*env)->ExceptionDescribe(env);
                (*env)->ExceptionClear(env);
            }
            (*env)->DeleteLocalRef(env, data);
        }
        pthread_mutex_lock(&lock);
        sock = -1;
        pthread_mutex_unlock(&lock);
        close(fd);
        call_result(env, s->callback, on_result, 5);
    }
    (*env)->DeleteGlobalRef(env, s->callback);
    free(s);
    (*vm)->DetachCurrentThread(vm);
    return NULL;
}

JNIEXPORT void JNICALL Java_com_garrevan_videosdk_sdk_SDKUtil_stop(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&lock);
    int was_running = running;
    running = 0;
    if (sock >= 0) {
        shutdown(sock, SHUT_RDWR);
    }
    pthread_mutex_unlock(&lock);
    if (was_running && !pthread_equal(pthread_self(), reader)) {
        pthread_join(reader, NULL);
    } else if (was_running) {
        pthread_detach(reader);
    }
}

JNIEXPORT void JNICALL Java_com_garrevan_videosdk_sdk_SDKUtil_initSDK(JNIEnv *env, jobject thiz, jobject params,
        jobject callback) {
    Java_com_garrevan_videosdk_sdk_SDKUtil_stop(env, thiz);
    struct session *s = calloc(1, sizeof *s);
    char session[200], device[200];
    get_string(env, params, "getIp", s->host, sizeof s->host);
    jmethodID get_port = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, params), "getPort", "()I");
    s->port = (*env)->CallIntMethod(env, params, get_port);
    get_string(env, params, "getPassword", session, sizeof session);
    get_string(env, params, "getUrl", device, sizeof device);
    snprintf(s->hello, sizeof s->hello, "%s %s\n", session, device);
    s->callback = (*env)->NewGlobalRef(env, callback);
    pthread_mutex_lock(&lock);
    running = 1;
    if (pthread_create(&reader, NULL, read_loop, s) != 0) {
        running = 0;
        (*env)->DeleteGlobalRef(env, s->callback);
        free(s);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_garrevan_videosdk_sdk_SDKUtil_sendData(JNIEnv *env, jobject thiz, jbyteArray data,
        jint type) {
    jsize len = (*env)->GetArrayLength(env, data);
    uint8_t *frame = malloc((size_t) len + 12);
    if (frame == NULL) {
        return -1;
    }
    memset(frame, 0, 12);
    frame[0] = (uint8_t) type;
    frame[8] = (uint8_t) (len >> 24);
    frame[9] = (uint8_t) (len >> 16);
    frame[10] = (uint8_t) (len >> 8);
    frame[11] = (uint8_t) len;
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) (frame + 12));
    pthread_mutex_lock(&lock);
    int ok = sock >= 0 && write_full(sock, frame, (size_t) len + 12) == 0;
    pthread_mutex_unlock(&lock);
    free(frame);
    return ok ? len : -1;
}

/*
 * Stand-in for libphotonLoadBalancing, the native Photon LoadBalancing client behind
 * jp.selvevik.photonUtility.MyPhoton (Photon's client library and its server can't be had here).
 * One client per process, with one peer in the room. create() opens a room and joinRandom() joins
 * the room the peer opened; each run() then moves the connection on one step:
 * Connecting -> WaitingInRoom -> Connected, and calls startGame. The peer echoes what is sent to
 * others: the next run() hands it back through didReceiveData. leave() and destroy() disconnect.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* MyPhoton's constants */
enum { PhotonNonInstance = 0, Disconnected = -1, Connecting = 1, WaitingInRoom = 2, Connected = 3 };

struct packet {
    struct packet *next;
    jsize size;
    jbyte data[];
};

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER; /* run() is pumped on the UI thread, _destroy() calls from a Timer */
static int state = PhotonNonInstance;
static int console = 1;
static int myNo;       /* my index in the room: 0 opened it, 1 joined it */
static int players;    /* players in the room; actor numbers are index + 1 */
static struct packet *head, *tail; /* the peer's echoes not yet handed back */

static void say(const char *format, ...) {
    va_list args;
    if (!console) return;
    va_start(args, format);
    fprintf(stderr, "photon: ");
    vfprintf(stderr, format, args);
    fprintf(stderr, "\n");
    va_end(args);
}

static struct packet *takePackets(void) {
    struct packet *p = head;
    head = tail = NULL;
    return p;
}

static void freePackets(struct packet *p) {
    while (p) {
        struct packet *next = p->next;
        free(p);
        p = next;
    }
}

static void enterRoom(int no) {
    pthread_mutex_lock(&lock);
    state = Connecting;
    myNo = no;
    players = 0;
    freePackets(takePackets());
    pthread_mutex_unlock(&lock);
}

static void disconnect(const char *why) {
    pthread_mutex_lock(&lock);
    state = Disconnected;
    players = 0;
    freePackets(takePackets());
    pthread_mutex_unlock(&lock);
    say("%s: disconnected", why);
}

static void callBack(JNIEnv *env, jobject thiz, const char *name, const char *sig, ...) {
    va_list args;
    jmethodID method = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), name, sig);
    if (!method) return;
    va_start(args, sig);
    (*env)->CallVoidMethodV(env, thiz, method, args);
    va_end(args);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_consoleOff(JNIEnv *env, jobject thiz) {
    console = 0;
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_start(JNIEnv *env, jobject thiz) {
    disconnect("start");
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_create(JNIEnv *env, jobject thiz,
        jstring publicIp, jstring secretIp, jstring room, jstring unitId, jstring ward) {
    const char *name = (*env)->GetStringUTFChars(env, room, NULL);
    say("create room %s", name);
    (*env)->ReleaseStringUTFChars(env, room, name);
    enterRoom(0);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_joinRandom(JNIEnv *env, jobject thiz) {
    say("join random room");
    enterRoom(1);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_run(JNIEnv *env, jobject thiz) {
    int startGame = 0;
    struct packet *p;
    pthread_mutex_lock(&lock);
    if (state == Connecting) {
        state = WaitingInRoom;
        players = myNo + 1; /* the room's opener is in it before the joiner */
    } else if (state == WaitingInRoom) {
        state = Connected;
        players = 2;
        startGame = 1;
    }
    p = takePackets();
    pthread_mutex_unlock(&lock);
    if (startGame) {
        say("room full: start game");
        callBack(env, thiz, "nativeResponseres_startGame", "()V");
    }
    while (p && !(*env)->ExceptionCheck(env)) {
        struct packet *next = p->next;
        jbyteArray data = (*env)->NewByteArray(env, p->size);
        (*env)->SetByteArrayRegion(env, data, 0, p->size, p->data);
        callBack(env, thiz, "nativeResponseres_didReceiveData", "([B)V", data);
        (*env)->DeleteLocalRef(env, data);
        free(p);
        p = next;
    }
    freePackets(p);
}

static void sendToPeer(JNIEnv *env, jbyteArray data) {
    jsize size = (*env)->GetArrayLength(env, data);
    struct packet *p = malloc(sizeof *p + size);
    p->next = NULL;
    p->size = size;
    (*env)->GetByteArrayRegion(env, data, 0, size, p->data);
    pthread_mutex_lock(&lock);
    if (state == Connected) { /* the peer is there to echo it */
        if (tail) tail->next = p; else head = p;
        tail = p;
        p = NULL;
    }
    pthread_mutex_unlock(&lock);
    free(p);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendReliableDataToOthers(JNIEnv *env, jobject thiz, jbyteArray data) {
    sendToPeer(env, data);
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_sendUnreliableDataToOthers(JNIEnv *env, jobject thiz, jbyteArray data) {
    sendToPeer(env, data);
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getState(JNIEnv *env, jobject thiz) {
    return state;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getMyNo(JNIEnv *env, jobject thiz) {
    return myNo;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getConectedPeerNum(JNIEnv *env, jobject thiz) {
    return players;
}

JNIEXPORT jint JNICALL Java_jp_selvevik_photonUtility_MyPhoton_getPlayerID(JNIEnv *env, jobject thiz, jint i) {
    return i >= 0 && i < players ? i + 1 : 0;
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_leave(JNIEnv *env, jobject thiz) {
    disconnect("leave");
}

JNIEXPORT void JNICALL Java_jp_selvevik_photonUtility_MyPhoton_destroy(JNIEnv *env, jobject thiz) {
    disconnect("destroy");
}

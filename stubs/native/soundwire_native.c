/*
 * Stand-in for the app's native library (libSoundWireNative), which can't be had: a plain ENet
 * client of the stand-in audio server (soundwire_server.c). enet_client connects (or first
 * locates the server with a UDP probe to this machine), sends a hello with the app's settings,
 * writes each 16-bit stereo 44.1 kHz PCM packet that arrives into the AudioTrack, or, when the
 * track is null, into a stand-in output device (an AudioTrack of its own, as a native player
 * has on Android) that takes samples at real-time pace, and
 * returns when the app asks it to quit or the server disconnects. The return value is a code of
 * SoundWire.errorMessage's table.
 */
#include <jni.h>
#include <enet/enet.h>
#include <stdio.h>
#include <string.h>
#include <time.h>

#define PACKET_BYTES 1352
#define VU_EVERY 8

static volatile int muted = 0;
static const jbyte silence[PACKET_BYTES];

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static jmethodID method(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    return (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

static void set_button(JNIEnv *env, jobject app, int state) {
    (*env)->CallVoidMethod(env, app, method(env, app, "setConnectButtonImage", "(I)V"), state);
}

/* Sends "SWLOCATE" to the port on this machine and takes the answer's sender as the server. */
static int locate(ENetAddress *server, int port) {
    ENetSocket s = enet_socket_create(ENET_SOCKET_TYPE_DATAGRAM);
    if (s == ENET_SOCKET_NULL) return 20;
    ENetAddress to;
    enet_address_set_host(&to, "localhost");
    to.port = port;
    char probe[] = "SWLOCATE", answer[64];
    ENetBuffer buf = { .data = probe, .dataLength = 8 };
    int result = 21;
    if (enet_socket_send(s, &to, &buf, 1) > 0) {
        enet_uint32 wait = ENET_SOCKET_WAIT_RECEIVE;
        buf.data = answer;
        buf.dataLength = sizeof answer;
        if (enet_socket_wait(s, &wait, 3000) == 0 && (wait & ENET_SOCKET_WAIT_RECEIVE) &&
            enet_socket_receive(s, server, &buf, 1) > 0)
            result = 0;
    }
    enet_socket_destroy(s);
    return result;
}

JNIEXPORT jint JNICALL Java_com_draravio_SoundWire_SoundWire_enet_1client(JNIEnv *env, jobject app,
        jobject track, jint bufferBytes, jint headPosition, jstring jname, jstring jserver, jint port,
        jboolean reliable, jint latencySteer, jint bitRate, jint sampleRate) {
    if (enet_initialize() != 0) return 10;
    const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
    const char *serverName = (*env)->GetStringUTFChars(env, jserver, NULL);
    ENetAddress address = { .port = port };
    ENetHost *host = NULL;
    ENetPeer *peer = NULL;
    ENetEvent event;
    int result = 0, connected = 0, platform = 0;

    if (serverName[0] == 0) result = locate(&address, port);
    else if (enet_address_set_host(&address, serverName) != 0) result = 11;
    if (result == 0 && (host = enet_host_create(NULL, 1, 2, 0, 0)) == NULL) result = 12;
    if (result == 0 && (peer = enet_host_connect(host, &address, 2, 0)) == NULL) result = 13;
    if (result == 0) {
        int r = enet_host_service(host, &event, 5000);
        if (r < 0) result = 14;
        else if (r == 0 || event.type != ENET_EVENT_TYPE_CONNECT) result = 15;
    }
    if (result == 0) {
        char hello[512];
        snprintf(hello, sizeof hello, "HELLO name=%s buffer=%d latencysteer=%d bitrate=%d samplerate=%d reliable=%d",
                 name, bufferBytes, latencySteer, bitRate, sampleRate, reliable ? 1 : 0);
        enet_peer_send(peer, 0, enet_packet_create(hello, strlen(hello) + 1, ENET_PACKET_FLAG_RELIABLE));
    }

    jbyteArray samples = (*env)->NewByteArray(env, PACKET_BYTES);
    jmethodID write = track ? method(env, track, "write", "([BII)I") : NULL;
    jmethodID head = track ? method(env, track, "getPlaybackHeadPosition", "()I") : NULL;
    jmethodID bufPos = method(env, app, "setBufPosDisplay", "(IIII)V");
    jmethodID vu = method(env, app, "sendVUData", "(IIIZ[B)Z");
    jmethodID session = method(env, app, "determineAudioSessionId", "(I)V");
    jmethodID quit = method(env, app, "getQuitAudioThread", "()Z");
    long long written = 0, packets = 0;
    double deviceStart = 0;
    jobject out = track;

    while (result == 0 && !(*env)->CallBooleanMethod(env, app, quit)) {
        int r = enet_host_service(host, &event, 10);
        if (r < 0) { result = 14; break; }
        if (r == 0) continue;
        if (event.type == ENET_EVENT_TYPE_DISCONNECT) { peer = NULL; break; }
        if (event.type != ENET_EVENT_TYPE_RECEIVE) continue;
        ENetPacket *p = event.packet;
        if (event.channelID == 0) {
            if (strncmp((char *) p->data, "BUSY", 4) == 0) result = 16;
            else if (sscanf((char *) p->data, "OK platform=%d", &platform) == 1) {
                if (track == NULL) {
                    (*env)->CallVoidMethod(env, app, session, 0);
                    jclass at = (*env)->FindClass(env, "android/media/AudioTrack");
                    /* STREAM_MUSIC, 44.1 kHz, CHANNEL_OUT_STEREO, ENCODING_PCM_16BIT, MODE_STREAM */
                    out = (*env)->NewObject(env, at, (*env)->GetMethodID(env, at, "<init>", "(IIIIII)V"), 3, 44100, 12, 2, bufferBytes, 1);
                    (*env)->CallVoidMethod(env, out, method(env, out, "play", "()V"));
                    write = method(env, out, "write", "([BII)I");
                    deviceStart = now_seconds();
                    (*env)->CallVoidMethod(env, app, session, 1);
                }
                connected = 1;
                set_button(env, app, 1);
            }
        } else if (connected) {
            int n = p->dataLength > PACKET_BYTES ? PACKET_BYTES : (int) p->dataLength;
            (*env)->SetByteArrayRegion(env, samples, 0, n, muted ? silence : (jbyte *) p->data);
            long long played;
            written += n;
            (*env)->CallIntMethod(env, out, write, samples, 0, n);
            if (track) {
                played = (*env)->CallIntMethod(env, track, head);
            } else {
                /* The stand-in device plays 44100 frames a second and holds at most the buffer. */
                double ahead = (headPosition + written / 4 - (now_seconds() - deviceStart) * 44100) * 4 - bufferBytes;
                if (ahead > 0) {
                    struct timespec ts = { 0, (long) (ahead / 176400 * 1e9) };
                    nanosleep(&ts, NULL);
                }
                played = (long long) ((now_seconds() - deviceStart) * 44100);
            }
            (*env)->CallVoidMethod(env, app, bufPos, (jint) ((headPosition + written / 4 - played) * 4), 0, 0, 0);
            if (++packets % VU_EVERY == 0) {
                jbyteArray wave = (*env)->NewByteArray(env, 64);
                (*env)->SetByteArrayRegion(env, wave, 0, n < 64 ? n : 64, (jbyte *) p->data);
                (*env)->CallBooleanMethod(env, app, vu, platform, 2, bufferBytes, bitRate != 0, wave);
                (*env)->DeleteLocalRef(env, wave);
            }
        }
        enet_packet_destroy(p);
    }

    if (peer != NULL && result != 15) {
        enet_peer_disconnect(peer, 0);
        while (enet_host_service(host, &event, 1000) > 0 && event.type != ENET_EVENT_TYPE_DISCONNECT)
            if (event.type == ENET_EVENT_TYPE_RECEIVE) enet_packet_destroy(event.packet);
    }
    if (out != track) (*env)->CallVoidMethod(env, out, method(env, out, "release", "()V"));
    if (connected) set_button(env, app, 0);
    if (host) enet_host_destroy(host);
    (*env)->ReleaseStringUTFChars(env, jname, name);
    (*env)->ReleaseStringUTFChars(env, jserver, serverName);
    enet_deinitialize();
    return result;
}

JNIEXPORT void JNICALL Java_com_draravio_SoundWire_SoundWire_enet_1client_1mute(JNIEnv *env, jobject app, jboolean mute) {
    muted = mute;
}

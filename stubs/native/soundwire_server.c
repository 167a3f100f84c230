/*
 * Stand-in for the audio server that runs on the other computer, which can't be had here:
 *   soundwire-server PORT FILE.wav
 * It listens on PORT (UDP, ENet), answers "SWLOCATE" probes, serves one client at a time
 * (another is told BUSY), prints each hello it receives, and streams the WAV's PCM data in
 * 1352-byte packets at real-time pace for 16-bit stereo 44.1 kHz. At the file's end it
 * disconnects the client and waits for the next.
 */
#include <enet/enet.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define PACKET_BYTES 1352

static double now_seconds(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec + ts.tv_nsec / 1e9;
}

static int ENET_CALLBACK answer_probe(ENetHost *host, ENetEvent *event) {
    if (host->receivedDataLength != 8 || memcmp(host->receivedData, "SWLOCATE", 8) != 0) return 0;
    char reply[] = "SWHERE";
    ENetBuffer buf = { .data = reply, .dataLength = 6 };
    enet_socket_send(host->socket, &host->receivedAddress, &buf, 1);
    printf("probe answered\n");
    fflush(stdout);
    return 1;
}

/* Reads the data chunk of a RIFF WAVE file. */
static unsigned char *read_wav(const char *path, long *size) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    unsigned char head[12], chunk[8];
    if (fread(head, 1, 12, f) != 12 || memcmp(head, "RIFF", 4) || memcmp(head + 8, "WAVE", 4)) { fclose(f); return NULL; }
    while (fread(chunk, 1, 8, f) == 8) {
        long n = chunk[4] | chunk[5] << 8 | chunk[6] << 16 | (long) chunk[7] << 24;
        if (memcmp(chunk, "data", 4) == 0) {
            unsigned char *data = malloc(n);
            *size = (long) fread(data, 1, n, f);
            fclose(f);
            return data;
        }
        fseek(f, n + (n & 1), SEEK_CUR);
    }
    fclose(f);
    return NULL;
}

int main(int argc, char **argv) {
    if (argc != 3) { fprintf(stderr, "usage: soundwire-server PORT FILE.wav\n"); return 2; }
    long size = 0;
    unsigned char *pcm = read_wav(argv[2], &size);
    if (!pcm) { fprintf(stderr, "not a WAV file: %s\n", argv[2]); return 1; }
    if (enet_initialize() != 0) return 1;
    ENetAddress address = { .host = ENET_HOST_ANY, .port = atoi(argv[1]) };
    ENetHost *host = enet_host_create(&address, 4, 2, 0, 0);
    if (!host) { fprintf(stderr, "cannot listen on port %s\n", argv[1]); return 1; }
    host->intercept = answer_probe;
    printf("listening on %s\n", argv[1]);
    fflush(stdout);

    ENetPeer *client = NULL;
    ENetEvent event;
    long sent = 0;
    double start = 0;
    int streaming = 0, flags = ENET_PACKET_FLAG_RELIABLE;
    for (;;) {
        while (enet_host_service(host, &event, 1) > 0) {
            if (event.type == ENET_EVENT_TYPE_CONNECT && client == NULL) client = event.peer;
            else if (event.type == ENET_EVENT_TYPE_DISCONNECT && event.peer == client) {
                printf("client left\n");
                fflush(stdout);
                client = NULL;
                streaming = 0;
            } else if (event.type == ENET_EVENT_TYPE_RECEIVE) {
                if (event.peer != client) {
                    enet_peer_send(event.peer, 0, enet_packet_create("BUSY", 5, ENET_PACKET_FLAG_RELIABLE));
                    enet_peer_disconnect_later(event.peer, 0);
                } else if (strncmp((char *) event.packet->data, "HELLO", 5) == 0) {
                    printf("%.*s\n", (int) event.packet->dataLength, (char *) event.packet->data);
                    fflush(stdout);
                    flags = strstr((char *) event.packet->data, "reliable=1") ? ENET_PACKET_FLAG_RELIABLE : 0;
                    enet_peer_send(client, 0, enet_packet_create("OK platform=1", 14, ENET_PACKET_FLAG_RELIABLE));
                    streaming = 1;
                    sent = 0;
                    start = now_seconds();
                }
                enet_packet_destroy(event.packet);
            }
        }
        if (!streaming) continue;
        long due = (long) ((now_seconds() - start) * 176400);
        while (sent < size && sent < due) {
            long n = size - sent < PACKET_BYTES ? size - sent : PACKET_BYTES;
            enet_peer_send(client, 1, enet_packet_create(pcm + sent, n, flags));
            sent += n;
        }
        if (sent >= size) {
            printf("end of file\n");
            fflush(stdout);
            enet_peer_disconnect_later(client, 0);
            streaming = 0;
        }
        enet_host_flush(host);
    }
}

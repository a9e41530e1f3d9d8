/*
 * Stand-in for libvoiceclient, the device's voice and NDM (iDEN dispatch) protocol engine.
 *
 * It links the natives of NdmClient, MDTAudioSystem, DispatchNumberUtils, CallRecorderManager and
 * CallRecordUtils so that the Java side runs. There is no audio and no NDM network: NDM requests
 * (dial, floor) report "not sent", a voice note records silence, its playback ends at once. What the natives compute
 * from their arguments alone is done for real: the 5-byte UFMI encoding and the vocoder id stored
 * at the head of a call recording. The one callback is the relay binding of an Omicron call's
 * voice stream: createVoiceStream sends a STUN binding request (RFC 5389) to the relay address
 * "host:port" and reports the reflexive address the relay answers with, or a failure, through
 * NdmClient.notifyBindingRequestComplete; no media follows.
 */
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <unistd.h>

#define PKG "com/motorola/ptt/"

static volatile jint active_vocoder = 2; /* 1 VSELP, 2 Opus (FloorStatus.DEFAULT_VOCODER) */
static char record_path[4096];

static void nop(JNIEnv *env, jobject self) { }
static jint ret_0(JNIEnv *env, jobject self) { return 0; }
static jint ret_1(JNIEnv *env, jobject self) { return 1; }
static jint ret_minus_1(JNIEnv *env, jobject self) { return -1; }
static jstring ret_empty(JNIEnv *env, jobject self) { return (*env)->NewStringUTF(env, ""); }

/* The engine polls its sockets here; without any, it only waits so the caller's loop idles. */
static void tick(JNIEnv *env, jobject self) { usleep(100000); }

static void set_vocoder(JNIEnv *env, jobject self, jint vocoder) { active_vocoder = vocoder; }
static jint get_vocoder(JNIEnv *env, jobject self) { return active_vocoder; }

/*
 * UFMI encoding. The 40-bit code is a 5-bit format followed by UM, FM and I packed in 35 bits. The
 * format picks the bit widths: its top 2 bits the urban width (10, 14, 17 or 20 bits), its low 3
 * bits the fleet width (4, 7, 10, 14, 17 or 20 bits); I takes the bits left. These are the UM/FM/I
 * ranges of DispatchNumberUtils' table of valid UFMIs. The code's top byte goes in ufmi[0] and its
 * low 32 bits in ufmi[4..7], least significant first; ufmi[1..3] stay 0.
 */
static const int um_bits[4] = {10, 14, 17, 20};
static const int fm_bits[6] = {4, 7, 10, 14, 17, 20};
static const int fm_count[4] = {6, 5, 4, 3};

static int fits(jint v, int bits) { return v >= 0 && (long long) v < (1LL << bits); }

static jboolean encode_ufmi(JNIEnv *env, jclass cls, jint um, jint fm, jint i, jbyteArray out) {
    jbyte b[8] = {0};
    for (int u = 0; u < 4; u++) {
        for (int f = 0; f < fm_count[u]; f++) {
            int ib = 35 - um_bits[u] - fm_bits[f];
            if (!fits(um, um_bits[u]) || !fits(fm, fm_bits[f]) || !fits(i, ib)) {
                continue;
            }
            unsigned long long code = ((unsigned long long) ((u << 3) | f) << 35)
                    | ((unsigned long long) um << (fm_bits[f] + ib))
                    | ((unsigned long long) fm << ib) | (unsigned long long) i;
            b[0] = (jbyte) (code >> 32);
            for (int k = 0; k < 4; k++) {
                b[4 + k] = (jbyte) (code >> (8 * k));
            }
            if (out == NULL || (*env)->GetArrayLength(env, out) < 8) {
                return JNI_FALSE;
            }
            (*env)->SetByteArrayRegion(env, out, 0, 8, b);
            return JNI_TRUE;
        }
    }
    return JNI_FALSE;
}

static jboolean decode_ufmi(JNIEnv *env, jclass cls, jbyteArray in, jintArray out) {
    jbyte b[8];
    if (in == NULL || out == NULL || (*env)->GetArrayLength(env, in) < 8
            || (*env)->GetArrayLength(env, out) < 3) {
        return JNI_FALSE;
    }
    (*env)->GetByteArrayRegion(env, in, 0, 8, b);
    unsigned long long code = (unsigned long long) (unsigned char) b[0] << 32;
    for (int k = 0; k < 4; k++) {
        code |= (unsigned long long) (unsigned char) b[4 + k] << (8 * k);
    }
    int u = (int) (code >> 38), f = (int) (code >> 35) & 7;
    if (f >= fm_count[u]) {
        return JNI_FALSE;
    }
    int ib = 35 - um_bits[u] - fm_bits[f];
    jint v[3];
    v[0] = (jint) ((code >> (fm_bits[f] + ib)) & ((1ULL << um_bits[u]) - 1));
    v[1] = (jint) ((code >> ib) & ((1ULL << fm_bits[f]) - 1));
    v[2] = (jint) (code & ((1ULL << ib) - 1));
    (*env)->SetIntArrayRegion(env, out, 0, 3, v);
    return JNI_TRUE;
}

/* A call recording starts with one byte, the vocoder id; with no audio nothing follows it. */
static void start_record(JNIEnv *env, jobject self, jstring path) {
    const char *p = (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return;
    }
    snprintf(record_path, sizeof(record_path), "%s", p);
    (*env)->ReleaseStringUTFChars(env, path, p);
    FILE *f = fopen(record_path, "wb");
    if (f != NULL) {
        fputc(active_vocoder, f);
        fclose(f);
    }
}

static void stop_record(JNIEnv *env, jobject self) { record_path[0] = '\0'; }

/*
 * Voice notes. initVoiceNote names the file and the mode (2 records, 1 plays). While the local
 * stream records (setLocalVoiceStreamState 1 until the next state), a thread appends one silent packet each
 * packet time, in the form VoiceNoteUtils.calculateDuration reads: 48 bytes every 20 ms for Opus
 * (local vocoder 2), every 90 ms otherwise.
 */
static char note_path[4096];
static volatile jint note_mode, note_vocoder = 2, note_recording;
static pthread_t note_thread;

static jint init_voice_note(JNIEnv *env, jobject self, jint mode, jstring path) {
    const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    snprintf(note_path, sizeof(note_path), "%s", p == NULL ? "" : p);
    if (p != NULL) {
        (*env)->ReleaseStringUTFChars(env, path, p);
    }
    note_mode = mode;
    return 0;
}

static void set_local_vocoder(JNIEnv *env, jobject self, jint vocoder) { note_vocoder = vocoder; }

static void *record_note(void *file) {
    unsigned char packet[48] = {0};
    while (usleep(note_vocoder == 2 ? 20000 : 90000), note_recording) {
        fwrite(packet, 1, sizeof(packet), file);
        fflush(file);
    }
    fclose(file);
    return NULL;
}

/* Any new state ends the recording under way; state 1 in record mode starts one. */
static void set_local_stream_state(JNIEnv *env, jobject self, jint state, jint unused) {
    if (note_recording) {
        note_recording = 0;
        pthread_join(note_thread, NULL);
    }
    FILE *f = state == 1 && note_mode == 2 ? fopen(note_path, "wb") : NULL;
    note_recording = f != NULL;
    if (f != NULL && pthread_create(&note_thread, NULL, record_note, f) != 0) {
        note_recording = 0;
        fclose(f);
    }
}

static jint read_record_vocoder(JNIEnv *env, jclass cls, jstring path) {
    const char *p = path == NULL ? NULL : (*env)->GetStringUTFChars(env, path, NULL);
    if (p == NULL) {
        return -1;
    }
    FILE *f = fopen(p, "rb");
    (*env)->ReleaseStringUTFChars(env, path, p);
    if (f == NULL) {
        return -1;
    }
    int c = fgetc(f);
    fclose(f);
    return c == 1 || c == 2 ? c : -1;
}

static JavaVM *java_vm;

struct binding {
    jobject client;
    char relay[256];
};

/* One STUN binding transaction with the relay; fills addr/port from XOR-MAPPED-ADDRESS. */
static int stun_bind(const char *relay, char *addr, size_t addr_len, int *port) {
    char host[256];
    snprintf(host, sizeof(host), "%s", relay);
    char *colon = strrchr(host, ':');
    if (colon == NULL) {
        return 0;
    }
    *colon = '\0';
    struct addrinfo hints = {0}, *res = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_DGRAM;
    if (getaddrinfo(host, colon + 1, &hints, &res) != 0 || res == NULL) {
        return 0;
    }
    int ok = 0;
    int fd = socket(AF_INET, SOCK_DGRAM, 0);
    struct timeval tv = {2, 0};
    unsigned char req[20] = {0x00, 0x01, 0x00, 0x00, 0x21, 0x12, 0xA4, 0x42};
    for (int k = 8; k < 20; k++) {
        req[k] = (unsigned char) rand();
    }
    if (fd >= 0 && setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof(tv)) == 0) {
        for (int attempt = 0; attempt < 3 && !ok; attempt++) {
            unsigned char resp[512];
            if (sendto(fd, req, sizeof(req), 0, res->ai_addr, res->ai_addrlen) < 0) {
                break;
            }
            ssize_t n = recv(fd, resp, sizeof(resp), 0);
            if (n < 20 || resp[0] != 0x01 || resp[1] != 0x01 || memcmp(resp + 4, req + 4, 16) != 0) {
                continue;
            }
            for (ssize_t at = 20; at + 4 <= n;) {
                int type = (resp[at] << 8) | resp[at + 1], len = (resp[at + 2] << 8) | resp[at + 3];
                if (type == 0x0020 && len >= 8 && at + 12 <= n && resp[at + 5] == 0x01) {
                    *port = ((resp[at + 6] << 8) | resp[at + 7]) ^ 0x2112;
                    snprintf(addr, addr_len, "%d.%d.%d.%d", resp[at + 8] ^ 0x21, resp[at + 9] ^ 0x12,
                             resp[at + 10] ^ 0xA4, resp[at + 11] ^ 0x42);
                    ok = 1;
                    break;
                }
                at += 4 + ((len + 3) & ~3);
            }
        }
    }
    if (fd >= 0) {
        close(fd);
    }
    freeaddrinfo(res);
    return ok;
}

static void *binding_thread(void *arg) {
    struct binding *b = arg;
    char addr[64] = "";
    int port = 0;
    int ok = stun_bind(b->relay, addr, sizeof(addr), &port);
    JNIEnv *env;
    if ((*java_vm)->AttachCurrentThread(java_vm, (void **) &env, NULL) == JNI_OK) {
        jclass cls = (*env)->GetObjectClass(env, b->client);
        jmethodID done = (*env)->GetMethodID(env, cls, "notifyBindingRequestComplete", "(IILjava/lang/String;)V");
        if (done != NULL) {
            (*env)->CallVoidMethod(env, b->client, done, ok ? 1 : 0, port, (*env)->NewStringUTF(env, addr));
        }
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
        }
        (*env)->DeleteGlobalRef(env, b->client);
        (*java_vm)->DetachCurrentThread(java_vm);
    }
    free(b);
    return NULL;
}

/* Binds on a thread of its own: the caller sets its binding state after this returns. */
static void create_voice_stream(JNIEnv *env, jobject self, jstring relay, jint type) {
    struct binding *b = calloc(1, sizeof(*b));
    if (b == NULL) {
        return;
    }
    const char *r = relay == NULL ? NULL : (*env)->GetStringUTFChars(env, relay, NULL);
    if (r != NULL) {
        snprintf(b->relay, sizeof(b->relay), "%s", r);
        (*env)->ReleaseStringUTFChars(env, relay, r);
    }
    b->client = (*env)->NewGlobalRef(env, self);
    pthread_t thread;
    if (pthread_create(&thread, NULL, binding_thread, b) == 0) {
        pthread_detach(thread);
    } else {
        (*env)->DeleteGlobalRef(env, b->client);
        free(b);
    }
}

#define N(name, sig, fn) {(char *) name, (char *) sig, (void *) fn}

static JNINativeMethod ndm_client[] = {
    N("getDispatchId", "()Ljava/lang/String;", ret_empty),
    N("getCurrentPosition", "()I", ret_minus_1),
    N("saveAudioEqCoeffs", "([SIII)I", ret_0),
    N("enableQualityInd", "(Z)V", nop),
    N("setCurrentPosition", "(I)V", nop),
    N("setActiveAudioAccessory", "(I)V", nop),
    N("connect", "(L" PKG "frameworks/dispatch/internal/ndm/NdmConfigData;)I", ret_1),
    N("connectXmpp", "()I", ret_1),
    N("abort", "()I", ret_1),
    N("disconnect", "(Z)I", ret_1),
    N("affiliateGroup", "(I)I", ret_0),
    N("dialGroup", "()I", ret_0),
    N("dialPrivate", "(III)I", ret_0),
    N("dialCallAlert", "(III)I", ret_0),
    N("requestFloor", "()I", ret_0),
    N("initVoiceNote", "(ILjava/lang/String;)I", init_voice_note),
    N("recordedDataReady", "([SI)I", ret_0),
    N("setVoiceNotePause", "(Z)V", nop),
    N("releaseFloor", "()I", ret_0),
    N("setEncryptionKey", "([B)V", nop),
    N("setAutomaticGainControl", "(Z)V", nop),
    N("setEvrcParams", "(II)V", nop),
    N("tick", "()V", tick),
    N("setLocalVocoder", "(I)V", set_local_vocoder),
    N("setVocoder", "(I)V", set_vocoder),
    N("setNativeAppPath", "(Ljava/lang/String;)V", nop),
    N("setLocalVoiceStreamState", "(II)V", set_local_stream_state),
    N("setVoiceStreamState", "(IIII)V", nop),
    N("setNativeVolume", "(I)V", nop),
    N("setNsTuningMode", "(Z)V", nop),
    N("FDSetSpeakerphoneState", "(Z)V", nop),
    N("muteDuplexMicrophone", "(Z)V", nop),
    N("setNativeLogLevel", "(I)V", nop),
    N("setEndUserLoggingNative", "(I)V", nop),
    N("setLocalPresenceState", "(I)V", nop),
    N("createVoiceStream", "(Ljava/lang/String;I)V", create_voice_stream),
    N("destroyVoiceStream", "()V", nop),
    N("createLocalVoiceStream", "()V", nop),
    N("setCallID", "(J)V", nop),
    N("setCallJid", "(Ljava/lang/String;)V", nop),
    N("destroyLocalVoiceStream", "()V", nop),
    N("setVoiceStreamStateDuplex", "(IIILandroid/content/Context;)V", nop),
    N("setPrivateFleet", "(Z)V", nop),
    N("setTalkgroupSilent", "(Z)I", ret_0),
    N("onAlarmManagerTimeout", "(II)V", nop),
    N("maskService", "(III)I", ret_0),
    N("statLogAudioGetSum", "()I", ret_0),
    N("statLogAudioGetCDFN", "()I", ret_0),
    N("statLogAudioCreate", "()V", nop),
    N("statLogAudioReset", "()V", nop),
    N("statLogAudioPopulate", "(L" PKG "StatisticsLogger$FloorRecord$PacketSummary;)V", nop),
    N("statLogAudioPopulateMedia", "(L" PKG "StatisticsLogger$CallRecord$mediaRecord;)V", nop),
    N("statLogAudioPrint", "()V", nop),
    N("statLogAudioDestroy", "()V", nop),
    N("init", "()V", nop),
};

static JNINativeMethod audio_system[] = {
    N("iExSendCommand", "(I)I", ret_0),
    N("iExSendData", "([B)I", ret_0),
    N("recordedDataReady", "([SI)I", ret_0),
    N("startAudioDump", "(I)V", nop),
    N("setAudioDumpModeNative", "(I)V", nop),
    N("setAudioDumpDir", "(Ljava/lang/String;Ljava/lang/String;)V", nop),
    N("freeAudioDumpDir", "()V", nop),
    N("waitJitterPacketsOut", "()I", ret_0),
    N("setAudioBoost", "(I)V", nop),
    N("setAutoTuningPath", "(Ljava/lang/String;Ljava/lang/String;)V", nop),
    N("setAutoTuningEnabled", "(Z)V", nop),
    N("getInitialRxSlot", "()I", ret_0),
    N("getInitialTxSlot", "()I", ret_0),
    N("getActiveVocoder", "()I", get_vocoder),
    N("init", "()V", nop),
};

static JNINativeMethod number_utils[] = {
    N("decodeUfmiIdNative", "([B[I)Z", decode_ufmi),
    N("encodeUfmiIdNative", "(III[B)Z", encode_ufmi),
};

static JNINativeMethod recorder[] = {
    N("stop", "()V", stop_record),
    N("startNewRecord", "(Ljava/lang/String;)V", start_record),
};

static JNINativeMethod record_utils[] = {
    N("readAudioFileVocoder", "(Ljava/lang/String;)I", read_record_vocoder),
};

/* Methods are registered one at a time so that one mismatch does not drop the others. */
static void register_all(JNIEnv *env, const char *name, JNINativeMethod *methods, int count) {
    jclass cls = (*env)->FindClass(env, name);
    if (cls == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    for (int k = 0; k < count; k++) {
        if ((*env)->RegisterNatives(env, cls, &methods[k], 1) != JNI_OK) {
            (*env)->ExceptionClear(env);
        }
    }
    (*env)->DeleteLocalRef(env, cls);
}

#define COUNT(a) ((int) (sizeof(a) / sizeof((a)[0])))

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
        return JNI_ERR;
    }
    java_vm = vm;
    register_all(env, PKG "frameworks/dispatch/internal/ndm/NdmClient", ndm_client, COUNT(ndm_client));
    register_all(env, PKG "frameworks/audio/MDTAudioSystem", audio_system, COUNT(audio_system));
    register_all(env, PKG "frameworks/dispatch/iden/DispatchNumberUtils", number_utils, COUNT(number_utils));
    register_all(env, PKG "recorder/CallRecorderManager", recorder, COUNT(recorder));
    register_all(env, PKG "media/call/CallRecordUtils", record_utils, COUNT(record_utils));
    return JNI_VERSION_1_6;
}

/* A stand-in for the karaoke player and its native layer (libmain): no network, it simulates the
 * one player described by the settings file player.conf beside this source. */
#define _GNU_SOURCE
#include <jni.h>
#include <dlfcn.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <unistd.h>

#define FN(name) Java_com_jalnerex_manager_player_PlayerService_##name
#define EV "Lcom/jalnerex/manager/player/PlayerEvent;"
#define STR "Ljava/lang/String;"
#define DEVICE "com/jalnerex/manager/player/PlayerService$DeviceInfo"
#define EMIT(...) put(env, q, make(env, f, __VA_ARGS__))
#define CONNECTED_ONLY if (state != CONNECTED) return -1

enum { DISCONNECTED, SCANNING, CONNECTING, DOWNLOADING, CONNECTED, ERROR };
static const char *stateNames[] = { "DISCONNECTED", "SCANNING", "CONNECTING", "DOWNLOADING", "CONNECTED", "ERROR" };

/* Events waiting for the next doPull, handed over in this order */
enum { P_DEVICES = 1, P_DISCONNECTED = 2, P_DOWNLOAD = 4, P_CONNECTED = 8, P_FW = 16, P_CERT = 32, P_MIC = 64,
       P_VOLUME = 128, P_STATE = 256, P_RESERVE = 512, P_BLIST = 1024, P_BSTATE = 2048, P_LONG = 4096,
       P_ERROR = 8192 };

typedef struct { int num, type; char *artist, *title; } Song;
typedef struct { int num, temp, tone; } Reserved;

static struct {
    char address[64], serial[64], modelName[64], songs[256], alternatives[256];
    int present, modelId, boardId, fw[3], blacklist[256], blacklistCount, blacklistOn;
    int months[32][2], monthCount, cdg, karaoke, micVersion;
} conf;

static const char *effects[][2] = { { "Off", "OFF" }, { "Echo", "ECH" }, { "Hall", "HAL" }, { "Room", "ROM" } };
static const char *minorTones[] = { "Am", "Bbm", "Bm", "Cm", "C#m", "Dm", "D#m", "Em", "Fm", "F#m", "Gm", "G#m" };
static const char *majorTones[] = { "C", "Db", "D", "Eb", "E", "F", "F#", "G", "Ab", "A", "Bb", "B" };

static char appPaths[4][1024];     /* the app's database, its .crc, alternatives, its .crc */
static int fwMin[3], fwMax[3];
static char confPath[1024], connectedIp[64];
static struct timespec confTime;
static int state, ticks, pending, progress, errorCode;
static Song *songs;
static int songCount;
static char *songText;
static Reserved reserve[256];
static int reserveCount;
static int songNum, songLen, playing, posBase, lastSec = -1, key, tempo, melody;
static long startedAt;
static int volume = 60, micEffect = 1, micLevel = 50, micVolume = 50;

static char *readAll(const char *path, long *len) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    fseek(f, 0, SEEK_END);
    long n = ftell(f);
    rewind(f);
    char *buf = malloc(n + 1);
    n = fread(buf, 1, n, f);
    buf[n] = 0;
    fclose(f);
    if (len) *len = n;
    return buf;
}

static unsigned crc32(const unsigned char *p, long n) {
    unsigned c = 0xFFFFFFFFu;
    while (n-- > 0) {
        c ^= *p++;
        for (int k = 0; k < 8; k++) c = (c >> 1) ^ (0xEDB88320u & -(c & 1));
    }
    return ~c;
}

/* A settings path relative to the folder of the settings file */
static void ownPath(char *out, const char *name) {
    const char *slash = strrchr(confPath, '/');
    if (name[0] == '/' || !slash) snprintf(out, 1024, "%s", name);
    else snprintf(out, 1024, "%.*s/%s", (int) (slash - confPath), confPath, name);
}

static int upToDate(const char *name, const char *file, const char *crcFile) {
    char own[1024];
    long n;
    ownPath(own, name);
    char *data = readAll(own, &n), *crc = readAll(crcFile, NULL);
    int same = data && crc && access(file, F_OK) == 0 && strtoul(crc, NULL, 10) == crc32((unsigned char *) data, n);
    free(data);
    free(crc);
    return same;
}

static void copyWithCrc(const char *name, const char *file, const char *crcFile) {
    char own[1024];
    long n;
    FILE *f;
    ownPath(own, name);
    char *data = readAll(own, &n);
    if (!data) return;
    if ((f = fopen(file, "wb"))) { fwrite(data, 1, n, f); fclose(f); }
    if ((f = fopen(crcFile, "w"))) { fprintf(f, "%u\n", crc32((unsigned char *) data, n)); fclose(f); }
    free(data);
}

/* Song lines: number, tone, temp, release, vocal, type, genre flags, voice, artist, title, movie, lang */
static void loadSongs(void) {
    char path[1024];
    ownPath(path, conf.songs);
    free(songText);
    free(songs);
    songs = NULL;
    songCount = 0;
    if (!(songText = readAll(path, NULL))) return;
    for (char *line = strtok(songText, "\n"); line; line = strtok(NULL, "\n")) {
        char *field[12];
        int n = 0;
        for (char *p = line; n < 12; p++) {
            field[n++] = p;
            if (!(p = strchr(p, '\t'))) break;
            *p = 0;
        }
        if (n < 10) continue;
        songs = realloc(songs, (songCount + 1) * sizeof *songs);
        songs[songCount++] = (Song) { atoi(field[0]), atoi(field[5]), field[8], field[9] };
    }
}

static Song *findSong(int num) {
    for (int i = 0; i < songCount; i++)
        if (songs[i].num == num) return &songs[i];
    return NULL;
}

static void loadConfig(void) {
    struct stat st;
    char *text = readAll(confPath, NULL);
    memset(&conf, 0, sizeof conf);
    conf.present = conf.karaoke = 1;
    conf.micVersion = 2;
    conf.modelId = 0x32;
    conf.boardId = 50;
    conf.fw[0] = 4;
    conf.fw[1] = 2;
    conf.fw[2] = 7;
    strcpy(conf.songs, "songs.db");
    strcpy(conf.alternatives, "alternatives.txt");
    if (stat(confPath, &st) == 0) confTime = st.st_mtim;
    for (char *line = text ? strtok(text, "\n") : NULL; line; line = strtok(NULL, "\n")) {
        char *v = strchr(line, '#'), *end;
        if (v) *v = 0;
        if (!(v = strchr(line, '='))) continue;
        *v++ = 0;
        for (end = v + strlen(v); end > v && (end[-1] == ' ' || end[-1] == '\r'); ) *--end = 0;
        for (end = line + strlen(line); end > line && end[-1] == ' '; ) *--end = 0;
        while (*line == ' ') line++;
        while (*v == ' ') v++;
        if (!strcmp(line, "present")) conf.present = atoi(v);
        else if (!strcmp(line, "address")) snprintf(conf.address, sizeof conf.address, "%s", v);
        else if (!strcmp(line, "model_id")) conf.modelId = strtol(v, NULL, 0);
        else if (!strcmp(line, "serial")) snprintf(conf.serial, sizeof conf.serial, "%s", v);
        else if (!strcmp(line, "model_name")) snprintf(conf.modelName, sizeof conf.modelName, "%s", v);
        else if (!strcmp(line, "board_id")) conf.boardId = atoi(v);
        else if (!strcmp(line, "firmware")) sscanf(v, "%d.%d.%d", &conf.fw[0], &conf.fw[1], &conf.fw[2]);
        else if (!strcmp(line, "blacklist_on")) conf.blacklistOn = atoi(v);
        else if (!strcmp(line, "cdg")) conf.cdg = atoi(v);
        else if (!strcmp(line, "karaoke")) conf.karaoke = atoi(v);
        else if (!strcmp(line, "mic_version")) conf.micVersion = atoi(v);
        else if (!strcmp(line, "songs")) snprintf(conf.songs, sizeof conf.songs, "%s", v);
        else if (!strcmp(line, "alternatives")) snprintf(conf.alternatives, sizeof conf.alternatives, "%s", v);
        else if (!strcmp(line, "blacklist")) {
            conf.blacklistCount = 0;
            for (char *p = v; *p && conf.blacklistCount < 256; p = *end ? end + 1 : end)
                conf.blacklist[conf.blacklistCount++] = strtol(p, &end, 10);
        } else if (!strcmp(line, "cert_months")) {
            conf.monthCount = 0;
            for (char *p = v; *p && conf.monthCount < 32; p = *end ? end + 1 : end) {
                int *m = conf.months[conf.monthCount++];
                m[0] = m[1] = strtol(p, &end, 10);
                if (*end == '-') m[1] = strtol(end + 1, &end, 10);
            }
        }
    }
    free(text);
    loadSongs();
}

/* The settings file: system property player.stub.config, else $PLAYER_STUB_CONFIG, else
 * stubs/player/player.conf of the tree the library was built in (it lies in target/native). */
static void findConfig(JNIEnv *env) {
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, sys, "getProperty", "(" STR ")" STR);
    jstring prop = (*env)->CallStaticObjectMethod(env, sys, get, (*env)->NewStringUTF(env, "player.stub.config"));
    const char *env_ = getenv("PLAYER_STUB_CONFIG");
    Dl_info info;
    if (prop) {
        const char *s = (*env)->GetStringUTFChars(env, prop, NULL);
        snprintf(confPath, sizeof confPath, "%s", s);
        (*env)->ReleaseStringUTFChars(env, prop, s);
    } else if (env_ && *env_) {
        snprintf(confPath, sizeof confPath, "%s", env_);
    } else if (dladdr((void *) findConfig, &info) && strrchr(info.dli_fname, '/')) {
        snprintf(confPath, sizeof confPath, "%.*s/../../stubs/player/player.conf",
                 (int) (strrchr(info.dli_fname, '/') - info.dli_fname), info.dli_fname);
    }
    loadConfig();
}

static long now(void) {
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec;
}

static int position(void) {
    return playing ? posBase + (int) (now() - startedAt) : posBase;
}

static void fail(int code) {
    state = ERROR;
    pending = P_ERROR;
    errorCode = code;
}

static void connectDone(void) {
    state = CONNECTED;
    pending |= P_CONNECTED | P_FW | P_CERT | P_MIC | P_VOLUME | P_STATE | P_RESERVE;
    if (conf.micVersion == 1 ? micVolume < -3 || micVolume > 3 : micVolume < 0 || micVolume > 100)
        micVolume = conf.micVersion == 1 ? 0 : 50;
    if (!conf.karaoke) {
        pending |= P_ERROR;
        errorCode = -111;
    }
}

static int compareFw(const int *a, const int *b) {
    for (int i = 0; i < 3; i++)
        if (a[i] != b[i]) return a[i] < b[i] ? -1 : 1;
    return 0;
}

static void stopSong(void) {
    songNum = songLen = playing = posBase = key = tempo = melody = 0;
    pending |= P_STATE;
}

static void startFirst(void) {
    Reserved r = reserve[0];
    Song *s = findSong(r.num);
    memmove(reserve, reserve + 1, --reserveCount * sizeof *reserve);
    songNum = r.num;
    songLen = 150 + r.num % 60;
    key = r.tone;
    tempo = r.temp;
    melody = s && s->type == 2 ? 2 : 0;
    posBase = 0;
    startedAt = now();
    playing = 1;
    pending |= P_STATE | P_RESERVE;
}

static void nextSong(void) {
    if (reserveCount) startFirst();
    else stopSong();
}

/* Re-reads changed settings while connecting (a player back at its address answers) or connected */
static void checkConfig(void) {
    struct stat st;
    if (stat(confPath, &st) != 0 || (st.st_mtim.tv_sec == confTime.tv_sec && st.st_mtim.tv_nsec == confTime.tv_nsec))
        return;
    int blacklistOn = conf.blacklistOn, karaoke = conf.karaoke;
    loadConfig();
    if (state == CONNECTING) return;
    if (!conf.present || strcmp(conf.address, connectedIp)) {
        fail(-102);
        return;
    }
    if (conf.blacklistOn != blacklistOn) pending |= P_BSTATE;
    if (karaoke && !conf.karaoke) {
        pending |= P_ERROR;
        errorCode = -111;
    }
}

static void advance(void) {
    switch (state) {
    case SCANNING:
        if (++ticks >= 3) {
            state = DISCONNECTED;
            pending |= P_DEVICES;
        }
        break;
    case CONNECTING:
        ++ticks;
        checkConfig();
        /* No player at that address: give up after ~6 s, later than the app's 5 s hint */
        if (!conf.present || strcmp(conf.address, connectedIp)) {
            if (ticks >= 32) fail(-102);
        } else if (ticks >= 3) {
            if (compareFw(conf.fw, fwMin) < 0) {
                fail(-107);
            } else if (compareFw(conf.fw, fwMax) > 0) {
                fail(-109);
            } else if (upToDate(conf.songs, appPaths[0], appPaths[1])
                       && upToDate(conf.alternatives, appPaths[2], appPaths[3])) {
                connectDone();
            } else {
                state = DOWNLOADING;
                progress = 0;
                pending |= P_DOWNLOAD;
            }
        }
        break;
    case DOWNLOADING:
        if (progress == 100) {
            connectDone();
            break;
        }
        progress += 20;
        pending |= P_DOWNLOAD;
        if (progress == 100) {
            copyWithCrc(conf.songs, appPaths[0], appPaths[1]);
            copyWithCrc(conf.alternatives, appPaths[2], appPaths[3]);
        }
        break;
    case CONNECTED:
        checkConfig();
        if (state == CONNECTED && playing) {
            int pos = position();
            if (pos >= songLen) nextSong();
            else if (pos != lastSec) pending |= P_STATE;
        }
        break;
    }
}

static jobject make(JNIEnv *env, jobject f, const char *name, const char *sig, ...) {
    va_list args;
    va_start(args, sig);
    jobject e = (*env)->CallObjectMethodV(env, f, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, f), name, sig), args);
    va_end(args);
    return e;
}

static void put(JNIEnv *env, jobject q, jobject e) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, q), "put", "(" EV ")V");
    (*env)->CallVoidMethod(env, q, m, e);
    (*env)->DeleteLocalRef(env, e);
}

static jintArray intArray(JNIEnv *env, const int *values, int n) {
    jintArray a = (*env)->NewIntArray(env, n);
    (*env)->SetIntArrayRegion(env, a, 0, n, values);
    return a;
}

static jstring str(JNIEnv *env, const char *s) {
    return (*env)->NewStringUTF(env, s);
}

/* Moves the simulation on by one step and hands the waiting events over to the queue */
JNIEXPORT jint JNICALL FN(doPull)(JNIEnv *env, jobject o, jobject f, jobject q) {
    advance();
    int p = pending;
    pending = 0;
    if (p & P_DEVICES) {
        jclass c = (*env)->FindClass(env, DEVICE);
        int n = conf.present && conf.address[0];
        jobjectArray devices = (*env)->NewObjectArray(env, n, c, NULL);
        if (n) {
            jmethodID init = (*env)->GetMethodID(env, c, "<init>", "(" STR STR "I)V");
            (*env)->SetObjectArrayElement(env, devices, 0, (*env)->NewObject(env, c, init,
                    str(env, conf.address), str(env, conf.serial), conf.modelId));
        }
        EMIT("createDevicesFoundEvent", "([L" DEVICE ";)" EV, devices);
    }
    if (p & P_DISCONNECTED) EMIT("createDisconnectedStatusEvent", "()" EV);
    if (p & P_DOWNLOAD) EMIT("createDownloadingStatusEvent", "(I)" EV, progress);
    if (p & P_CONNECTED) EMIT("createConnectedStatusEvent", "()" EV);
    if (p & P_FW) EMIT("createFWInfoEvent", "(IIII" STR STR ")" EV, conf.fw[0], conf.fw[1], conf.fw[2],
                       conf.boardId, str(env, conf.serial), str(env, conf.modelName));
    if (p & P_CERT) {
        EMIT("createCertificateEvent", "(I)" EV, conf.cdg ? 1 : 0);
        jobject e = make(env, f, "createCertMonthsEvent", "()" EV);
        jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, e), "addInterval", "(II)V");
        for (int i = 0; i < conf.monthCount; i++)
            (*env)->CallVoidMethod(env, e, add, conf.months[i][0], conf.months[i][1]);
        put(env, q, e);
    }
    if (p & P_MIC) EMIT("createMicEffectEvent", "(" STR "III)" EV, str(env, effects[micEffect][1]), micLevel,
                        micVolume, conf.micVersion);
    if (p & P_VOLUME) EMIT("createSoundEffectEvent", "(II)" EV, 3, volume);
    if (p & P_STATE) {
        lastSec = position();
        EMIT("createPlayerStateEvent", "(IIIIIII)" EV, playing, lastSec, songLen, songNum, key, tempo, melody);
    }
    if (p & P_RESERVE) {
        int numbers[256];
        for (int i = 0; i < reserveCount; i++) numbers[i] = reserve[i].num;
        EMIT("createReserveListEvent", "([I)" EV, intArray(env, numbers, reserveCount));
    }
    if (p & P_BLIST) EMIT("createBlacklistListEvent", "([I)" EV, intArray(env, conf.blacklist, conf.blacklistCount));
    if (p & P_BSTATE) EMIT("createBlacklistStateEvent", "(Z)" EV, (jboolean) (conf.blacklistOn != 0));
    if ((p & P_LONG) && findSong(songNum)) {
        Song *s = findSong(songNum);
        EMIT("createPlayerStateLongEvent", "(" STR STR "I)" EV, str(env, s->title), str(env, s->artist), songNum);
    }
    if (p & P_ERROR) EMIT("createErrorStatusEvent", "(I)" EV, errorCode);
    return 0;
}

JNIEXPORT jint JNICALL FN(doInit)(JNIEnv *env, jobject o, jstring db, jstring dbCrc, jstring alt, jstring altCrc,
                                  jint minMajor, jint minMinor, jint minBuild, jint maxMajor, jint maxMinor, jint maxBuild) {
    jstring paths[] = { db, dbCrc, alt, altCrc };
    for (int i = 0; i < 4; i++) {
        const char *s = (*env)->GetStringUTFChars(env, paths[i], NULL);
        snprintf(appPaths[i], sizeof appPaths[i], "%s", s);
        (*env)->ReleaseStringUTFChars(env, paths[i], s);
    }
    fwMin[0] = minMajor; fwMin[1] = minMinor; fwMin[2] = minBuild;
    fwMax[0] = maxMajor; fwMax[1] = maxMinor; fwMax[2] = maxBuild;
    /* Each start of the app meets the player as it is after power-on. */
    state = DISCONNECTED;
    reserveCount = songNum = playing = posBase = 0;
    lastSec = -1;
    volume = 60, micEffect = 1, micLevel = 50, micVolume = 50;
    return 0;
}

JNIEXPORT jint JNICALL FN(doFree)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jstring JNICALL FN(state)(JNIEnv *env, jobject o) { return str(env, stateNames[state]); }

JNIEXPORT jint JNICALL FN(doScan)(JNIEnv *env, jobject o) {
    findConfig(env);
    state = SCANNING;
    ticks = pending = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(doConnect)(JNIEnv *env, jobject o, jstring ip) {
    const char *s = (*env)->GetStringUTFChars(env, ip, NULL);
    snprintf(connectedIp, sizeof connectedIp, "%s", s);
    (*env)->ReleaseStringUTFChars(env, ip, s);
    findConfig(env);
    state = CONNECTING;
    ticks = pending = 0;
    return 0;
}

JNIEXPORT jint JNICALL FN(doDisconnect)(JNIEnv *env, jobject o) {
    state = DISCONNECTED;
    pending = P_DISCONNECTED;
    return 0;
}

JNIEXPORT jstring JNICALL FN(hostname)(JNIEnv *env, jobject o) {
    return state == CONNECTED ? str(env, connectedIp) : NULL;
}

JNIEXPORT void JNICALL FN(getMicEffects)(JNIEnv *env, jobject o) {
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), "addMicEffect", "(" STR STR ")V");
    for (int i = 0; i < 4; i++)
        (*env)->CallVoidMethod(env, o, add, str(env, effects[i][0]), str(env, effects[i][1]));
}

JNIEXPORT jint JNICALL FN(doSetParameter)(JNIEnv *env, jobject o, jint id, jint value) {
    CONNECTED_ONLY;
    switch (id) {
    case 0: case 7: micVolume = value; pending |= P_MIC; break;
    case 1: if (value < 0 || value > 3) return -1; micEffect = value; pending |= P_MIC; break;
    case 2: micLevel = value; pending |= P_MIC; break;
    case 3: volume = value; pending |= P_VOLUME; break;
    case 4: tempo = value; pending |= P_STATE; break;
    case 5: key = value; pending |= P_STATE; break;
    case 6: melody = value; pending |= P_STATE; break;
    default: return -1;
    }
    return 0;
}

static jint request(int events) {
    CONNECTED_ONLY;
    pending |= events;
    return 0;
}

JNIEXPORT jint JNICALL FN(doApplause)(JNIEnv *env, jobject o) { return 0; }

JNIEXPORT jint JNICALL FN(askStateLong)(JNIEnv *env, jobject o) { return request(P_LONG); }

JNIEXPORT jint JNICALL FN(doRequestBlacklistList)(JNIEnv *env, jobject o) { return request(P_BLIST); }

JNIEXPORT jint JNICALL FN(doRequestBlacklistState)(JNIEnv *env, jobject o) { return request(P_BSTATE); }

JNIEXPORT jint JNICALL FN(doReserveAdd)(JNIEnv *env, jobject o, jint number, jint flag, jint temp, jint tone) {
    CONNECTED_ONLY;
    if (!findSong(number) || reserveCount == 256) return -1;
    int at = flag == 1 ? 0 : reserveCount;
    memmove(reserve + at + 1, reserve + at, (reserveCount++ - at) * sizeof *reserve);
    reserve[at] = (Reserved) { number, temp, tone };
    pending |= P_RESERVE;
    return 0;
}

JNIEXPORT jint JNICALL FN(doReserveClear)(JNIEnv *env, jobject o) {
    CONNECTED_ONLY;
    reserveCount = 0;
    return request(P_RESERVE);
}

JNIEXPORT jint JNICALL FN(doReserveDelete)(JNIEnv *env, jobject o, jint index) {
    CONNECTED_ONLY;
    if (index < 0 || index >= reserveCount) return -1;
    memmove(reserve + index, reserve + index + 1, (--reserveCount - index) * sizeof *reserve);
    pending |= P_RESERVE;
    return 0;
}

JNIEXPORT jint JNICALL FN(reserveMove)(JNIEnv *env, jobject o, jint index, jint newIndex) {
    CONNECTED_ONLY;
    if (index < 0 || index >= reserveCount || newIndex < 0 || newIndex >= reserveCount) return -1;
    Reserved r = reserve[index];
    memmove(reserve + index, reserve + index + 1, (reserveCount - index - 1) * sizeof *reserve);
    memmove(reserve + newIndex + 1, reserve + newIndex, (reserveCount - newIndex - 1) * sizeof *reserve);
    reserve[newIndex] = r;
    pending |= P_RESERVE;
    return 0;
}

JNIEXPORT jint JNICALL FN(play)(JNIEnv *env, jobject o) {
    CONNECTED_ONLY;
    if (songNum && !playing) {
        startedAt = now();
        playing = 1;
        pending |= P_STATE;
    } else if (!songNum && reserveCount) {
        startFirst();
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(pause)(JNIEnv *env, jobject o) {
    CONNECTED_ONLY;
    if (playing) {
        posBase = position();
        playing = 0;
        pending |= P_STATE;
    }
    return 0;
}

JNIEXPORT jint JNICALL FN(stop)(JNIEnv *env, jobject o) { CONNECTED_ONLY; stopSong(); return 0; }

JNIEXPORT jint JNICALL FN(next)(JNIEnv *env, jobject o) { CONNECTED_ONLY; nextSong(); return 0; }

/* Tempo step: 4 percent each, "120" or "125 (+4%)" */
JNIEXPORT jstring JNICALL FN(formatTemp)(JNIEnv *env, jobject o, jint songTempo, jint step) {
    char text[32];
    if (step == 0) snprintf(text, sizeof text, "%d", songTempo);
    else snprintf(text, sizeof text, "%d (%+d%%)", (songTempo * (100 + 4 * step) + 50) / 100, 4 * step);
    return str(env, text);
}

/* Key step: voice (m, f or d) and key name, tone 0..11 minor, 12..23 major, e.g. "mBm (+2)" */
JNIEXPORT jstring JNICALL FN(formatTone)(JNIEnv *env, jobject o, jint songTone, jint step, jint voice) {
    char text[32];
    const char **names = songTone < 12 ? minorTones : majorTones;
    int tone = ((songTone % 12 + step) % 12 + 12) % 12;
    int n = snprintf(text, sizeof text, "%s%s", voice == 1 ? "m" : voice == 2 ? "f" : "d", names[tone]);
    if (step) snprintf(text + n, sizeof text - n, " (%+d)", step);
    return str(env, text);
}

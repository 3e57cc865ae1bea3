/*
 * libMediaSyncNetwork: the native side of com.galnodex.mediasyncnetwork.Native.MediaSyncNetworkFactory.
 *
 * - Commands: a command message (JSON text) goes to the device as an HTTP POST to /command on the
 *   device's web port; the reply body is the device's JSON answer.
 * - Discovery: a datagram "MEDIASYNC_DISCOVER" to the broadcast address on DISCOVERY_PORT; each device
 *   that answers becomes the message action=NOTIFY_NOTICE&value={"btype":"0","ipaddr":"<address>"};
 *   the end of a scan (StopBroadCast) becomes action=NOTIFY_NOTICE&value={"btype":"1"}.
 *   The broadcast address is read from the environment variable MEDIASYNC_BROADCAST_ADDR or the system
 *   property mediasync.broadcast.addr (255.255.255.255 when neither is set).
 * - Files: one TCP connection to the device's file port per file: "<remote name>\n<length>\n", the bytes,
 *   and the device answers "OK <length>\n" once it holds the whole file. Progress is posted as
 *   action=<process id>&value={"status":1,"sendlen":<bytes so far>}, then status 0 (done) or -1 (failed).
 * - Messages wait in one queue that GetBroadCast takes them from.
 */
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <netinet/in.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/stat.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define DISCOVERY_PORT 9999
#define DISCOVERY_TEXT "MEDIASYNC_DISCOVER"
#define CONNECT_TIMEOUT_MS 3000
#define IO_TIMEOUT_SEC 15
#define CHUNK 65536

/* ---------------------------------------------------------------- byte buffer */

typedef struct {
    char *data;
    size_t len, cap;
} Buffer;

static void buf_add(Buffer *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (b->len + n + 1 > cap) cap *= 2;
        b->data = realloc(b->data, cap);
        b->cap = cap;
    }
    memcpy(b->data + b->len, s, n);
    b->len += n;
    b->data[b->len] = 0;
}

static void buf_str(Buffer *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_printf(Buffer *b, const char *fmt, ...) {
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    buf_add(b, tmp, (size_t)n < sizeof tmp ? (size_t)n : sizeof tmp - 1);
}

/* a JSON string literal, quotes included */
static void buf_json_string(Buffer *b, const char *s) {
    buf_str(b, "\"");
    for (; *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') {
            char esc[2] = {'\\', (char)c};
            buf_add(b, esc, 2);
        } else if (c < 0x20) {
            buf_printf(b, "\\u%04x", c);
        } else {
            buf_add(b, (const char *)&c, 1);
        }
    }
    buf_str(b, "\"");
}

/* ---------------------------------------------------------------- Java strings as UTF-8 */

static char *utf8_from_java(JNIEnv *env, jstring str) {
    if (str == NULL) return strdup("");
    jclass cls = (*env)->GetObjectClass(env, str);
    jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jbyteArray arr = (jbyteArray)(*env)->CallObjectMethod(env, str, getBytes, charset);
    jsize n = (*env)->GetArrayLength(env, arr);
    char *out = malloc((size_t)n + 1);
    (*env)->GetByteArrayRegion(env, arr, 0, n, (jbyte *)out);
    out[n] = 0;
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jstring java_from_utf8(JNIEnv *env, const char *s, size_t n) {
    jbyteArray arr = (*env)->NewByteArray(env, (jsize)n);
    (*env)->SetByteArrayRegion(env, arr, 0, (jsize)n, (const jbyte *)s);
    jclass cls = (*env)->FindClass(env, "java/lang/String");
    jmethodID ctor = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
    jstring charset = (*env)->NewStringUTF(env, "UTF-8");
    jstring out = (jstring)(*env)->NewObject(env, cls, ctor, arr, charset);
    (*env)->DeleteLocalRef(env, arr);
    (*env)->DeleteLocalRef(env, charset);
    (*env)->DeleteLocalRef(env, cls);
    return out;
}

static jstring java_from_buffer(JNIEnv *env, Buffer *b) {
    jstring out = java_from_utf8(env, b->data ? b->data : "", b->len);
    free(b->data);
    return out;
}

/* the int behind a java.io.FileDescriptor */
static int fd_from_java(JNIEnv *env, jobject fdObj) {
    if (fdObj == NULL) return -1;
    jclass cls = (*env)->GetObjectClass(env, fdObj);
    jfieldID field = (*env)->GetFieldID(env, cls, "fd", "I");
    (*env)->DeleteLocalRef(env, cls);
    if (field == NULL) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    return (*env)->GetIntField(env, fdObj, field);
}

/* ---------------------------------------------------------------- message queue */

typedef struct Message {
    char *text;
    long long process;
    struct Message *next;
} Message;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;
static Message *g_head = NULL, *g_tail = NULL;
static unsigned g_release = 0; /* each ReleaseBroadCast wakes the callers waiting at that time */
static long long g_in_hand = 0; /* process of the message last taken, until GetBroadCast is called again */

static void post_message(const char *text, long long process) {
    Message *m = calloc(1, sizeof *m);
    m->text = strdup(text);
    m->process = process;
    pthread_mutex_lock(&g_lock);
    if (g_tail) g_tail->next = m; else g_head = m;
    g_tail = m;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

static int has_message_of(long long process) {
    if (g_in_hand == process) return 1;
    for (Message *m = g_head; m; m = m->next)
        if (m->process == process) return 1;
    return 0;
}

/* waits until the messages of this process have been handed on (GetBroadCast has taken them and
 * been called again), at most ms */
static void wait_delivered(long long process, int ms) {
    struct timespec until;
    clock_gettime(CLOCK_REALTIME, &until);
    until.tv_sec += ms / 1000;
    until.tv_nsec += (long)(ms % 1000) * 1000000L;
    if (until.tv_nsec >= 1000000000L) { until.tv_sec++; until.tv_nsec -= 1000000000L; }
    pthread_mutex_lock(&g_lock);
    while (has_message_of(process))
        if (pthread_cond_timedwait(&g_cond, &g_lock, &until) != 0) break;
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GetBroadCast(JNIEnv *env, jclass cls) {
    char *text = NULL;
    pthread_mutex_lock(&g_lock);
    g_in_hand = 0;
    pthread_cond_broadcast(&g_cond); /* wait_delivered */
    unsigned release = g_release;
    while (g_head == NULL && release == g_release)
        pthread_cond_wait(&g_cond, &g_lock);
    if (g_head != NULL && release == g_release) {
        Message *m = g_head;
        g_head = m->next;
        if (g_head == NULL) g_tail = NULL;
        text = m->text;
        g_in_hand = m->process;
        free(m);
    }
    pthread_mutex_unlock(&g_lock);
    if (text == NULL) return (*env)->NewStringUTF(env, "");
    jstring out = java_from_utf8(env, text, strlen(text));
    free(text);
    return out;
}

JNIEXPORT void JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_ReleaseBroadCast(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    g_release++;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

/* ---------------------------------------------------------------- sockets */

static int connect_to(const char *ip, int port) {
    struct sockaddr_in addr;
    memset(&addr, 0, sizeof addr);
    addr.sin_family = AF_INET;
    addr.sin_port = htons((uint16_t)port);
    if (inet_pton(AF_INET, ip, &addr.sin_addr) != 1) return -1;
    int s = socket(AF_INET, SOCK_STREAM, 0);
    if (s < 0) return -1;
    int flags = fcntl(s, F_GETFL, 0);
    fcntl(s, F_SETFL, flags | O_NONBLOCK);
    int rc = connect(s, (struct sockaddr *)&addr, sizeof addr);
    if (rc < 0 && errno == EINPROGRESS) {
        struct pollfd p = {s, POLLOUT, 0};
        int err = 0;
        socklen_t len = sizeof err;
        if (poll(&p, 1, CONNECT_TIMEOUT_MS) == 1 && getsockopt(s, SOL_SOCKET, SO_ERROR, &err, &len) == 0 && err == 0)
            rc = 0;
    }
    if (rc < 0) {
        close(s);
        return -1;
    }
    fcntl(s, F_SETFL, flags);
    struct timeval tv = {IO_TIMEOUT_SEC, 0};
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(s, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
    return s;
}

static int send_all(int s, const char *p, size_t n) {
    while (n > 0) {
        ssize_t w = send(s, p, n, MSG_NOSIGNAL);
        if (w <= 0) return -1;
        p += w;
        n -= (size_t)w;
    }
    return 0;
}

/* ---------------------------------------------------------------- commands */

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_SendMessage(JNIEnv *env, jclass cls,
        jstring jmessage, jstring jip, jint port) {
    char *message = utf8_from_java(env, jmessage);
    char *ip = utf8_from_java(env, jip);
    int s = connect_to(ip, port);
    jstring result = NULL;
    if (s >= 0) {
        Buffer req = {0};
        buf_printf(&req, "POST /command HTTP/1.0\r\nHost: %s:%d\r\nContent-Type: application/json; charset=utf-8\r\n", ip, port);
        buf_printf(&req, "Content-Length: %zu\r\nConnection: close\r\n\r\n", strlen(message));
        buf_str(&req, message);
        if (send_all(s, req.data, req.len) == 0) {
            Buffer res = {0};
            char tmp[4096];
            ssize_t r;
            while ((r = recv(s, tmp, sizeof tmp, 0)) > 0) buf_add(&res, tmp, (size_t)r);
            char *body = res.data ? strstr(res.data, "\r\n\r\n") : NULL;
            int status = 0;
            if (body && sscanf(res.data, "HTTP/%*s %d", &status) == 1 && status == 200)
                result = java_from_utf8(env, body + 4, res.len - (size_t)(body + 4 - res.data));
            free(res.data);
        }
        free(req.data);
        close(s);
    }
    free(message);
    free(ip);
    return result;
}

static jstring command(JNIEnv *env, Buffer *b) {
    buf_str(b, "}");
    return java_from_buffer(env, b);
}

static void command_start(Buffer *b, int otype) { buf_printf(b, "{\"otype\":%d", otype); }

/* a command without arguments */
static jstring plain_command(JNIEnv *env, int otype) {
    Buffer b = {0};
    command_start(&b, otype);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilGetDeviceInfo(JNIEnv *env, jclass cls) {
    return plain_command(env, 2001);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilUpdateDeviceInfo(JNIEnv *env, jclass cls,
        jstring jinfo, jint itype) {
    char *info = utf8_from_java(env, jinfo);
    Buffer b = {0};
    command_start(&b, 2002);
    buf_str(&b, ",\"devname\":");
    buf_json_string(&b, info);
    buf_printf(&b, ",\"devblue\":%d", (int)itype);
    free(info);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilUpdateUserInfo(JNIEnv *env, jclass cls,
        jstring jpwd, jstring jtip) {
    char *pwd = utf8_from_java(env, jpwd), *tip = utf8_from_java(env, jtip);
    Buffer b = {0};
    command_start(&b, 2003);
    buf_str(&b, ",\"pwd\":");
    buf_json_string(&b, pwd);
    buf_str(&b, ",\"pwdtip\":");
    buf_json_string(&b, tip);
    free(pwd);
    free(tip);
    return command(env, &b);
}

static jstring item_command(JNIEnv *env, int otype, jlong id) {
    Buffer b = {0};
    command_start(&b, otype);
    buf_printf(&b, ",\"id\":%lld", (long long)id);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilMediaItemInfo(JNIEnv *env, jclass cls, jlong id) {
    return item_command(env, 2004, id);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilMediaItemDel(JNIEnv *env, jclass cls, jlong id) {
    return item_command(env, 2005, id);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_NetWorkUtilMediaItemFavorite(JNIEnv *env, jclass cls,
        jlong id, jint favorite) {
    Buffer b = {0};
    command_start(&b, 2006);
    buf_printf(&b, ",\"id\":%lld,\"favorite\":%d", (long long)id, (int)favorite);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_UpdateItemPaiSheTime(JNIEnv *env, jclass cls,
        jlong id, jlong time) {
    Buffer b = {0};
    command_start(&b, 2007);
    buf_printf(&b, ",\"id\":%lld,\"paitime\":%lld", (long long)id, (long long)time);
    return command(env, &b);
}

/* the item's position: ChangeAddrView hands the gps text ("B-<longitude>&<latitude>") and the
 * address text, which the device keeps as the item's "weizhi" and "location" */
JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_UpdateGpsLocation(JNIEnv *env, jclass cls,
        jlong id, jstring jgps, jstring jaddr) {
    char *gps = utf8_from_java(env, jgps), *addr = utf8_from_java(env, jaddr);
    Buffer b = {0};
    command_start(&b, 2008);
    buf_printf(&b, ",\"id\":%lld,\"weizhi\":", (long long)id);
    buf_json_string(&b, gps);
    buf_str(&b, ",\"location\":");
    buf_json_string(&b, addr);
    free(gps);
    free(addr);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_DiskInfo(JNIEnv *env, jclass cls) {
    return plain_command(env, 2009);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_SetCover(JNIEnv *env, jclass cls, jstring jname) {
    char *name = utf8_from_java(env, jname);
    Buffer b = {0};
    command_start(&b, 2010);
    buf_str(&b, ",\"filename\":");
    buf_json_string(&b, name);
    free(name);
    return command(env, &b);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GroupNamesFromItemID(JNIEnv *env, jclass cls, jlong id) {
    return item_command(env, 2011, id);
}

/* ---------------------------------------------------------------- licence */

/* Adverts stay on unless the device's licence verifies; no verification key is built into this
 * library, so no licence verifies. */
JNIEXPORT jboolean JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_EnableAdvertCheck(JNIEnv *env, jclass cls,
        jstring account, jstring mac, jstring key) {
    return JNI_TRUE;
}

/* The licensed page of a verified licence; "" (the app's default page) as none verifies. */
JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GetLicenceUrl(JNIEnv *env, jclass cls, jstring tag) {
    return (*env)->NewStringUTF(env, "");
}

/* ---------------------------------------------------------------- discovery */

static int g_udp = -1;
static int g_udp_running = 0;
static pthread_t g_udp_thread;

static void *discovery_receiver(void *arg) {
    int s = (int)(intptr_t)arg;
    char tmp[512];
    for (;;) {
        struct sockaddr_in from;
        socklen_t len = sizeof from;
        ssize_t r = recvfrom(s, tmp, sizeof tmp, 0, (struct sockaddr *)&from, &len);
        if (r < 0) {
            if (errno == EAGAIN || errno == EWOULDBLOCK || errno == EINTR) {
                pthread_mutex_lock(&g_lock);
                int running = g_udp_running;
                pthread_mutex_unlock(&g_lock);
                if (!running) break;
                continue;
            }
            break;
        }
        char ip[INET_ADDRSTRLEN];
        inet_ntop(AF_INET, &from.sin_addr, ip, sizeof ip);
        char msg[256];
        snprintf(msg, sizeof msg, "action=NOTIFY_NOTICE&value={\"btype\":\"0\",\"ipaddr\":\"%s\"}", ip);
        post_message(msg, 0);
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_StopBroadCast(JNIEnv *env, jclass cls);

JNIEXPORT void JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_StartBroadCast(JNIEnv *env, jclass cls) {
    Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_StopBroadCast(env, cls);
    int s = socket(AF_INET, SOCK_DGRAM, 0);
    if (s < 0) return;
    int on = 1;
    setsockopt(s, SOL_SOCKET, SO_BROADCAST, &on, sizeof on);
    struct timeval tv = {0, 200000};
    setsockopt(s, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    struct sockaddr_in any;
    memset(&any, 0, sizeof any);
    any.sin_family = AF_INET;
    any.sin_addr.s_addr = htonl(INADDR_ANY);
    bind(s, (struct sockaddr *)&any, sizeof any);
    pthread_mutex_lock(&g_lock);
    g_udp = s;
    g_udp_running = 1;
    pthread_mutex_unlock(&g_lock);
    pthread_create(&g_udp_thread, NULL, discovery_receiver, (void *)(intptr_t)s);
}

static void broadcast_address(JNIEnv *env, char *out, size_t n) {
    const char *value = getenv("MEDIASYNC_BROADCAST_ADDR");
    snprintf(out, n, "%s", "255.255.255.255");
    if (value && *value) {
        snprintf(out, n, "%s", value);
        return;
    }
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID getProperty = (*env)->GetStaticMethodID(env, system, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, "mediasync.broadcast.addr");
    jstring prop = (jstring)(*env)->CallStaticObjectMethod(env, system, getProperty, key);
    if (prop != NULL) {
        char *p = utf8_from_java(env, prop);
        if (*p) snprintf(out, n, "%s", p);
        free(p);
    }
}

JNIEXPORT void JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_DetectDevice(JNIEnv *env, jclass cls) {
    char addr_text[64];
    broadcast_address(env, addr_text, sizeof addr_text);
    pthread_mutex_lock(&g_lock);
    int s = g_udp;
    pthread_mutex_unlock(&g_lock);
    if (s < 0) return;
    struct sockaddr_in to;
    memset(&to, 0, sizeof to);
    to.sin_family = AF_INET;
    to.sin_port = htons(DISCOVERY_PORT);
    if (inet_pton(AF_INET, addr_text, &to.sin_addr) != 1) return;
    sendto(s, DISCOVERY_TEXT, strlen(DISCOVERY_TEXT), 0, (struct sockaddr *)&to, sizeof to);
}

JNIEXPORT void JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_StopBroadCast(JNIEnv *env, jclass cls) {
    pthread_mutex_lock(&g_lock);
    int s = g_udp, running = g_udp_running;
    g_udp = -1;
    g_udp_running = 0;
    pthread_mutex_unlock(&g_lock);
    if (running) {
        pthread_join(g_udp_thread, NULL);
        close(s);
        post_message("action=NOTIFY_NOTICE&value={\"btype\":\"1\"}", 0);
    }
}

/* ---------------------------------------------------------------- MD5 (RFC 1321) */

typedef struct {
    uint32_t state[4];
    uint64_t count;
    unsigned char buffer[64];
} Md5;

static const uint32_t MD5_K[64] = {
    0xd76aa478, 0xe8c7b756, 0x242070db, 0xc1bdceee, 0xf57c0faf, 0x4787c62a, 0xa8304613, 0xfd469501,
    0x698098d8, 0x8b44f7af, 0xffff5bb1, 0x895cd7be, 0x6b901122, 0xfd987193, 0xa679438e, 0x49b40821,
    0xf61e2562, 0xc040b340, 0x265e5a51, 0xe9b6c7aa, 0xd62f105d, 0x02441453, 0xd8a1e681, 0xe7d3fbc8,
    0x21e1cde6, 0xc33707d6, 0xf4d50d87, 0x455a14ed, 0xa9e3e905, 0xfcefa3f8, 0x676f02d9, 0x8d2a4c8a,
    0xfffa3942, 0x8771f681, 0x6d9d6122, 0xfde5380c, 0xa4beea44, 0x4bdecfa9, 0xf6bb4b60, 0xbebfbc70,
    0x289b7ec6, 0xeaa127fa, 0xd4ef3085, 0x04881d05, 0xd9d4d039, 0xe6db99e5, 0x1fa27cf8, 0xc4ac5665,
    0xf4292244, 0x432aff97, 0xab9423a7, 0xfc93a039, 0x655b59c3, 0x8f0ccc92, 0xffeff47d, 0x85845dd1,
    0x6fa87e4f, 0xfe2ce6e0, 0xa3014314, 0x4e0811a1, 0xf7537e82, 0xbd3af235, 0x2ad7d2bb, 0xeb86d391};
static const int MD5_R[64] = {7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22,
                              5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20,
                              4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23, 4, 11, 16, 23,
                              6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21};

static void md5_block(Md5 *m, const unsigned char *p) {
    uint32_t w[16];
    for (int i = 0; i < 16; i++)
        w[i] = (uint32_t)p[i * 4] | (uint32_t)p[i * 4 + 1] << 8 | (uint32_t)p[i * 4 + 2] << 16 | (uint32_t)p[i * 4 + 3] << 24;
    uint32_t a = m->state[0], b = m->state[1], c = m->state[2], d = m->state[3];
    for (int i = 0; i < 64; i++) {
        uint32_t f;
        int g;
        if (i < 16) { f = (b & c) | (~b & d); g = i; }
        else if (i < 32) { f = (d & b) | (~d & c); g = (5 * i + 1) % 16; }
        else if (i < 48) { f = b ^ c ^ d; g = (3 * i + 5) % 16; }
        else { f = c ^ (b | ~d); g = (7 * i) % 16; }
        uint32_t t = d;
        d = c;
        c = b;
        uint32_t x = a + f + MD5_K[i] + w[g];
        b = b + (x << MD5_R[i] | x >> (32 - MD5_R[i]));
        a = t;
    }
    m->state[0] += a;
    m->state[1] += b;
    m->state[2] += c;
    m->state[3] += d;
}

static void md5_init(Md5 *m) {
    m->state[0] = 0x67452301;
    m->state[1] = 0xefcdab89;
    m->state[2] = 0x98badcfe;
    m->state[3] = 0x10325476;
    m->count = 0;
}

static void md5_update(Md5 *m, const unsigned char *p, size_t n) {
    size_t used = (size_t)(m->count % 64);
    m->count += n;
    while (n > 0) {
        size_t take = 64 - used < n ? 64 - used : n;
        memcpy(m->buffer + used, p, take);
        used += take;
        p += take;
        n -= take;
        if (used == 64) {
            md5_block(m, m->buffer);
            used = 0;
        }
    }
}

static void md5_hex(Md5 *m, char out[33]) {
    uint64_t bits = m->count * 8;
    unsigned char pad = 0x80, zero = 0, len[8];
    md5_update(m, &pad, 1);
    while (m->count % 64 != 56) md5_update(m, &zero, 1);
    for (int i = 0; i < 8; i++) len[i] = (unsigned char)(bits >> (8 * i));
    md5_update(m, len, 8);
    for (int i = 0; i < 16; i++)
        sprintf(out + i * 2, "%02x", (m->state[i / 4] >> (8 * (i % 4))) & 0xff);
}

/* MD5 of a whole file read with pread, so the descriptor's offset stays where it was */
static int md5_fd(int fd, char out[33]) {
    Md5 m;
    md5_init(&m);
    unsigned char *tmp = malloc(CHUNK);
    off_t off = 0;
    ssize_t r;
    while ((r = pread(fd, tmp, CHUNK, off)) > 0) {
        md5_update(&m, tmp, (size_t)r);
        off += r;
    }
    free(tmp);
    if (r < 0) return -1;
    md5_hex(&m, out);
    return 0;
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GetStringMd5(JNIEnv *env, jclass cls, jstring jinfo) {
    char *info = utf8_from_java(env, jinfo);
    Md5 m;
    char out[33];
    md5_init(&m);
    md5_update(&m, (const unsigned char *)info, strlen(info));
    md5_hex(&m, out);
    free(info);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GetFileMd5FromFd(JNIEnv *env, jclass cls, jobject jfd) {
    char out[33];
    if (md5_fd(fd_from_java(env, jfd), out) != 0) return (*env)->NewStringUTF(env, "");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_GetFileMd5(JNIEnv *env, jclass cls, jstring jpath) {
    char *path = utf8_from_java(env, jpath);
    int fd = open(path, O_RDONLY);
    free(path);
    char out[33];
    int rc = fd < 0 ? -1 : md5_fd(fd, out);
    if (fd >= 0) close(fd);
    return (*env)->NewStringUTF(env, rc == 0 ? out : "");
}

/* ---------------------------------------------------------------- files */

static void post_progress(long long process, int status, long long sendlen) {
    char msg[160];
    snprintf(msg, sizeof msg, "action=%lld&value={\"status\":%d,\"sendlen\":%lld}", process, status, sendlen);
    post_message(msg, process);
}

static jboolean send_fd(long long process, int fd, const char *remote, const char *ip, int port) {
    struct stat st;
    int ok = 0;
    long long sent = 0;
    int s = fd < 0 || fstat(fd, &st) != 0 ? -1 : connect_to(ip, port);
    if (s >= 0) {
        long long total = (long long)st.st_size;
        char header[1200];
        snprintf(header, sizeof header, "%s\n%lld\n", remote, total);
        if (send_all(s, header, strlen(header)) == 0) {
            char *tmp = malloc(CHUNK);
            ssize_t r = 1;
            while (sent < total && (r = pread(fd, tmp, CHUNK, (off_t)sent)) > 0) {
                if (send_all(s, tmp, (size_t)r) != 0) break;
                sent += r;
                post_progress(process, 1, sent);
            }
            free(tmp);
            char reply[64] = {0};
            size_t got = 0;
            ssize_t n;
            while (got < sizeof reply - 1 && (n = recv(s, reply + got, sizeof reply - 1 - got, 0)) > 0) {
                got += (size_t)n;
                if (memchr(reply, '\n', got)) break;
            }
            long long confirmed = -1;
            ok = sent == total && sscanf(reply, "OK %lld", &confirmed) == 1 && confirmed == total;
        }
        close(s);
    }
    post_progress(process, ok ? 0 : -1, sent);
    wait_delivered(process, 2000);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_SendFile(JNIEnv *env, jclass cls, jlong process,
        jstring jpath, jstring jremote, jstring jip, jint port) {
    char *path = utf8_from_java(env, jpath), *remote = utf8_from_java(env, jremote), *ip = utf8_from_java(env, jip);
    int fd = open(path, O_RDONLY);
    jboolean ok = send_fd((long long)process, fd, remote, ip, port);
    if (fd >= 0) close(fd);
    free(path);
    free(remote);
    free(ip);
    return ok;
}

JNIEXPORT jboolean JNICALL
Java_com_galnodex_mediasyncnetwork_Native_MediaSyncNetworkFactory_SendFileFromFd(JNIEnv *env, jclass cls, jlong process,
        jobject jfd, jstring jremote, jstring jip, jint port) {
    char *remote = utf8_from_java(env, jremote), *ip = utf8_from_java(env, jip);
    jboolean ok = send_fd((long long)process, fd_from_java(env, jfd), remote, ip, port);
    free(remote);
    free(ip);
    return ok;
}

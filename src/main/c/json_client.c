/*
 * json-client: the app's JNI library (libjson-client.so) that talks to the lighting hub.
 *
 * Contract (natives and callbacks, wire format, initial sync, discovery), in short:
 *  - Client.createInstance/connect/disconnect/sendCommand/discover/localHost/remoteHost drive one
 *    session per instance. connect(handle, host, port, timeout): port = TCP port, timeout = connect
 *    timeout in ms (a value <= 120 is taken as seconds).
 *  - Wire: one compact JSON object per line ("\n"), TCP port 2112 by default. Discovery: UDP probe
 *    {"Service":"Discover","ID":n} to the addresses in JSON_CLIENT_DISCOVERY_ADDRS (comma-separated
 *    IPv4, each optionally ":port"; default 255.255.255.255:2112), reply "DiscoverResponse".
 *  - A hub message whose "ID" matches a pending request goes to onResponse(ctx, request, message),
 *    ctx being the request's "AppContextId" (0 if absent, -1000 for the library's own requests);
 *    everything else goes to onStatusUpdate.
 *  - In ConnectedNoData the library loads SystemInfo, system properties, zones, scenes and scene
 *    controllers (List* then Report* per id) and only then reports Connected. ZoneAdded,
 *    SceneCreated and SceneControllerAdded events are followed by the matching Report* request.
 *
 * Threading: natives called from Java never block on the network. Each instance has at most one
 * I/O thread (started on demand, attached as a daemon, gone again once the instance is idle) that
 * owns the sockets and makes the callbacks. connect/discover/disconnect report their own state
 * change synchronously. cb_mu makes "change state + call Java" one step, so Java sees all callbacks
 * of an instance in event order; a session generation counter drops work of superseded sessions.
 * The Client object is held through a weak global reference, so a Client that Java dropped is not
 * kept alive; its I/O thread then closes the session and ends.
 *
 * Strings: Java text is converted from UTF-16 to UTF-8 and back by hand (never NewStringUTF on
 * hub bytes). The small JSON reader below only finds keys, integers, booleans, strings and arrays.
 *
 * Also here: Packet.generatePacketId (process-wide counter 1..2^31-1), SunTimeUtils.pushTimes and
 * Scene.propertiesForSaving (scene validation and the property list sent with CreateScene /
 * SetSceneProperties). Set JSON_CLIENT_LOG=1 to log to stderr.
 */
#define _GNU_SOURCE
#include <jni.h>

#include <arpa/inet.h>
#include <errno.h>
#include <fcntl.h>
#include <limits.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

enum { ST_DISCOVERING, ST_DISCONNECTED, ST_CONNECTING, ST_CONNECTED_NO_DATA, ST_CONNECTED };

#define HUB_PORT 2112
#define MAX_LINE 65536
#define NATIVE_CTX (-1000)
#define SYNC_TIMEOUT_MS 10000
#define SILENCE_TIMEOUT_MS 90000
#define PENDING_TTL_MS 30000
#define DISCOVERY_WINDOW_MS 1000
#define DISCOVERY_PROBES 3
#define DISCOVERY_PROBE_GAP_MS 300

static void logf_(const char *fmt, ...)
{
    static int enabled = -1;
    if (enabled < 0)
        enabled = getenv("JSON_CLIENT_LOG") != NULL;
    if (!enabled)
        return;
    va_list ap;
    va_start(ap, fmt);
    fputs("json-client: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

static long long now_ms(void)
{
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long)ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------------------------------------
 * Growable byte buffer
 * ------------------------------------------------------------------------------------------- */

typedef struct {
    char *s;
    size_t len, cap;
} buf_t;

static int buf_add(buf_t *b, const char *s, size_t n)
{
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 256;
        while (cap < b->len + n + 1)
            cap *= 2;
        char *p = realloc(b->s, cap);
        if (!p)
            return 0;
        b->s = p;
        b->cap = cap;
    }
    memcpy(b->s + b->len, s, n);
    b->len += n;
    b->s[b->len] = 0;
    return 1;
}

static int buf_str(buf_t *b, const char *s) { return buf_add(b, s, strlen(s)); }

static int buf_fmt(buf_t *b, const char *fmt, ...)
{
    char tmp[256];
    va_list ap;
    va_start(ap, fmt);
    int n = vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    return n >= 0 && (size_t)n < sizeof tmp && buf_add(b, tmp, (size_t)n);
}

static void buf_drop(buf_t *b, size_t n)
{
    memmove(b->s, b->s + n, b->len - n);
    b->len -= n;
}

/* ---------------------------------------------------------------------------------------------
 * UTF-16 (Java) <-> UTF-8
 * ------------------------------------------------------------------------------------------- */

/* Returns the jstring as malloc'ed, NUL-terminated standard UTF-8 (lone surrogates become U+FFFD). */
static char *jstr_utf8(JNIEnv *env, jstring js, size_t *out_len)
{
    if (!js)
        return NULL;
    jsize n = (*env)->GetStringLength(env, js);
    const jchar *c = (*env)->GetStringChars(env, js, NULL);
    if (!c)
        return NULL;
    char *out = malloc((size_t)n * 3 + 1), *o = out;
    if (out) {
        for (jsize i = 0; i < n; i++) {
            uint32_t cp = c[i];
            if (cp >= 0xD800 && cp <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
                cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
                i++;
            } else if (cp >= 0xD800 && cp <= 0xDFFF) {
                cp = 0xFFFD;
            }
            if (cp < 0x80) {
                *o++ = (char)cp;
            } else if (cp < 0x800) {
                *o++ = (char)(0xC0 | (cp >> 6));
                *o++ = (char)(0x80 | (cp & 0x3F));
            } else if (cp < 0x10000) {
                *o++ = (char)(0xE0 | (cp >> 12));
                *o++ = (char)(0x80 | ((cp >> 6) & 0x3F));
                *o++ = (char)(0x80 | (cp & 0x3F));
            } else {
                *o++ = (char)(0xF0 | (cp >> 18));
                *o++ = (char)(0x80 | ((cp >> 12) & 0x3F));
                *o++ = (char)(0x80 | ((cp >> 6) & 0x3F));
                *o++ = (char)(0x80 | (cp & 0x3F));
            }
        }
        *o = 0;
        if (out_len)
            *out_len = (size_t)(o - out);
    }
    (*env)->ReleaseStringChars(env, js, c);
    return out;
}

/* Builds a jstring from UTF-8 bytes; malformed sequences become U+FFFD. */
static jstring utf8_jstr(JNIEnv *env, const char *s, size_t n)
{
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u)
        return NULL;
    size_t k = 0;
    const unsigned char *p = (const unsigned char *)s, *e = p + n;
    while (p < e) {
        uint32_t cp = *p;
        int more = cp < 0x80 ? 0 : (cp & 0xE0) == 0xC0 ? 1 : (cp & 0xF0) == 0xE0 ? 2 : (cp & 0xF8) == 0xF0 ? 3 : -1;
        if (more < 0 || e - p <= more) {
            u[k++] = 0xFFFD;
            p++;
            continue;
        }
        cp &= more == 0 ? 0x7F : more == 1 ? 0x1F : more == 2 ? 0x0F : 0x07;
        int ok = 1;
        for (int i = 1; i <= more; i++) {
            if ((p[i] & 0xC0) != 0x80)
                ok = 0;
            cp = (cp << 6) | (p[i] & 0x3F);
        }
        if (!ok || (more == 1 && cp < 0x80) || (more == 2 && cp < 0x800) || (more == 3 && (cp < 0x10000 || cp > 0x10FFFF))
            || (cp >= 0xD800 && cp <= 0xDFFF)) {
            u[k++] = 0xFFFD;
            p++;
            continue;
        }
        p += more + 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[k++] = (jchar)(0xD800 + (cp >> 10));
            u[k++] = (jchar)(0xDC00 + (cp & 0x3FF));
        } else {
            u[k++] = (jchar)cp;
        }
    }
    jstring js = (*env)->NewString(env, u, (jsize)k);
    free(u);
    return js;
}

/* ---------------------------------------------------------------------------------------------
 * Minimal JSON reader over [p, e). Keys are compared as raw text, so only plain keys match.
 * ------------------------------------------------------------------------------------------- */

static const char *js_ws(const char *p, const char *e)
{
    while (p < e && (*p == ' ' || *p == '\t' || *p == '\n' || *p == '\r'))
        p++;
    return p;
}

static const char *js_skip_str(const char *p, const char *e)
{
    for (p++; p < e; p++) {
        if (*p == '\\')
            p++;
        else if (*p == '"')
            return p + 1;
        else if ((unsigned char)*p < 0x20)
            return NULL;
    }
    return NULL;
}

/* Skips one value; returns the position after it, or NULL if it is malformed. */
static const char *js_skip(const char *p, const char *e, int depth)
{
    p = js_ws(p, e);
    if (p >= e || depth > 64)
        return NULL;
    if (*p == '"')
        return js_skip_str(p, e);
    if (*p == '{' || *p == '[') {
        int obj = *p == '{';
        char close = obj ? '}' : ']';
        p = js_ws(p + 1, e);
        if (p < e && *p == close)
            return p + 1;
        for (;;) {
            if (obj) {
                p = js_ws(p, e);
                if (p >= e || *p != '"' || !(p = js_skip_str(p, e)))
                    return NULL;
                p = js_ws(p, e);
                if (p >= e || *p != ':')
                    return NULL;
                p++;
            }
            if (!(p = js_skip(p, e, depth + 1)))
                return NULL;
            p = js_ws(p, e);
            if (p < e && *p == ',')
                p++;
            else if (p < e && *p == close)
                return p + 1;
            else
                return NULL;
        }
    }
    static const char *words[] = { "true", "false", "null" };
    for (int i = 0; i < 3; i++) {
        size_t n = strlen(words[i]);
        if ((size_t)(e - p) >= n && !memcmp(p, words[i], n))
            return p + n;
    }
    const char *s = p;
    if (p < e && *p == '-')
        p++;
    const char *d = p;
    while (p < e && *p >= '0' && *p <= '9')
        p++;
    if (p == d)
        return NULL;
    if (p < e && *p == '.') {
        d = ++p;
        while (p < e && *p >= '0' && *p <= '9')
            p++;
        if (p == d)
            return NULL;
    }
    if (p < e && (*p == 'e' || *p == 'E')) {
        p++;
        if (p < e && (*p == '+' || *p == '-'))
            p++;
        d = p;
        while (p < e && *p >= '0' && *p <= '9')
            p++;
        if (p == d)
            return NULL;
    }
    return p > s ? p : NULL;
}

/* True if [p, e) holds exactly one well-formed value of the given kind ('{' or '['). */
static int js_whole(const char *p, const char *e, char kind)
{
    p = js_ws(p, e);
    if (p >= e || *p != kind)
        return 0;
    p = js_skip(p, e, 0);
    return p && js_ws(p, e) == e;
}

/* Finds `key` in the object at p; sets *v to the start of its value. */
static int js_get(const char *p, const char *e, const char *key, const char **v)
{
    size_t klen = strlen(key);
    p = js_ws(p, e);
    if (p >= e || *p != '{')
        return 0;
    p = js_ws(p + 1, e);
    while (p < e && *p == '"') {
        const char *ks = p + 1, *ke = js_skip_str(p, e);
        if (!ke)
            return 0;
        int match = (size_t)(ke - 1 - ks) == klen && !memcmp(ks, key, klen);
        p = js_ws(ke, e);
        if (p >= e || *p != ':')
            return 0;
        p = js_ws(p + 1, e);
        if (match) {
            *v = p;
            return 1;
        }
        if (!(p = js_skip(p, e, 1)))
            return 0;
        p = js_ws(p, e);
        if (p >= e || *p != ',')
            return 0;
        p = js_ws(p + 1, e);
    }
    return 0;
}

/* Reads an integer literal (no fraction or exponent). */
static int js_int(const char *p, const char *e, long long *out)
{
    int neg = 0;
    long long v = 0;
    if (p < e && *p == '-') {
        neg = 1;
        p++;
    }
    if (p >= e || *p < '0' || *p > '9')
        return 0;
    while (p < e && *p >= '0' && *p <= '9') {
        if (v > (LLONG_MAX - 9) / 10)
            return 0;
        v = v * 10 + (*p++ - '0');
    }
    if (p < e && (*p == '.' || *p == 'e' || *p == 'E'))
        return 0;
    *out = neg ? -v : v;
    return 1;
}

static int js_bool(const char *p, const char *e, int *out)
{
    if (e - p >= 4 && !memcmp(p, "true", 4)) {
        *out = 1;
        return 1;
    }
    if (e - p >= 5 && !memcmp(p, "false", 5)) {
        *out = 0;
        return 1;
    }
    return 0;
}

/* Decodes the string at p into out (UTF-8, at most cap-1 bytes; longer text fails). */
static int js_str(const char *p, const char *e, char *out, size_t cap)
{
    size_t n = 0;
    if (p >= e || *p != '"' || cap == 0)
        return 0;
    for (p++; p < e && *p != '"'; p++) {
        uint32_t cp = (unsigned char)*p;
        if (cp == '\\') {
            if (++p >= e)
                return 0;
            switch (*p) {
            case 'b': cp = '\b'; break;
            case 'f': cp = '\f'; break;
            case 'n': cp = '\n'; break;
            case 'r': cp = '\r'; break;
            case 't': cp = '\t'; break;
            case 'u': {
                char hex[5] = { 0 };
                if (e - p < 5)
                    return 0;
                memcpy(hex, p + 1, 4);
                cp = (uint32_t)strtoul(hex, NULL, 16);
                p += 4;
                if (cp >= 0xD800 && cp <= 0xDBFF && e - p >= 7 && p[1] == '\\' && p[2] == 'u') {
                    memcpy(hex, p + 3, 4);
                    uint32_t lo = (uint32_t)strtoul(hex, NULL, 16);
                    if (lo >= 0xDC00 && lo <= 0xDFFF) {
                        cp = 0x10000 + ((cp - 0xD800) << 10) + (lo - 0xDC00);
                        p += 6;
                    }
                }
                if (cp >= 0xD800 && cp <= 0xDFFF)
                    cp = 0xFFFD;
                break;
            }
            default: cp = (unsigned char)*p; break;
            }
            char tmp[4];
            int k = cp < 0x80 ? 1 : cp < 0x800 ? 2 : cp < 0x10000 ? 3 : 4;
            if (k == 1) {
                tmp[0] = (char)cp;
            } else if (k == 2) {
                tmp[0] = (char)(0xC0 | (cp >> 6));
                tmp[1] = (char)(0x80 | (cp & 0x3F));
            } else if (k == 3) {
                tmp[0] = (char)(0xE0 | (cp >> 12));
                tmp[1] = (char)(0x80 | ((cp >> 6) & 0x3F));
                tmp[2] = (char)(0x80 | (cp & 0x3F));
            } else {
                tmp[0] = (char)(0xF0 | (cp >> 18));
                tmp[1] = (char)(0x80 | ((cp >> 12) & 0x3F));
                tmp[2] = (char)(0x80 | ((cp >> 6) & 0x3F));
                tmp[3] = (char)(0x80 | (cp & 0x3F));
            }
            if (n + k >= cap)
                return 0;
            memcpy(out + n, tmp, k);
            n += k;
        } else {
            if (n + 1 >= cap)
                return 0;
            out[n++] = (char)cp;
        }
    }
    if (p >= e)
        return 0;
    out[n] = 0;
    return 1;
}

/* Array iteration: first element of the array at p, or NULL when empty / not an array. */
static const char *js_first(const char *p, const char *e)
{
    p = js_ws(p, e);
    if (p >= e || *p != '[')
        return NULL;
    p = js_ws(p + 1, e);
    return p < e && *p != ']' ? p : NULL;
}

static const char *js_next(const char *p, const char *e)
{
    if (!(p = js_skip(p, e, 1)))
        return NULL;
    p = js_ws(p, e);
    return p < e && *p == ',' ? js_ws(p + 1, e) : NULL;
}

static int js_get_int(const char *obj, const char *e, const char *key, long long *out)
{
    const char *v;
    return js_get(obj, e, key, &v) && js_int(v, e, out);
}

static int js_get_str(const char *obj, const char *e, const char *key, char *out, size_t cap)
{
    const char *v;
    return js_get(obj, e, key, &v) && js_str(v, e, out, cap);
}

/* ---------------------------------------------------------------------------------------------
 * Packet ids and sun times (process-wide)
 * ------------------------------------------------------------------------------------------- */

static int last_packet_id;

static int next_packet_id(void)
{
    int old = __atomic_load_n(&last_packet_id, __ATOMIC_RELAXED), next;
    do {
        next = (old <= 0 || old == INT_MAX) ? 1 : old + 1;
    } while (!__atomic_compare_exchange_n(&last_packet_id, &old, next, 1, __ATOMIC_RELAXED, __ATOMIC_RELAXED));
    return next;
}

static pthread_mutex_t sun_mu = PTHREAD_MUTEX_INITIALIZER;
static int sun_pushed;
static long long sunrise_secs, sunset_secs;

JNIEXPORT jint JNICALL Java_us_bridanix_lighting_client_Packet_generatePacketId(JNIEnv *env, jclass cls)
{
    (void)env;
    (void)cls;
    return next_packet_id();
}

JNIEXPORT void JNICALL Java_us_bridanix_lighting_utils_SunTimeUtils_pushTimes(JNIEnv *env, jclass cls, jlong sunrise, jlong sunset)
{
    (void)env;
    (void)cls;
    pthread_mutex_lock(&sun_mu);
    sunrise_secs = sunrise;
    sunset_secs = sunset;
    sun_pushed = 1;
    pthread_mutex_unlock(&sun_mu);
    logf_("sun times pushed: sunrise %lld, sunset %lld", (long long)sunrise, (long long)sunset);
}

static int have_sun_times(void)
{
    pthread_mutex_lock(&sun_mu);
    int pushed = sun_pushed;
    pthread_mutex_unlock(&sun_mu);
    return pushed;
}

/* ---------------------------------------------------------------------------------------------
 * Client instance
 * ------------------------------------------------------------------------------------------- */

/* What a pending request of the library's own initial sync is waiting for. */
enum { SYNC_NONE, SYNC_BASE, SYNC_LIST_ZONES, SYNC_LIST_SCENES, SYNC_LIST_CONTROLLERS, SYNC_REPORT };

typedef struct pending {
    struct pending *next;
    int id, ctx, sync;
    long long created;
    size_t len;
    char text[];
} pending_t;

typedef struct {
    JavaVM *vm;
    jweak client;
    jmethodID on_state, on_discovery, on_response, on_status;

    pthread_mutex_t cb_mu; /* recursive; held across a state change and its callback */
    pthread_mutex_t mu;    /* guards everything below */
    int state;
    unsigned gen;          /* bumped by connect/discover/disconnect */
    int thread_running;
    int wake[2];
    char host[256];
    int port, timeout_ms;
    char local_ip[INET_ADDRSTRLEN], remote_ip[INET_ADDRSTRLEN];
    buf_t out;             /* bytes waiting to go to the hub */
    pending_t *pending;
} inst_t;

static void wake_io(inst_t *in)
{
    char c = 1;
    if (write(in->wake[1], &c, 1) < 0 && errno != EAGAIN)
        logf_("wake: %s", strerror(errno));
}

static void pending_clear(inst_t *in)
{
    while (in->pending) {
        pending_t *p = in->pending;
        in->pending = p->next;
        free(p);
    }
}

static void pending_add(inst_t *in, int id, int ctx, int sync, const char *text, size_t len)
{
    pending_t *p = malloc(sizeof *p + len + 1);
    if (!p)
        return;
    p->id = id;
    p->ctx = ctx;
    p->sync = sync;
    p->created = now_ms();
    p->len = len;
    memcpy(p->text, text, len);
    p->text[len] = 0;
    p->next = in->pending;
    in->pending = p;
}

static pending_t *pending_take(inst_t *in, int id)
{
    for (pending_t **pp = &in->pending; *pp; pp = &(*pp)->next) {
        if ((*pp)->id == id) {
            pending_t *p = *pp;
            *pp = p->next;
            return p;
        }
    }
    return NULL;
}

static void pending_expire(inst_t *in, long long now)
{
    for (pending_t **pp = &in->pending; *pp;) {
        if (now - (*pp)->created > PENDING_TTL_MS) {
            pending_t *p = *pp;
            *pp = p->next;
            free(p);
        } else {
            pp = &(*pp)->next;
        }
    }
}

/* Drops everything that belongs to a session (caller holds mu). */
static void session_reset(inst_t *in)
{
    pending_clear(in);
    in->out.len = 0;
    in->local_ip[0] = 0;
}

/* Calls a void Java method on the client, if it still exists. Returns 0 if the client is gone. */
static int call_client(JNIEnv *env, inst_t *in, jmethodID m, ...)
{
    jobject obj = (*env)->NewLocalRef(env, in->client);
    if (!obj)
        return 0;
    va_list ap;
    va_start(ap, m);
    (*env)->CallVoidMethodV(env, obj, m, ap);
    va_end(ap);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, obj);
    return 1;
}

static void emit_state(JNIEnv *env, inst_t *in, int to, int from)
{
    logf_("state %d -> %d", from, to);
    call_client(env, in, in->on_state, (jlong)(intptr_t)in, (jint)to, (jint)from);
}

static void emit_text(JNIEnv *env, inst_t *in, const pending_t *req, const char *msg, size_t len)
{
    jstring jmsg = utf8_jstr(env, msg, len);
    if (!jmsg)
        return;
    if (req) {
        jstring jreq = utf8_jstr(env, req->text, req->len);
        if (jreq)
            call_client(env, in, in->on_response, (jlong)(intptr_t)in, (jint)req->ctx, jreq, jmsg);
        (*env)->DeleteLocalRef(env, jreq);
    } else {
        call_client(env, in, in->on_status, (jlong)(intptr_t)in, jmsg);
    }
    (*env)->DeleteLocalRef(env, jmsg);
}

/* ---------------------------------------------------------------------------------------------
 * I/O thread
 * ------------------------------------------------------------------------------------------- */

enum { PH_IDLE, PH_CONNECT, PH_SESSION, PH_DISCOVER };

typedef struct {
    inst_t *in;
    JNIEnv *env;
    unsigned gen;
    int phase;
    int tcp, udp;
    long long deadline;     /* connect / discovery window / initial sync */
    long long last_rx;
    int syncing, sync_left;
    /* discovery */
    int probe_id, probes_sent, ntargets;
    struct sockaddr_in targets[8];
    long long started;
    /* line assembly */
    char *line;
    size_t line_len;
    int overflow;
} io_t;

static void io_close(io_t *io)
{
    if (io->tcp >= 0)
        close(io->tcp);
    if (io->udp >= 0)
        close(io->udp);
    io->tcp = io->udp = -1;
    io->phase = PH_IDLE;
    io->syncing = io->sync_left = 0;
    io->line_len = 0;
    io->overflow = 0;
}

/* With cb_mu held: moves the current session to `to` and reports it; 0 if the session was superseded. */
static int io_state(io_t *io, int to)
{
    inst_t *in = io->in;
    pthread_mutex_lock(&in->mu);
    if (in->gen != io->gen) {
        pthread_mutex_unlock(&in->mu);
        return 0;
    }
    int from = in->state;
    in->state = to;
    if (to == ST_DISCONNECTED)
        session_reset(in);
    pthread_mutex_unlock(&in->mu);
    if (from != to)
        emit_state(io->env, in, to, from);
    return 1;
}

/* Ends the current session or discovery with Disconnected. */
static void io_fail(io_t *io, const char *why)
{
    logf_("session ends: %s", why);
    pthread_mutex_lock(&io->in->cb_mu);
    io_state(io, ST_DISCONNECTED);
    pthread_mutex_unlock(&io->in->cb_mu);
    io_close(io);
}

/* Queues one of the library's own requests (ctx -1000). */
static void io_request(io_t *io, const char *service, const char *idkey, long long idval, int sync)
{
    inst_t *in = io->in;
    char text[200];
    int id = next_packet_id();
    int n = idkey ? snprintf(text, sizeof text, "{\"Service\":\"%s\",\"ID\":%d,\"%s\":%lld}", service, id, idkey, idval)
                  : snprintf(text, sizeof text, "{\"Service\":\"%s\",\"ID\":%d}", service, id);
    pthread_mutex_lock(&in->mu);
    if (in->gen == io->gen) {
        pending_add(in, id, NATIVE_CTX, sync, text, (size_t)n);
        buf_add(&in->out, text, (size_t)n);
        buf_add(&in->out, "\n", 1);
        if (sync != SYNC_NONE)
            io->sync_left++;
    }
    pthread_mutex_unlock(&in->mu);
}

static void io_start_connect(io_t *io, const char *host, int port, int timeout_ms)
{
    struct addrinfo hints = { 0 }, *res = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    int rc = getaddrinfo(host, NULL, &hints, &res);
    if (rc != 0 || !res) {
        logf_("cannot resolve %s: %s", host, gai_strerror(rc));
        io_fail(io, "resolve");
        return;
    }
    struct sockaddr_in sa = *(struct sockaddr_in *)res->ai_addr;
    freeaddrinfo(res);
    sa.sin_port = htons((uint16_t)port);
    io->tcp = socket(AF_INET, SOCK_STREAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    if (io->tcp < 0) {
        io_fail(io, "socket");
        return;
    }
    int one = 1;
    setsockopt(io->tcp, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
    io->phase = PH_CONNECT;
    io->deadline = now_ms() + timeout_ms;
    if (connect(io->tcp, (struct sockaddr *)&sa, sizeof sa) < 0 && errno != EINPROGRESS)
        io_fail(io, strerror(errno));
}

/* TCP is up: record the addresses, report ConnectedNoData and start the initial sync. */
static void io_connected(io_t *io)
{
    inst_t *in = io->in;
    struct sockaddr_in local, peer;
    socklen_t ll = sizeof local, pl = sizeof peer;
    int err = 0;
    socklen_t el = sizeof err;
    if (getsockopt(io->tcp, SOL_SOCKET, SO_ERROR, &err, &el) < 0 || err != 0) {
        io_fail(io, err ? strerror(err) : "connect");
        return;
    }
    if (getsockname(io->tcp, (struct sockaddr *)&local, &ll) < 0 || getpeername(io->tcp, (struct sockaddr *)&peer, &pl) < 0) {
        io_fail(io, "addresses");
        return;
    }
    pthread_mutex_lock(&in->mu);
    if (in->gen == io->gen) {
        inet_ntop(AF_INET, &local.sin_addr, in->local_ip, sizeof in->local_ip);
        inet_ntop(AF_INET, &peer.sin_addr, in->remote_ip, sizeof in->remote_ip);
    }
    pthread_mutex_unlock(&in->mu);

    io->phase = PH_SESSION;
    io->last_rx = now_ms();
    io->deadline = io->last_rx + SYNC_TIMEOUT_MS;
    io->syncing = 1;
    io->sync_left = 0;
    pthread_mutex_lock(&in->cb_mu);
    if (io_state(io, ST_CONNECTED_NO_DATA)) {
        io_request(io, "SystemInfo", NULL, 0, SYNC_BASE);
        io_request(io, "ReportSystemProperties", NULL, 0, SYNC_BASE);
        io_request(io, "ListZones", NULL, 0, SYNC_LIST_ZONES);
        io_request(io, "ListScenes", NULL, 0, SYNC_LIST_SCENES);
        io_request(io, "ListSceneControllers", NULL, 0, SYNC_LIST_CONTROLLERS);
    }
    pthread_mutex_unlock(&in->cb_mu);
}

/* Sends a Report* request for each id in the list reply of an initial-sync List* request. */
static void io_sync_list(io_t *io, const char *msg, const char *e, int kind)
{
    const char *list_key = kind == SYNC_LIST_ZONES ? "ZoneList" : kind == SYNC_LIST_SCENES ? "SceneList" : "SceneControllerList";
    const char *id_key = kind == SYNC_LIST_ZONES ? "ZID" : kind == SYNC_LIST_SCENES ? "SID" : "SCID";
    const char *report = kind == SYNC_LIST_ZONES ? "ReportZoneProperties"
                       : kind == SYNC_LIST_SCENES ? "ReportSceneProperties" : "ReportSceneControllerProperties";
    const char *list;
    if (!js_get(msg, e, list_key, &list))
        return;
    for (const char *item = js_first(list, e); item; item = js_next(item, e)) {
        long long id;
        if (js_get_int(item, e, id_key, &id))
            io_request(io, report, id_key, id, SYNC_REPORT);
    }
}

/* One complete line from the hub. */
static void io_line(io_t *io, const char *msg, size_t len)
{
    inst_t *in = io->in;
    const char *e = msg + len;
    long long id = 0;
    char service[64] = "", status[32] = "";
    js_get_int(msg, e, "ID", &id);
    js_get_str(msg, e, "Service", service, sizeof service);

    pthread_mutex_lock(&in->cb_mu);
    pthread_mutex_lock(&in->mu);
    int current = in->gen == io->gen;
    pending_t *req = current && id > 0 && id <= INT_MAX ? pending_take(in, (int)id) : NULL;
    pthread_mutex_unlock(&in->mu);
    if (!current) {
        pthread_mutex_unlock(&in->cb_mu);
        return;
    }
    emit_text(io->env, in, req, msg, len);

    if (req && req->sync != SYNC_NONE && io->syncing) {
        int ok = js_get_str(msg, e, "Status", status, sizeof status) && (!strcmp(status, "Success") || !strcmp(status, "Started"));
        if (!ok && req->sync != SYNC_REPORT) {
            free(req);
            pthread_mutex_unlock(&in->cb_mu);
            io_fail(io, "initial sync request failed");
            return;
        }
        if (ok && (req->sync == SYNC_LIST_ZONES || req->sync == SYNC_LIST_SCENES || req->sync == SYNC_LIST_CONTROLLERS))
            io_sync_list(io, msg, e, req->sync);
        if (--io->sync_left <= 0) {
            io->syncing = 0;
            io_state(io, ST_CONNECTED);
        }
    } else if (!req) {
        long long oid;
        if (!strcmp(service, "ZoneAdded") && js_get_int(msg, e, "ZID", &oid))
            io_request(io, "ReportZoneProperties", "ZID", oid, SYNC_NONE);
        else if (!strcmp(service, "SceneCreated") && js_get_int(msg, e, "SID", &oid))
            io_request(io, "ReportSceneProperties", "SID", oid, SYNC_NONE);
        else if (!strcmp(service, "SceneControllerAdded") && js_get_int(msg, e, "SCID", &oid))
            io_request(io, "ReportSceneControllerProperties", "SCID", oid, SYNC_NONE);
    }
    free(req);
    pthread_mutex_unlock(&in->cb_mu);
}

static void io_read(io_t *io)
{
    char tmp[8192];
    ssize_t n = recv(io->tcp, tmp, sizeof tmp, 0);
    if (n == 0) {
        io_fail(io, "closed by hub");
        return;
    }
    if (n < 0) {
        if (errno != EAGAIN && errno != EINTR)
            io_fail(io, strerror(errno));
        return;
    }
    io->last_rx = now_ms();
    for (ssize_t i = 0; i < n && io->phase == PH_SESSION; i++) {
        char c = tmp[i];
        if (c == '\n') {
            if (!io->overflow && io->line_len > 0)
                io_line(io, io->line, io->line_len);
            io->line_len = 0;
            io->overflow = 0;
        } else if (c != '\r' && c != 0) {
            if (io->line_len < MAX_LINE)
                io->line[io->line_len++] = c;
            else
                io->overflow = 1;
        }
    }
}

static void io_write(io_t *io)
{
    inst_t *in = io->in;
    pthread_mutex_lock(&in->mu);
    ssize_t n = in->out.len ? send(io->tcp, in->out.s, in->out.len, MSG_NOSIGNAL) : 0;
    int err = errno;
    if (n > 0)
        buf_drop(&in->out, (size_t)n);
    pthread_mutex_unlock(&in->mu);
    if (n < 0 && err != EAGAIN && err != EINTR)
        io_fail(io, strerror(err));
}

/* Reads JSON_CLIENT_DISCOVERY_ADDRS ("a.b.c.d[:port],..."); default: broadcast on 2112. */
static void io_targets(io_t *io)
{
    const char *env = getenv("JSON_CLIENT_DISCOVERY_ADDRS");
    char list[512];
    snprintf(list, sizeof list, "%s", env && *env ? env : "255.255.255.255");
    io->ntargets = 0;
    char *save = NULL;
    for (char *tok = strtok_r(list, ", \t", &save); tok && io->ntargets < 8; tok = strtok_r(NULL, ", \t", &save)) {
        struct sockaddr_in sa = { 0 };
        sa.sin_family = AF_INET;
        sa.sin_port = htons(HUB_PORT);
        char *colon = strchr(tok, ':');
        if (colon) {
            *colon = 0;
            int port = atoi(colon + 1);
            if (port > 0 && port < 65536)
                sa.sin_port = htons((uint16_t)port);
        }
        if (inet_pton(AF_INET, tok, &sa.sin_addr) == 1)
            io->targets[io->ntargets++] = sa;
        else
            logf_("bad discovery address %s", tok);
    }
}

static void io_start_discovery(io_t *io)
{
    io->udp = socket(AF_INET, SOCK_DGRAM | SOCK_NONBLOCK | SOCK_CLOEXEC, 0);
    int one = 1;
    if (io->udp < 0 || setsockopt(io->udp, SOL_SOCKET, SO_BROADCAST, &one, sizeof one) < 0) {
        io_fail(io, "udp socket");
        return;
    }
    io_targets(io);
    io->phase = PH_DISCOVER;
    io->probe_id = next_packet_id();
    io->probes_sent = 0;
    io->started = now_ms();
    io->deadline = io->started + DISCOVERY_WINDOW_MS;
}

static void io_probe(io_t *io)
{
    char probe[64];
    int n = snprintf(probe, sizeof probe, "{\"Service\":\"Discover\",\"ID\":%d}\n", io->probe_id);
    for (int i = 0; i < io->ntargets; i++)
        if (sendto(io->udp, probe, (size_t)n, 0, (struct sockaddr *)&io->targets[i], sizeof io->targets[i]) < 0)
            logf_("probe: %s", strerror(errno));
    io->probes_sent++;
}

/* Ends a discovery run: Discovering -> Disconnected, then onDiscoveryResult. */
static void io_discovered(io_t *io, int found, const char *host, int port)
{
    inst_t *in = io->in;
    pthread_mutex_lock(&in->cb_mu);
    if (io_state(io, ST_DISCONNECTED)) {
        JNIEnv *env = io->env;
        jstring jhost = found ? (*env)->NewStringUTF(env, host) : NULL; /* an IPv4 literal: ASCII */
        call_client(env, in, in->on_discovery, (jlong)(intptr_t)in, (jboolean)(found ? JNI_TRUE : JNI_FALSE), jhost,
                    (jint)(found ? port : 0));
        if (jhost)
            (*env)->DeleteLocalRef(env, jhost);
    }
    pthread_mutex_unlock(&in->cb_mu);
    io_close(io);
}

static void io_discovery_reply(io_t *io)
{
    char msg[2048];
    struct sockaddr_in from;
    socklen_t fl = sizeof from;
    ssize_t n = recvfrom(io->udp, msg, sizeof msg - 1, 0, (struct sockaddr *)&from, &fl);
    if (n <= 0)
        return;
    const char *e = msg + n;
    char service[32];
    long long id, port = HUB_PORT;
    if (!js_get_str(msg, e, "Service", service, sizeof service) || strcmp(service, "DiscoverResponse"))
        return;
    if (js_get_int(msg, e, "ID", &id) && id != io->probe_id)
        return;
    js_get_int(msg, e, "Port", &port);
    if (port < 1 || port > 65535)
        return;
    char host[INET_ADDRSTRLEN];
    inet_ntop(AF_INET, &from.sin_addr, host, sizeof host);
    logf_("discovered %s:%lld", host, port);
    io_discovered(io, 1, host, (int)port);
}

static void *io_main(void *arg)
{
    inst_t *in = arg;
    io_t io = { .in = in, .tcp = -1, .udp = -1, .phase = PH_IDLE };
    JavaVMAttachArgs aa = { JNI_VERSION_1_6, "json-client-io", NULL };
    io.line = malloc(MAX_LINE);
    if (!io.line || (*in->vm)->AttachCurrentThreadAsDaemon(in->vm, (void **)&io.env, &aa) != JNI_OK) {
        free(io.line);
        pthread_mutex_lock(&in->mu);
        in->thread_running = 0;
        in->state = ST_DISCONNECTED;
        session_reset(in);
        pthread_mutex_unlock(&in->mu);
        return NULL;
    }
    pthread_mutex_lock(&in->mu);
    io.gen = in->gen - 1; /* forces the first pick-up below */
    pthread_mutex_unlock(&in->mu);

    for (;;) {
        char host[256];
        int port = 0, timeout = 0, start = PH_IDLE;

        /* Pick up requests from the Java side, or leave when there is nothing left to do. */
        pthread_mutex_lock(&in->mu);
        if ((*io.env)->IsSameObject(io.env, in->client, NULL)) {
            in->state = ST_DISCONNECTED; /* the Client is gone: nobody to report to */
            in->gen++;
            session_reset(in);
        }
        if (in->gen != io.gen) {
            io_close(&io);
            io.gen = in->gen;
            if (in->state == ST_CONNECTING) {
                memcpy(host, in->host, sizeof host);
                port = in->port;
                timeout = in->timeout_ms;
                start = PH_CONNECT;
            } else if (in->state == ST_DISCOVERING) {
                start = PH_DISCOVER;
            }
        }
        if (io.phase == PH_IDLE && start == PH_IDLE) {
            in->thread_running = 0;
            pthread_mutex_unlock(&in->mu);
            break;
        }
        long long now = now_ms();
        pending_expire(in, now);
        int want_out = in->out.len > 0;
        pthread_mutex_unlock(&in->mu);

        if (start == PH_CONNECT)
            io_start_connect(&io, host, port, timeout);
        else if (start == PH_DISCOVER)
            io_start_discovery(&io);
        if (io.phase == PH_IDLE)
            continue;

        /* Timers. */
        now = now_ms();
        if (io.phase == PH_CONNECT && now >= io.deadline) {
            io_fail(&io, "connect timeout");
            continue;
        }
        if (io.phase == PH_SESSION && io.syncing && now >= io.deadline) {
            io_fail(&io, "initial sync timeout");
            continue;
        }
        if (io.phase == PH_SESSION && now - io.last_rx >= SILENCE_TIMEOUT_MS) {
            io_fail(&io, "hub silent");
            continue;
        }
        if (io.phase == PH_DISCOVER) {
            if (io.probes_sent < DISCOVERY_PROBES && now >= io.started + (long long)io.probes_sent * DISCOVERY_PROBE_GAP_MS)
                io_probe(&io);
            if (now >= io.deadline) {
                io_discovered(&io, 0, NULL, 0);
                continue;
            }
        }

        /* Wait for sockets, the wake pipe or the next timer. */
        long long next = now + 1000;
        if (io.phase == PH_CONNECT || (io.phase == PH_SESSION && io.syncing) || io.phase == PH_DISCOVER)
            next = io.deadline < next ? io.deadline : next;
        if (io.phase == PH_DISCOVER && io.probes_sent < DISCOVERY_PROBES) {
            long long probe_at = io.started + (long long)io.probes_sent * DISCOVERY_PROBE_GAP_MS;
            next = probe_at < next ? probe_at : next;
        }
        struct pollfd pf[2] = { { in->wake[0], POLLIN, 0 }, { -1, 0, 0 } };
        if (io.phase == PH_CONNECT)
            pf[1] = (struct pollfd){ io.tcp, POLLOUT, 0 };
        else if (io.phase == PH_SESSION)
            pf[1] = (struct pollfd){ io.tcp, (short)(POLLIN | (want_out ? POLLOUT : 0)), 0 };
        else if (io.phase == PH_DISCOVER)
            pf[1] = (struct pollfd){ io.udp, POLLIN, 0 };
        int wait = (int)(next - now);
        if (poll(pf, 2, wait < 0 ? 0 : wait) < 0 && errno != EINTR) {
            io_fail(&io, "poll");
            continue;
        }
        if (pf[0].revents & POLLIN) {
            char drain[64];
            while (read(in->wake[0], drain, sizeof drain) > 0)
                ;
        }
        pthread_mutex_lock(&in->mu);
        int superseded = in->gen != io.gen;
        pthread_mutex_unlock(&in->mu);
        if (superseded || !pf[1].revents)
            continue;
        if (io.phase == PH_CONNECT) {
            io_connected(&io);
        } else if (io.phase == PH_DISCOVER) {
            io_discovery_reply(&io);
        } else if (io.phase == PH_SESSION) {
            if (pf[1].revents & (POLLIN | POLLHUP | POLLERR))
                io_read(&io);
            if (io.phase == PH_SESSION && (pf[1].revents & POLLOUT))
                io_write(&io);
        }
    }

    io_close(&io);
    free(io.line);
    (*in->vm)->DetachCurrentThread(in->vm);
    return NULL;
}

/* Starts the I/O thread if it is not running (caller holds mu). */
static int ensure_thread(inst_t *in)
{
    if (in->thread_running)
        return 1;
    pthread_t t;
    pthread_attr_t attr;
    pthread_attr_init(&attr);
    pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
    int rc = pthread_create(&t, &attr, io_main, in);
    pthread_attr_destroy(&attr);
    if (rc != 0) {
        logf_("pthread_create: %s", strerror(rc));
        return 0;
    }
    in->thread_running = 1;
    return 1;
}

/* ---------------------------------------------------------------------------------------------
 * Client natives (called on the main thread)
 * ------------------------------------------------------------------------------------------- */

static inst_t *inst_of(jlong handle) { return (inst_t *)(intptr_t)handle; }

JNIEXPORT jlong JNICALL Java_us_bridanix_lighting_client_Client_createInstance(JNIEnv *env, jobject thiz)
{
    inst_t *in = calloc(1, sizeof *in);
    if (!in)
        return 0;
    jclass cls = (*env)->GetObjectClass(env, thiz);
    in->on_state = (*env)->GetMethodID(env, cls, "onClientStateChanged", "(JII)V");
    in->on_discovery = in->on_state ? (*env)->GetMethodID(env, cls, "onDiscoveryResult", "(JZLjava/lang/String;I)V") : NULL;
    in->on_response = in->on_discovery ? (*env)->GetMethodID(env, cls, "onResponse", "(JILjava/lang/String;Ljava/lang/String;)V") : NULL;
    in->on_status = in->on_response ? (*env)->GetMethodID(env, cls, "onStatusUpdate", "(JLjava/lang/String;)V") : NULL;
    (*env)->DeleteLocalRef(env, cls);
    if (!in->on_status || (*env)->GetJavaVM(env, &in->vm) != 0 || pipe2(in->wake, O_NONBLOCK | O_CLOEXEC) < 0) {
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        free(in);
        return 0;
    }
    in->client = (*env)->NewWeakGlobalRef(env, thiz);
    pthread_mutexattr_t ma;
    pthread_mutexattr_init(&ma);
    pthread_mutexattr_settype(&ma, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&in->cb_mu, &ma);
    pthread_mutexattr_destroy(&ma);
    pthread_mutex_init(&in->mu, NULL);
    in->state = ST_DISCONNECTED;
    return (jlong)(intptr_t)in;
}

JNIEXPORT jboolean JNICALL Java_us_bridanix_lighting_client_Client_connect(JNIEnv *env, jobject thiz, jlong handle, jstring address,
                                                                          jint port, jint timeout)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    if (!in || !address || port < 1 || port > 65535)
        return JNI_FALSE;
    size_t hlen = 0;
    char *host = jstr_utf8(env, address, &hlen);
    if (!host || hlen == 0 || hlen >= sizeof in->host) {
        free(host);
        return JNI_FALSE;
    }
    int timeout_ms = timeout <= 0 ? 5000 : timeout <= 120 ? timeout * 1000 : timeout;

    jboolean result = JNI_TRUE;
    pthread_mutex_lock(&in->cb_mu);
    pthread_mutex_lock(&in->mu);
    int from = in->state;
    if (from == ST_DISCONNECTED || from == ST_DISCOVERING) {
        memcpy(in->host, host, hlen + 1);
        in->port = port;
        in->timeout_ms = timeout_ms;
        if (ensure_thread(in)) {
            in->state = ST_CONNECTING;
            in->gen++;
            session_reset(in);
            wake_io(in);
        } else {
            result = JNI_FALSE;
        }
    }
    int to = in->state;
    pthread_mutex_unlock(&in->mu);
    if (to != from)
        emit_state(env, in, to, from);
    pthread_mutex_unlock(&in->cb_mu);
    free(host);
    return result;
}

JNIEXPORT jboolean JNICALL Java_us_bridanix_lighting_client_Client_disconnect(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    if (!in)
        return JNI_FALSE;
    pthread_mutex_lock(&in->cb_mu);
    pthread_mutex_lock(&in->mu);
    int from = in->state;
    if (from != ST_DISCONNECTED) {
        in->state = ST_DISCONNECTED;
        in->gen++;
        session_reset(in);
        wake_io(in);
    }
    pthread_mutex_unlock(&in->mu);
    if (from != ST_DISCONNECTED)
        emit_state(env, in, ST_DISCONNECTED, from);
    pthread_mutex_unlock(&in->cb_mu);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_us_bridanix_lighting_client_Client_sendCommand(JNIEnv *env, jobject thiz, jlong handle, jstring command)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    if (!in || !command)
        return JNI_FALSE;
    size_t len = 0;
    char *text = jstr_utf8(env, command, &len);
    if (!text)
        return JNI_FALSE;
    long long id = 0, ctx = 0;
    js_get_int(text, text + len, "ID", &id);
    js_get_int(text, text + len, "AppContextId", &ctx);

    jboolean queued = JNI_FALSE;
    pthread_mutex_lock(&in->mu);
    if (in->state == ST_CONNECTED_NO_DATA || in->state == ST_CONNECTED) {
        if (id > 0 && id <= INT_MAX)
            pending_add(in, (int)id, (int)ctx, SYNC_NONE, text, len);
        queued = buf_add(&in->out, text, len) && buf_add(&in->out, "\n", 1);
        wake_io(in);
    }
    pthread_mutex_unlock(&in->mu);
    free(text);
    return queued;
}

JNIEXPORT jboolean JNICALL Java_us_bridanix_lighting_client_Client_discover(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    if (!in)
        return JNI_FALSE;
    jboolean result = JNI_FALSE;
    int changed = 0;
    pthread_mutex_lock(&in->cb_mu);
    pthread_mutex_lock(&in->mu);
    if (in->state == ST_DISCOVERING) {
        result = JNI_TRUE;
    } else if (in->state == ST_DISCONNECTED && ensure_thread(in)) {
        in->state = ST_DISCOVERING;
        in->gen++;
        wake_io(in);
        result = JNI_TRUE;
        changed = 1;
    }
    pthread_mutex_unlock(&in->mu);
    if (changed)
        emit_state(env, in, ST_DISCOVERING, ST_DISCONNECTED);
    pthread_mutex_unlock(&in->cb_mu);
    return result;
}

JNIEXPORT jstring JNICALL Java_us_bridanix_lighting_client_Client_localHost(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    char ip[INET_ADDRSTRLEN] = "0.0.0.0";
    if (in) {
        pthread_mutex_lock(&in->mu);
        if (in->local_ip[0] && (in->state == ST_CONNECTED_NO_DATA || in->state == ST_CONNECTED))
            memcpy(ip, in->local_ip, sizeof ip);
        pthread_mutex_unlock(&in->mu);
    }
    return (*env)->NewStringUTF(env, ip); /* an IPv4 literal: ASCII */
}

JNIEXPORT jstring JNICALL Java_us_bridanix_lighting_client_Client_remoteHost(JNIEnv *env, jobject thiz, jlong handle)
{
    (void)thiz;
    inst_t *in = inst_of(handle);
    char ip[INET_ADDRSTRLEN] = "";
    if (in) {
        pthread_mutex_lock(&in->mu);
        memcpy(ip, in->remote_ip, sizeof ip);
        pthread_mutex_unlock(&in->mu);
    }
    return (*env)->NewStringUTF(env, ip); /* an IPv4 literal or "": ASCII */
}

/* ---------------------------------------------------------------------------------------------
 * Scene.propertiesForSaving
 * ------------------------------------------------------------------------------------------- */

enum { SAVE_OK, SAVE_NAME_EMPTY, SAVE_ZONES_EMPTY, SAVE_DAYS_EMPTY, SAVE_INVALID_TRIGGER_TIME, SAVE_SUN_TIMES, SAVE_INVALID_STATE };

static int clear_exception(JNIEnv *env)
{
    if (!(*env)->ExceptionCheck(env))
        return 0;
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* Loads an app class through the class loader of `obj`'s class (FindClass if it has none). */
static jclass app_class(JNIEnv *env, jobject obj, const char *dotted, const char *slashed)
{
    jclass cls = (*env)->GetObjectClass(env, obj);
    jclass class_cls = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_loader = (*env)->GetMethodID(env, class_cls, "getClassLoader", "()Ljava/lang/ClassLoader;");
    jobject loader = (*env)->CallObjectMethod(env, cls, get_loader);
    if (clear_exception(env) || !loader)
        return (*env)->FindClass(env, slashed);
    jclass loader_cls = (*env)->GetObjectClass(env, loader);
    jmethodID load = (*env)->GetMethodID(env, loader_cls, "loadClass", "(Ljava/lang/String;)Ljava/lang/Class;");
    jstring name = (*env)->NewStringUTF(env, dotted);
    jclass result = (jclass)(*env)->CallObjectMethod(env, loader, load, name);
    return clear_exception(env) ? NULL : result;
}

/* SunTimeUtils.fetchTimes(AppConfiguration.getSunTimesUrl()) unless no address is configured. */
static void fetch_sun_times(JNIEnv *env, jobject thiz)
{
    if ((*env)->PushLocalFrame(env, 16) != 0) {
        clear_exception(env);
        return;
    }
    jclass config = app_class(env, thiz, "us.bridanix.lighting.utils.AppConfiguration", "us/bridanix/lighting/utils/AppConfiguration");
    jmethodID get_url = config ? (*env)->GetStaticMethodID(env, config, "getSunTimesUrl", "()Ljava/lang/String;") : NULL;
    jstring url = get_url ? (jstring)(*env)->CallStaticObjectMethod(env, config, get_url) : NULL;
    if (!clear_exception(env) && url && (*env)->GetStringLength(env, url) > 0) {
        jclass sun = app_class(env, thiz, "us.bridanix.lighting.utils.SunTimeUtils", "us/bridanix/lighting/utils/SunTimeUtils");
        jmethodID fetch = sun ? (*env)->GetStaticMethodID(env, sun, "fetchTimes", "(Ljava/lang/String;)V") : NULL;
        if (fetch)
            (*env)->CallStaticVoidMethod(env, sun, fetch, url);
    }
    clear_exception(env);
    (*env)->PopLocalFrame(env, NULL);
}

/* Reads an optional integer; 0 if present but not an integer. */
static int opt_int(const char *obj, const char *e, const char *key, long long def, long long *out)
{
    const char *v;
    *out = def;
    return !js_get(obj, e, key, &v) || js_int(v, e, out);
}

/* Validates the scene and writes the property list to save into out. */
static int scene_properties(JNIEnv *env, jobject thiz, const char *scene, const char *zones, const char *sys, buf_t *out)
{
    const char *se = scene + strlen(scene), *ze = zones + strlen(zones), *ye = sys + strlen(sys);
    if (!js_whole(scene, se, '{') || !js_whole(zones, ze, '[') || (*js_ws(sys, ye) && !js_whole(sys, ye, '{')))
        return SAVE_INVALID_STATE;
    static const char empty[] = "{}";
    const char *pl, *name, *v;
    if (!js_get(scene, se, "PropertyList", &pl) || *pl != '{') {
        pl = empty;
        se = empty + 2;
    }
    if (!js_get(pl, se, "Name", &name) || *name != '"' || name[1] == '"')
        return SAVE_NAME_EMPTY;
    if (!js_first(zones, ze))
        return SAVE_ZONES_EMPTY;

    long long frequency, day_bits, trigger_type, trigger_time, delta, tz;
    if (!opt_int(pl, se, "Frequency", 0, &frequency) || !opt_int(pl, se, "DayBits", 0, &day_bits)
        || !opt_int(pl, se, "TriggerType", 0, &trigger_type) || !opt_int(pl, se, "TriggerTime", 0, &trigger_time)
        || !opt_int(pl, se, "Delta", 0, &delta) || !opt_int(sys, ye, "EffectiveTimeZone", 0, &tz))
        return SAVE_INVALID_STATE;
    if (frequency == 2 && (day_bits & 0x7F) == 0)
        return SAVE_DAYS_EMPTY;
    if (frequency == 1 && trigger_type == 0 && trigger_time - tz < (long long)time(NULL))
        return SAVE_INVALID_TRIGGER_TIME;
    if (trigger_type == 1 || trigger_type == 2) {
        if (!have_sun_times())
            fetch_sun_times(env, thiz);
        if (!have_sun_times())
            return SAVE_SUN_TIMES;
    }

    const char *name_end = js_skip(name, se, 0);
    buf_str(out, "{\"Name\":");
    buf_add(out, name, (size_t)(name_end - name));
    buf_str(out, ",\"ZoneList\":[");
    int first = 1;
    for (const char *z = js_first(zones, ze); z; z = js_next(z, ze)) {
        long long zid, level, rate;
        int power = 0;
        const char *zpl, *zple = ze;
        if (*z != '{' || !js_get_int(z, ze, "ZID", &zid))
            return SAVE_INVALID_STATE;
        if (!js_get(z, ze, "PropertyList", &zpl) || *zpl != '{') {
            zpl = empty;
            zple = empty + 2;
        }
        if (js_get(zpl, zple, "Power", &v) && !js_bool(v, zple, &power))
            return SAVE_INVALID_STATE;
        if (!opt_int(zpl, zple, "PowerLevel", 100, &level))
            return SAVE_INVALID_STATE;
        buf_fmt(out, "%s{\"ZID\":%lld,\"St\":%s,\"Lvl\":%lld", first ? "" : ",", zid, power ? "true" : "false", level);
        if (js_get(zpl, zple, "RampRate", &v)) {
            if (!js_int(v, zple, &rate))
                return SAVE_INVALID_STATE;
            buf_fmt(out, ",\"RR\":%lld", rate);
        }
        buf_str(out, "}");
        first = 0;
    }
    buf_fmt(out, "],\"TriggerType\":%lld,\"Frequency\":%lld,\"DayBits\":%lld,\"Delta\":%lld,\"TriggerTime\":%lld", trigger_type,
            frequency, day_bits, delta, trigger_time);
    long long ramp;
    int skip;
    if (js_get(pl, se, "X_RAMP_RATE", &v)) {
        if (!js_int(v, se, &ramp))
            return SAVE_INVALID_STATE;
        buf_fmt(out, ",\"X_RAMP_RATE\":%lld", ramp);
    }
    if (js_get(pl, se, "Skip", &v)) {
        if (!js_bool(v, se, &skip))
            return SAVE_INVALID_STATE;
        buf_fmt(out, ",\"Skip\":%s", skip ? "true" : "false");
    }
    buf_str(out, "}");
    return out->s ? SAVE_OK : SAVE_INVALID_STATE;
}

JNIEXPORT void JNICALL Java_us_bridanix_lighting_client_model_Scene_propertiesForSaving(JNIEnv *env, jobject thiz, jobject receiver,
                                                                                       jstring jscene, jstring jzones, jstring jsystem)
{
    if (!receiver)
        return;
    char *scene = jstr_utf8(env, jscene, NULL), *zones = jstr_utf8(env, jzones, NULL), *sys = jstr_utf8(env, jsystem, NULL);
    buf_t out = { 0 };
    int code = scene && zones ? scene_properties(env, thiz, scene, zones, sys ? sys : "", &out) : SAVE_INVALID_STATE;
    free(scene);
    free(zones);
    free(sys);

    jstring props = code == SAVE_OK ? utf8_jstr(env, out.s, out.len) : utf8_jstr(env, "", 0);
    free(out.s);
    jclass cls = (*env)->GetObjectClass(env, receiver);
    jmethodID on_result = (*env)->GetMethodID(env, cls, "onResult", "(ILjava/lang/String;)V");
    if (on_result)
        (*env)->CallVoidMethod(env, receiver, on_result, (jint)code, props);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, cls);
    (*env)->DeleteLocalRef(env, props);
}

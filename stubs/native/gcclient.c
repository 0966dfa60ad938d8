/*
 * STAND-IN for the proprietary streaming engine libgcclient.so / libgcclient-input.so (the same
 * source is built under both names). It implements the native methods that
 * com.ralrerio.gcclient.GCClientActivity and GCClientRenderer call, but instead of decoding a stream
 * it speaks a plain text protocol to a test game server (standin.GameServerStandIn):
 *
 *   gc_create     connects over TCP to the address from gc_set_server_address and sends
 *                 "TOKEN <token>\n" (then "TOUCH_INPUT_NAME <name>\n" if a name was set earlier).
 *   gc_receiver   connects to the app's local socket (a socket file of that name in the working
 *                 directory: standin.ShadowLocalServerSocket), sends "c\0", then relays every byte
 *                 from the server to it until the server hangs up or gc_stop is called.
 *   input natives send one line each: "INPUT <index> <value>\n", "MULTITOUCH <slot> <x> <y> <xy>\n",
 *                 "DEVICE_PLUGGED <id> <descriptor> <name>\n", "DEVICE_UNPLUGGED <id>\n",
 *                 "DEVICE_AXIS <id> <index> <param>\n", "APPMSG <msg>\n", "PAUSE <n>\n",
 *                 "TOUCH_INPUT_NAME <name>\n".
 * No video, audio or rendering happens. Not for production use.
 */
#include <jni.h>

#include <errno.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <sys/un.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_SOCKET_NAME "com.ralrerio.gcclient.communicate"
#define CONNECT_TIMEOUT_SEC 5
#define LOCAL_RETRY_MS 20
#define LOCAL_RETRY_COUNT 250 /* 250 * 20 ms = 5 s */

/* Lock order: write_mu before state_mu. A server fd is closed only while both are held (or by the
 * receiver, for an fd that is no longer tcp_fd), so a sender holding write_mu may use its fd. */
static pthread_mutex_t state_mu = PTHREAD_MUTEX_INITIALIZER;
static pthread_mutex_t write_mu = PTHREAD_MUTEX_INITIALIZER;

static char *server_host;
static int server_port;
static char *security_token;
static char *touch_name;
static char *socket_name;
static int tcp_fd = -1;        /* current connection to the game server */
static int receiver_fd = -1;   /* tcp_fd while gc_receiver relays from it, else -1 */
static int stop_requested;     /* set by gc_stop, cleared by gc_destroy / gc_set_server_address */
static int touch_name_sent;    /* a TOUCH_INPUT_NAME line reached the current connection */

static void log_msg(const char *fmt, ...)
{
    va_list ap;
    va_start(ap, fmt);
    fputs("gcclient stand-in: ", stderr);
    vfprintf(stderr, fmt, ap);
    fputc('\n', stderr);
    va_end(ap);
}

/* Heap copy of a Java string ("" for null); line breaks become spaces so a line stays one line. */
static char *dup_jstring(JNIEnv *env, jstring s)
{
    const char *utf = s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
    char *copy = strdup(utf ? utf : "");
    char *p;

    if (utf)
        (*env)->ReleaseStringUTFChars(env, s, utf);
    for (p = copy; p && *p; p++)
        if (*p == '\n' || *p == '\r')
            *p = ' ';
    return copy;
}

static void replace_str(char **slot, char *value)
{
    pthread_mutex_lock(&state_mu);
    free(*slot);
    *slot = value;
    pthread_mutex_unlock(&state_mu);
}

static int send_all(int fd, const char *buf, size_t len)
{
    while (len > 0) {
        ssize_t n = send(fd, buf, len, MSG_NOSIGNAL);
        if (n < 0 && errno == EINTR)
            continue;
        if (n <= 0)
            return -1;
        buf += n;
        len -= (size_t)n;
    }
    return 0;
}

/* Sends one formatted line on the current connection; returns 1 when all of it went out. */
static int send_line(int is_touch_name, const char *fmt, ...)
{
    va_list ap, ap2;
    int len, fd, ok = 0;
    char *line;

    va_start(ap, fmt);
    va_copy(ap2, ap);
    len = vsnprintf(NULL, 0, fmt, ap);
    va_end(ap);
    line = len >= 0 ? malloc((size_t)len + 1) : NULL;
    if (!line) {
        va_end(ap2);
        return 0;
    }
    vsnprintf(line, (size_t)len + 1, fmt, ap2);
    va_end(ap2);

    pthread_mutex_lock(&write_mu);
    pthread_mutex_lock(&state_mu);
    fd = tcp_fd;
    pthread_mutex_unlock(&state_mu);
    if (fd >= 0 && send_all(fd, line, (size_t)len) == 0) {
        ok = 1;
        if (is_touch_name) {
            pthread_mutex_lock(&state_mu);
            if (tcp_fd == fd)
                touch_name_sent = 1;
            pthread_mutex_unlock(&state_mu);
        }
    }
    pthread_mutex_unlock(&write_mu);
    free(line);
    return ok;
}

/* Shuts down and forgets the current connection. If gc_receiver still relays from it, the
 * receiver closes the fd when it returns. */
static void drop_connection(void)
{
    pthread_mutex_lock(&state_mu);
    if (tcp_fd >= 0)
        shutdown(tcp_fd, SHUT_RDWR); /* wakes a sender blocked in send() */
    pthread_mutex_unlock(&state_mu);

    pthread_mutex_lock(&write_mu);
    pthread_mutex_lock(&state_mu);
    if (tcp_fd >= 0) {
        shutdown(tcp_fd, SHUT_RDWR);
        if (receiver_fd != tcp_fd)
            close(tcp_fd);
        tcp_fd = -1;
    }
    touch_name_sent = 0;
    pthread_mutex_unlock(&state_mu);
    pthread_mutex_unlock(&write_mu);
}

static int connect_tcp(const char *host, int port)
{
    struct addrinfo hints, *res = NULL, *ai;
    struct timeval tv = { CONNECT_TIMEOUT_SEC, 0 }, zero = { 0, 0 };
    char port_str[16];
    int fd = -1, one = 1, rc;

    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    snprintf(port_str, sizeof port_str, "%d", port);
    rc = getaddrinfo(host, port_str, &hints, &res);
    if (rc != 0) {
        log_msg("cannot resolve %s: %s", host, gai_strerror(rc));
        return -1;
    }
    for (ai = res; ai; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0)
            continue;
        /* On Linux SO_SNDTIMEO also bounds connect(). */
        setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) {
            setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &zero, sizeof zero);
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
            break;
        }
        close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    if (fd < 0)
        log_msg("cannot connect to %s:%d: %s", host, port, strerror(errno));
    return fd;
}

static int stop_pending_for(int fd)
{
    int stop;
    pthread_mutex_lock(&state_mu);
    stop = stop_requested || tcp_fd != fd;
    pthread_mutex_unlock(&state_mu);
    return stop;
}

/* Connects to the app's local socket, a socket file of that name, retrying until it exists, the
 * time runs out or the connection `fd` is stopped. */
static int connect_local(const char *name, int fd)
{
    struct sockaddr_un addr;
    size_t len = strlen(name);
    int attempt, s;
    struct timespec pause = { 0, LOCAL_RETRY_MS * 1000000L };

    if (len == 0 || len + 1 > sizeof addr.sun_path) {
        log_msg("local socket name too long or empty: %s", name);
        return -1;
    }
    memset(&addr, 0, sizeof addr);
    addr.sun_family = AF_UNIX;
    memcpy(addr.sun_path, name, len);
    for (attempt = 0; attempt < LOCAL_RETRY_COUNT; attempt++) {
        s = socket(AF_UNIX, SOCK_STREAM | SOCK_CLOEXEC, 0);
        if (s < 0)
            return -1;
        if (connect(s, (struct sockaddr *)&addr, sizeof addr) == 0)
            return s;
        close(s);
        if (stop_pending_for(fd))
            return -1;
        nanosleep(&pause, NULL);
    }
    log_msg("local socket %s not found", name);
    return -1;
}

/* ---- GCClientActivity ---- */

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1set_1server_1address(JNIEnv *env, jclass cls,
        jstring host, jint port)
{
    (void)cls;
    replace_str(&server_host, dup_jstring(env, host));
    pthread_mutex_lock(&state_mu);
    server_port = port;
    stop_requested = 0; /* a new session is being set up */
    pthread_mutex_unlock(&state_mu);
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1set_1security_1token(JNIEnv *env, jclass cls,
        jstring token)
{
    (void)cls;
    replace_str(&security_token, dup_jstring(env, token));
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1set_1localsocket_1name(JNIEnv *env, jclass cls,
        jstring name)
{
    (void)cls;
    replace_str(&socket_name, dup_jstring(env, name));
    return JNI_TRUE;
}

JNIEXPORT jint JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1create(JNIEnv *env, jclass cls,
        jint enable_hw_decoding, jfloat refresh_rate)
{
    char *host, *token;
    int port, fd, stop, ok;

    (void)env; (void)cls; (void)enable_hw_decoding; (void)refresh_rate;
    drop_connection();

    pthread_mutex_lock(&state_mu);
    host = server_host ? strdup(server_host) : NULL;
    token = strdup(security_token ? security_token : "");
    port = server_port;
    stop = stop_requested;
    pthread_mutex_unlock(&state_mu);

    if (stop || !host || !token) {
        free(host);
        free(token);
        return 1;
    }
    fd = connect_tcp(host, port);
    free(host);
    if (fd < 0) {
        free(token);
        return 1;
    }

    pthread_mutex_lock(&write_mu);
    pthread_mutex_lock(&state_mu);
    if (stop_requested) {
        pthread_mutex_unlock(&state_mu);
        pthread_mutex_unlock(&write_mu);
        close(fd);
        free(token);
        return 1;
    }
    tcp_fd = fd;
    touch_name_sent = 0;
    pthread_mutex_unlock(&state_mu);
    pthread_mutex_unlock(&write_mu);

    ok = send_line(0, "TOKEN %s\n", token);
    free(token);
    if (!ok) {
        drop_connection();
        return 1;
    }

    /* A touch device name set before the connection existed is sent now. */
    pthread_mutex_lock(&state_mu);
    token = touch_name ? strdup(touch_name) : NULL;
    pthread_mutex_unlock(&state_mu);
    if (token) {
        send_line(1, "TOUCH_INPUT_NAME %s\n", token);
        free(token);
    }
    log_msg("connected to game server");
    return 0;
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1receiver(JNIEnv *env, jclass cls)
{
    char buf[8192];
    char *name;
    int fd, lfd;
    ssize_t n;

    (void)env; (void)cls;
    pthread_mutex_lock(&state_mu);
    fd = tcp_fd;
    if (fd < 0 || stop_requested || receiver_fd == fd) {
        pthread_mutex_unlock(&state_mu);
        return;
    }
    receiver_fd = fd;
    name = strdup(socket_name && *socket_name ? socket_name : DEFAULT_SOCKET_NAME);
    pthread_mutex_unlock(&state_mu);

    lfd = name ? connect_local(name, fd) : -1;
    free(name);
    if (lfd >= 0) {
        if (send_all(lfd, "c", 2) == 0) { /* "c" plus its terminating '\0' */
            for (;;) {
                n = recv(fd, buf, sizeof buf, 0);
                if (n < 0 && errno == EINTR)
                    continue;
                if (n <= 0 || send_all(lfd, buf, (size_t)n) != 0)
                    break;
            }
        }
        close(lfd);
    }
    log_msg("receiver finished");

    pthread_mutex_lock(&state_mu);
    if (receiver_fd == fd)
        receiver_fd = -1;
    if (tcp_fd != fd)
        close(fd); /* the connection was dropped while relaying: it is ours to close */
    pthread_mutex_unlock(&state_mu);
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1stop(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    pthread_mutex_lock(&state_mu);
    stop_requested = 1;
    if (tcp_fd >= 0)
        shutdown(tcp_fd, SHUT_RDWR);
    pthread_mutex_unlock(&state_mu);
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1destroy(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    drop_connection();
    pthread_mutex_lock(&state_mu);
    stop_requested = 0;
    pthread_mutex_unlock(&state_mu);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1input(JNIEnv *env, jclass cls,
        jint index, jint value)
{
    (void)env; (void)cls;
    return send_line(0, "INPUT %d %d\n", (int)index, (int)value) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1multitouch_1move(JNIEnv *env, jclass cls,
        jint slot, jint x, jint y, jint xy)
{
    (void)env; (void)cls;
    return send_line(0, "MULTITOUCH %d %d %d %d\n", (int)slot, (int)x, (int)y, (int)xy)
            ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1device_1plugged(JNIEnv *env, jclass cls,
        jint id, jstring name, jint descriptor)
{
    char *n = dup_jstring(env, name);
    int ok;

    (void)cls;
    ok = n && send_line(0, "DEVICE_PLUGGED %d %d %s\n", (int)id, (int)descriptor, n);
    free(n);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1device_1unplugged(JNIEnv *env, jclass cls,
        jint id)
{
    (void)env; (void)cls;
    send_line(0, "DEVICE_UNPLUGGED %d\n", (int)id);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1device_1axis(JNIEnv *env, jclass cls,
        jint id, jint index, jint param)
{
    (void)env; (void)cls;
    return send_line(0, "DEVICE_AXIS %d %d %d\n", (int)id, (int)index, (int)param)
            ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1send_1appmsg(JNIEnv *env, jclass cls,
        jstring msg)
{
    char *m = dup_jstring(env, msg);
    int ok;

    (void)cls;
    ok = m && send_line(0, "APPMSG %s\n", m);
    free(m);
    return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1pause_1decoding(JNIEnv *env, jclass cls,
        jint pause)
{
    (void)env; (void)cls;
    send_line(0, "PAUSE %d\n", (int)pause);
}

/* Remembered (and sent by gc_create) when no connection exists yet. */
JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1set_1touch_1input_1name(JNIEnv *env, jclass cls,
        jstring name)
{
    char *n = dup_jstring(env, name);

    (void)cls;
    if (!n)
        return;
    replace_str(&touch_name, strdup(n));
    send_line(1, "TOUCH_INPUT_NAME %s\n", n);
    free(n);
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1is_1touch_1input_1device_1name_1sent(JNIEnv *env,
        jclass cls)
{
    int sent;

    (void)env; (void)cls;
    pthread_mutex_lock(&state_mu);
    sent = touch_name_sent && tcp_fd >= 0;
    pthread_mutex_unlock(&state_mu);
    return sent ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jint JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1get_1hwecoder_1minium_1latency(JNIEnv *env,
        jclass cls)
{
    /* -1 (no hardware decoder) unless a test gives a latency in the system property
     * gcclient.hwLatency. */
    jclass sys = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = sys ? (*env)->GetStaticMethodID(env, sys, "getProperty",
            "(Ljava/lang/String;)Ljava/lang/String;") : NULL;
    jstring value;
    const char *utf;
    int latency = -1;

    (void)cls;
    if (!get) {
        (*env)->ExceptionClear(env);
        return -1;
    }
    value = (jstring)(*env)->CallStaticObjectMethod(env, sys, get,
            (*env)->NewStringUTF(env, "gcclient.hwLatency"));
    if (value && (utf = (*env)->GetStringUTFChars(env, value, NULL)) != NULL) {
        latency = atoi(utf);
        (*env)->ReleaseStringUTFChars(env, value, utf);
    }
    return latency;
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientActivity_gc_1setup_1audio_1playback(JNIEnv *env, jclass cls,
        jint rate, jint samples_per_frame)
{
    (void)env; (void)cls; (void)rate; (void)samples_per_frame;
    return JNI_TRUE;
}

/* ---- GCClientRenderer: nothing is decoded or drawn ---- */

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientRenderer_gc_1init(JNIEnv *env, jclass cls, jobject surface,
        jint sid, jint single_thread)
{
    (void)env; (void)cls; (void)surface; (void)sid; (void)single_thread;
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientRenderer_gc_1render(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
}

JNIEXPORT void JNICALL
Java_com_ralrerio_gcclient_GCClientRenderer_gc_1resize_1screen(JNIEnv *env, jclass cls,
        jint w, jint h)
{
    (void)env; (void)cls; (void)w; (void)h;
}

JNIEXPORT jint JNICALL
Java_com_ralrerio_gcclient_GCClientRenderer_gc_1get_1next_1decoded_1frame(JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return -1; /* no decoded frame */
}

JNIEXPORT jboolean JNICALL
Java_com_ralrerio_gcclient_GCClientRenderer_gc_1stream_1orientation_1matches_1screen_1orientation(
        JNIEnv *env, jclass cls)
{
    (void)env; (void)cls;
    return JNI_TRUE;
}

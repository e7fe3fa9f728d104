/*
 * Stand-in for libevvanex_mihomo.so, the native proxy core: a whole proxy engine that cannot be
 * had here. It keeps the core's contract with MihomoLibrary and does the part of the work that the
 * plug-in and the service rely on; it proxies no traffic.
 *  - EvvanexStart(config, home, fd, protect) refuses a blank config, a home folder without
 *    geoip.metadb and geosite.dat, or a fd that is not open; it opens one socket of its own and
 *    hands its fd to protect (an answer of 0 is an error). EvvanexStop ends it.
 *  - EvvanexStartDelay(config, home) makes the same checks and keeps the config.
 *  - EvvanexMeasureDelay(tag, url, timeoutMs) answers {"error":text} when no delay instance runs
 *    or tag does not occur in its config, else times one HTTP GET to url (status line received
 *    within timeoutMs) and answers {"delay":ms}. EvvanexStopDelay ends the instance.
 * Start and StartDelay return NULL on success or an error text; every text returned is malloc'd
 * and freed by EvvanexFree.
 */
#define _GNU_SOURCE
#include <ctype.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <poll.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

typedef int (*protect_callback)(int fd);

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int core_socket = -1;
static char *delay_config;

static char *format_text(const char *format, va_list args) {
    char *text = NULL;
    if (vasprintf(&text, format, args) < 0) {
        return NULL;
    }
    return text;
}

static char *new_text(const char *format, ...) {
    va_list args;
    va_start(args, format);
    char *text = format_text(format, args);
    va_end(args);
    return text;
}

/* {"error":"<text>"} with the text escaped for JSON. */
static char *json_error(const char *format, ...) {
    va_list args;
    va_start(args, format);
    char *message = format_text(format, args);
    va_end(args);
    if (message == NULL) {
        return NULL;
    }
    char *json = malloc(strlen(message) * 6 + 16);
    char *out = json + sprintf(json, "{\"error\":\"");
    for (const unsigned char *in = (const unsigned char *) message; *in; in++) {
        if (*in == '"' || *in == '\\') {
            *out++ = '\\';
            *out++ = (char) *in;
        } else if (*in < 0x20) {
            out += sprintf(out, "\\u%04x", *in);
        } else {
            *out++ = (char) *in;
        }
    }
    strcpy(out, "\"}");
    free(message);
    return json;
}

static int is_blank(const char *text) {
    for (; text != NULL && *text; text++) {
        if (!isspace((unsigned char) *text)) {
            return 0;
        }
    }
    return 1;
}

static char *check_start(const char *config, const char *home) {
    static const char *const geodata[] = {"geoip.metadb", "geosite.dat"};
    if (is_blank(config)) {
        return new_text("configuration is empty");
    }
    for (int index = 0; index < 2; index++) {
        char path[4096];
        snprintf(path, sizeof path, "%s/%s", home, geodata[index]);
        if (access(path, R_OK) != 0) {
            return new_text("geodata is missing: %s", path);
        }
    }
    return NULL;
}

char *EvvanexStart(const char *config, const char *home, int fd, protect_callback protect) {
    char *error = check_start(config, home);
    if (error != NULL) {
        return error;
    }
    if (fcntl(fd, F_GETFD) == -1) {
        return new_text("tun fd %d is not open", fd);
    }
    int own_socket = socket(AF_INET, SOCK_DGRAM, 0);
    if (own_socket < 0) {
        return new_text("socket: %s", strerror(errno));
    }
    if (protect == NULL || protect(own_socket) == 0) {
        close(own_socket);
        return new_text("protect rejected fd %d", own_socket);
    }
    pthread_mutex_lock(&lock);
    if (core_socket >= 0) {
        close(core_socket);
    }
    core_socket = own_socket;
    pthread_mutex_unlock(&lock);
    return NULL;
}

void EvvanexStop(void) {
    pthread_mutex_lock(&lock);
    if (core_socket >= 0) {
        close(core_socket);
        core_socket = -1;
    }
    pthread_mutex_unlock(&lock);
}

char *EvvanexStartDelay(const char *config, const char *home) {
    char *error = check_start(config, home);
    if (error != NULL) {
        return error;
    }
    pthread_mutex_lock(&lock);
    free(delay_config);
    delay_config = strdup(config);
    pthread_mutex_unlock(&lock);
    return NULL;
}

void EvvanexStopDelay(void) {
    pthread_mutex_lock(&lock);
    free(delay_config);
    delay_config = NULL;
    pthread_mutex_unlock(&lock);
}

static long elapsed_ms(const struct timespec *start) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    return (now.tv_sec - start->tv_sec) * 1000L + (now.tv_nsec - start->tv_nsec) / 1000000L;
}

/* Waits for events on fd within what is left of timeout_ms; 0 when time ran out. */
static int wait_for(int fd, short events, const struct timespec *start, int timeout_ms) {
    struct pollfd entry = {fd, events, 0};
    long left = timeout_ms - elapsed_ms(start);
    return left > 0 && poll(&entry, 1, (int) left) > 0;
}

/* One GET to an http url; answers {"delay":ms} or {"error":text}. */
static char *time_request(const char *url, int timeout_ms) {
    char host[256], port[8] = "80";
    const char *path;
    if (strncmp(url, "http://", 7) != 0) {
        return json_error("only http urls can be measured: %s", url);
    }
    const char *authority = url + 7;
    size_t length = strcspn(authority, "/?#");
    path = authority[length] == '/' ? authority + length : "/";
    if (length == 0 || length >= sizeof host) {
        return json_error("invalid url: %s", url);
    }
    memcpy(host, authority, length);
    host[length] = '\0';
    char *colon = strrchr(host, ':');
    if (colon != NULL) {
        *colon = '\0';
        snprintf(port, sizeof port, "%s", colon + 1);
    }
    struct timespec start;
    clock_gettime(CLOCK_MONOTONIC, &start);
    struct addrinfo hints = {0}, *address;
    hints.ai_socktype = SOCK_STREAM;
    int status = getaddrinfo(host, port, &hints, &address);
    if (status != 0) {
        return json_error("%s: %s", host, gai_strerror(status));
    }
    int fd = socket(address->ai_family, SOCK_STREAM | SOCK_NONBLOCK, 0);
    int connected = fd >= 0 && (connect(fd, address->ai_addr, address->ai_addrlen) == 0
        || errno == EINPROGRESS);
    freeaddrinfo(address);
    int socket_error = 0;
    socklen_t error_length = sizeof socket_error;
    if (!connected || !wait_for(fd, POLLOUT, &start, timeout_ms)
        || getsockopt(fd, SOL_SOCKET, SO_ERROR, &socket_error, &error_length) != 0 || socket_error) {
        char *error = json_error("connect to %s: %s", url,
            socket_error ? strerror(socket_error) : connected ? "timeout" : strerror(errno));
        if (fd >= 0) {
            close(fd);
        }
        return error;
    }
    char request[4352], reply[512];
    int request_length = snprintf(request, sizeof request,
        "GET %s HTTP/1.1\r\nHost: %s\r\nConnection: close\r\n\r\n", path, host);
    size_t received = 0;
    reply[0] = '\0';
    if (send(fd, request, (size_t) request_length, MSG_NOSIGNAL) == request_length) {
        while (strstr(reply, "\r\n") == NULL && received < sizeof reply - 1
            && wait_for(fd, POLLIN, &start, timeout_ms)) {
            ssize_t count = recv(fd, reply + received, sizeof reply - 1 - received, 0);
            if (count <= 0) {
                break;
            }
            received += (size_t) count;
            reply[received] = '\0';
        }
    }
    close(fd);
    if (strncmp(reply, "HTTP/", 5) != 0 || strstr(reply, "\r\n") == NULL) {
        return json_error("no HTTP status line from %s within %d ms", url, timeout_ms);
    }
    return new_text("{\"delay\":%ld}", elapsed_ms(&start));
}

char *EvvanexMeasureDelay(const char *tag, const char *url, int timeout_ms) {
    pthread_mutex_lock(&lock);
    int running = delay_config != NULL;
    int known = running && tag[0] != '\0' && strstr(delay_config, tag) != NULL;
    pthread_mutex_unlock(&lock);
    if (!running) {
        return json_error("delay test core is not running");
    }
    if (!known) {
        return json_error("proxy not found: %s", tag);
    }
    return time_request(url, timeout_ms);
}

void EvvanexFree(void *pointer) {
    free(pointer);
}

/*
 * Stand-in for the app's C++ core (libcore.so), which is not in this repository and no registry
 * serves. It defines every `native` method of the Java half, each doing what its Java callers
 * need, and logs the calls it only receives under the tag "core", so a run shows what reached it.
 * QLog.setup loads it as the app loads its core (MainActivity's meta-data android.app.lib_name).
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#ifndef CORE_RESOURCES
#define CORE_RESOURCES "."
#endif

#define PKG(name) Java_com_sytatra_airserver_android_tv_##name

/* android.util.Log priorities */
enum { LOG_DEBUG = 3, LOG_INFO = 4, LOG_WARN = 5, LOG_ERROR = 6 };

static jclass g_log;
static jmethodID g_println;
static jmethodID g_toString;

/* Classes are looked up here, on the loading Java thread: FindClass on another thread could find
 * another class loader's android.util.Log. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    JNIEnv *env;
    if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    if (log == NULL) return JNI_ERR;
    g_log = (*env)->NewGlobalRef(env, log);
    g_println = (*env)->GetStaticMethodID(env, g_log, "println", "(ILjava/lang/String;Ljava/lang/String;)I");
    jclass object = (*env)->FindClass(env, "java/lang/Object");
    g_toString = (*env)->GetMethodID(env, object, "toString", "()Ljava/lang/String;");
    return JNI_VERSION_1_6;
}

static void log_java(JNIEnv *env, int priority, jstring tag, jstring message) {
    (*env)->CallStaticIntMethod(env, g_log, g_println, priority, tag, message);
}

static void log_core(JNIEnv *env, const char *message) {
    jstring tag = (*env)->NewStringUTF(env, "core");
    jstring text = (*env)->NewStringUTF(env, message);
    log_java(env, LOG_INFO, tag, text);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, text);
}

/* A bounded text buffer for the log lines. */
typedef struct { char text[4096]; size_t used; } line_t;

static void add(line_t *line, const char *format, ...) {
    va_list args;
    va_start(args, format);
    if (line->used < sizeof line->text) {
        int n = vsnprintf(line->text + line->used, sizeof line->text - line->used, format, args);
        if (n > 0) line->used += (size_t) n;
        if (line->used >= sizeof line->text) line->used = sizeof line->text - 1;
    }
    va_end(args);
}

/* Appends an object by its toString, or "null". */
static void add_object(JNIEnv *env, line_t *line, jobject object) {
    if (object == NULL) {
        add(line, "null");
        return;
    }
    jstring text = (*env)->CallObjectMethod(env, object, g_toString);
    if (text == NULL) {
        add(line, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    add(line, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    (*env)->DeleteLocalRef(env, text);
}

/* Logs "call(argument)" under the tag "core". */
static void log_call(JNIEnv *env, const char *call, jobject argument) {
    line_t line = {0};
    add(&line, "%s(", call);
    add_object(env, &line, argument);
    add(&line, ")");
    log_core(env, line.text);
}

/* A call with an id and count object arguments: "Class.method(id, first, second)". */
static void log_id_call(JNIEnv *env, const char *call, jlong id, int count, ...) {
    line_t line = {0};
    add(&line, "%s(%lld", call, (long long) id);
    va_list args;
    va_start(args, count);
    for (int i = 0; i < count; i++) {
        add(&line, ", ");
        add_object(env, &line, va_arg(args, jobject));
    }
    va_end(args);
    add(&line, ")");
    log_core(env, line.text);
}

/* ---- logging ---- */

JNIEXPORT void JNICALL PKG(utils_QLog_logThroughQt)(JNIEnv *env, jclass cls, jint level, jstring tag, jstring message) {
    int priority = level == 1 ? LOG_DEBUG : level == 2 ? LOG_INFO : level == 3 ? LOG_WARN : LOG_ERROR;
    log_java(env, priority, tag, message);
}

/* ---- settings ---- */

JNIEXPORT jstring JNICALL PKG(activity_SettingsActivity_getDefaultDeviceName)(JNIEnv *env, jclass cls) {
    char name[256] = "";
    if (gethostname(name, sizeof name - 1) != 0) name[0] = '\0';
    return (*env)->NewStringUTF(env, name);
}

JNIEXPORT void JNICALL PKG(activity_SettingsActivity_quitApp)(JNIEnv *env, jclass cls) {
    log_core(env, "SettingsActivity.quitApp(): quit requested");
}

/* ---- Wi-Fi Direct ---- */

JNIEXPORT jstring JNICALL PKG(service_Hotspot_generateEasyPassphrase)(JNIEnv *env, jclass cls, jstring ssid) {
    unsigned char bytes[8];
    char passphrase[9];
    FILE *random = fopen("/dev/urandom", "rb");
    if (random == NULL || fread(bytes, 1, sizeof bytes, random) != sizeof bytes) {
        for (int i = 0; i < 8; i++) bytes[i] = (unsigned char) rand();
    }
    if (random != NULL) fclose(random);
    for (int i = 0; i < 8; i++) passphrase[i] = (char) ('0' + bytes[i] % 10);
    passphrase[8] = '\0';
    return (*env)->NewStringUTF(env, passphrase);
}

JNIEXPORT void JNICALL PKG(service_HotspotListener_onSsidChanged)(JNIEnv *env, jobject self, jstring ssid) {
    log_call(env, "HotspotListener.onSsidChanged", ssid);
}

JNIEXPORT void JNICALL PKG(service_HotspotListener_onPassphraseChanged)(JNIEnv *env, jobject self, jstring passphrase) {
    log_call(env, "HotspotListener.onPassphraseChanged", passphrase);
}

JNIEXPORT void JNICALL PKG(service_HotspotListener_onConnectionStatusChanged)(JNIEnv *env, jobject self, jboolean connected) {
    line_t line = {0};
    add(&line, "HotspotListener.onConnectionStatusChanged(%s)", connected ? "true" : "false");
    log_core(env, line.text);
}

JNIEXPORT void JNICALL PKG(service_MiracastListener_onClientConnecting)(JNIEnv *env, jobject self, jlong id, jstring mac, jstring name) {
    log_id_call(env, "MiracastListener.onClientConnecting", id, 2, mac, name);
}

JNIEXPORT void JNICALL PKG(service_MiracastListener_onClientConnected)(JNIEnv *env, jobject self, jlong id, jstring address,
                                                                        jint port, jstring portAddress, jstring name) {
    line_t line = {0};
    add(&line, "MiracastListener.onClientConnected(%lld, ", (long long) id);
    add_object(env, &line, address);
    add(&line, ", %d, ", (int) port);
    add_object(env, &line, portAddress);
    add(&line, ", ");
    add_object(env, &line, name);
    add(&line, ")");
    log_core(env, line.text);
}

JNIEXPORT void JNICALL PKG(service_MiracastListener_onClientDisconnected)(JNIEnv *env, jobject self, jlong id) {
    line_t line = {0};
    add(&line, "MiracastListener.onClientDisconnected(%lld)", (long long) id);
    log_core(env, line.text);
}

JNIEXPORT void JNICALL PKG(service_NetworkChangedListener_onNetworkChanged)(JNIEnv *env, jobject self) {
    log_core(env, "NetworkChangedListener.onNetworkChanged()");
}

/* ---- mDNS browsing ---- */

JNIEXPORT void JNICALL PKG(service_MDNSServiceBrowser_serviceFound)(JNIEnv *env, jobject self, jobject info) {
    log_call(env, "MDNSServiceBrowser.serviceFound", info);
}

JNIEXPORT void JNICALL PKG(service_MDNSServiceBrowser_serviceLost)(JNIEnv *env, jobject self, jobject info) {
    log_call(env, "MDNSServiceBrowser.serviceLost", info);
}

JNIEXPORT void JNICALL PKG(service_MDNSServiceBrowser_serviceResolved)(JNIEnv *env, jobject self, jobject info) {
    log_call(env, "MDNSServiceBrowser.serviceResolved", info);
}

JNIEXPORT void JNICALL PKG(service_MDNSServiceBrowser_browseFailed)(JNIEnv *env, jobject self, jstring regType, jint code) {
    line_t line = {0};
    add(&line, "MDNSServiceBrowser.browseFailed(");
    add_object(env, &line, regType);
    add(&line, ", %d)", (int) code);
    log_core(env, line.text);
}

JNIEXPORT void JNICALL PKG(service_MDNSServiceBrowser_resolveFailed)(JNIEnv *env, jobject self, jobject info, jint code) {
    line_t line = {0};
    add(&line, "MDNSServiceBrowser.resolveFailed(");
    add_object(env, &line, info);
    add(&line, ", %d)", (int) code);
    log_core(env, line.text);
}

/* ---- now playing ---- */

JNIEXPORT void JNICALL PKG(service_NowPlayingNotifier_onPause)(JNIEnv *env, jobject self) {
    log_core(env, "NowPlayingNotifier.onPause()");
}

JNIEXPORT void JNICALL PKG(service_NowPlayingNotifier_onPlay)(JNIEnv *env, jobject self) {
    log_core(env, "NowPlayingNotifier.onPlay()");
}

JNIEXPORT void JNICALL PKG(service_NowPlayingNotifier_onSkipToNext)(JNIEnv *env, jobject self) {
    log_core(env, "NowPlayingNotifier.onSkipToNext()");
}

JNIEXPORT void JNICALL PKG(service_NowPlayingNotifier_onSkipToPrevious)(JNIEnv *env, jobject self) {
    log_core(env, "NowPlayingNotifier.onSkipToPrevious()");
}

JNIEXPORT void JNICALL PKG(service_NowPlayingNotifier_onStop)(JNIEnv *env, jobject self) {
    log_core(env, "NowPlayingNotifier.onStop()");
}

/* ---- cast receiver service: the peer answers each message with the same payload ---- */

JNIEXPORT void JNICALL PKG(service_CastService_processMessageFromAndroidReceiverApp)(JNIEnv *env, jobject self, jstring payload) {
    log_call(env, "CastService.processMessageFromAndroidReceiverApp", payload);
    jclass cls = (*env)->GetObjectClass(env, self);
    jmethodID send = (*env)->GetStaticMethodID(env, cls, "sendMessageToAndroidReceiverApp", "(Ljava/lang/String;)V");
    (*env)->CallStaticVoidMethod(env, cls, send, payload);
}

JNIEXPORT void JNICALL PKG(service_CastService_processReadyFromAndroidReceiverApp)(JNIEnv *env, jobject self) {
    log_core(env, "CastService.processReadyFromAndroidReceiverApp()");
}

JNIEXPORT void JNICALL PKG(service_CastService_processStopFromAndroidReceiverApp)(JNIEnv *env, jobject self) {
    log_core(env, "CastService.processStopFromAndroidReceiverApp()");
}

/* ---- message bus: a message sent on a topic goes back to that topic's subscribers ---- */

JNIEXPORT void JNICALL PKG(utils_AndroidMessageBus_messageBusMessageFromJavaToCpp)(JNIEnv *env, jclass cls, jstring topic, jobject message) {
    jmethodID deliver = (*env)->GetStaticMethodID(env, cls, "messageBusMessageFromCppToJava",
                                                  "(Ljava/lang/String;Landroid/os/Message;)V");
    (*env)->CallStaticVoidMethod(env, cls, deliver, topic, message);
}

/* ---- cast web view ---- */

JNIEXPORT jboolean JNICALL PKG(cast_PlatformBridge_canDisplayTypeInternal)(JNIEnv *env, jclass cls, jstring host,
                                                                           jstring mimeType, jboolean defaultResult) {
    return defaultResult;
}

/* ":/resources/cast_android.js" is read from CORE_RESOURCES "/resources/cast_android.js". */
JNIEXPORT jstring JNICALL PKG(cast_ResourceProvider_getResourceAsString)(JNIEnv *env, jclass cls, jstring resource) {
    if (resource == NULL) return NULL;
    const char *name = (*env)->GetStringUTFChars(env, resource, NULL);
    char path[4096];
    int ok = strncmp(name, ":/", 2) == 0
             && snprintf(path, sizeof path, "%s/%s", CORE_RESOURCES, name + 2) < (int) sizeof path;
    (*env)->ReleaseStringUTFChars(env, resource, name);
    if (!ok) return NULL;
    FILE *file = fopen(path, "rb");
    if (file == NULL) return NULL;
    size_t size = 0, capacity = 4096;
    char *text = malloc(capacity);
    size_t n;
    while (text != NULL && (n = fread(text + size, 1, capacity - size - 1, file)) > 0) {
        size += n;
        if (capacity - size - 1 == 0) {
            char *bigger = realloc(text, capacity *= 2);
            if (bigger == NULL) free(text);
            text = bigger;
        }
    }
    fclose(file);
    if (text == NULL) return NULL;
    text[size] = '\0';
    jstring result = (*env)->NewStringUTF(env, text);
    free(text);
    return result;
}

/* The message channel of each cast session: the handler associated with its id, held weakly so
 * that a collected handler's finalize dissociates it, and whether the page has opened it. A
 * cleared reference counts as no channel. The peer answers each message with the same message. */
#define MAX_CHANNELS 64
static struct { char *id; jobject handler; int open; } g_channels[MAX_CHANNELS];
static pthread_mutex_t g_channels_lock = PTHREAD_MUTEX_INITIALIZER;

static int find_channel(JNIEnv *env, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    int found = -1;
    for (int i = 0; i < MAX_CHANNELS && found < 0; i++) {
        if (g_channels[i].id != NULL && strcmp(g_channels[i].id, chars) == 0) found = i;
    }
    (*env)->ReleaseStringUTFChars(env, id, chars);
    return found;
}

/* Returns a local ref to the channel's handler when its open state is `when_open`, and sets the
 * state to `then_open`; NULL when there is no such channel. */
static jobject switch_channel(JNIEnv *env, jstring id, int when_open, int then_open) {
    jobject handler = NULL;
    if (id == NULL) return NULL;
    pthread_mutex_lock(&g_channels_lock);
    int i = find_channel(env, id);
    if (i >= 0 && g_channels[i].open == when_open) {
        g_channels[i].open = then_open;
        handler = (*env)->NewLocalRef(env, g_channels[i].handler);
    }
    pthread_mutex_unlock(&g_channels_lock);
    return handler;
}

static void call_handler(JNIEnv *env, jobject handler, const char *method, const char *signature, jstring argument) {
    jclass cls = (*env)->GetObjectClass(env, handler);
    jmethodID mid = (*env)->GetMethodID(env, cls, method, signature);
    if (argument != NULL) (*env)->CallVoidMethod(env, handler, mid, argument);
    else (*env)->CallVoidMethod(env, handler, mid);
}

JNIEXPORT void JNICALL PKG(cast_WebMessageHandler_associate)(JNIEnv *env, jobject self, jstring id) {
    if (id == NULL) return;
    pthread_mutex_lock(&g_channels_lock);
    int i = find_channel(env, id);
    for (int j = 0; i < 0 && j < MAX_CHANNELS; j++) {
        if (g_channels[j].id == NULL || (*env)->IsSameObject(env, g_channels[j].handler, NULL)) i = j;
    }
    if (i >= 0) {
        const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
        if (g_channels[i].handler != NULL) (*env)->DeleteWeakGlobalRef(env, g_channels[i].handler);
        free(g_channels[i].id);
        g_channels[i].id = strdup(chars);
        g_channels[i].handler = (*env)->NewWeakGlobalRef(env, self);
        g_channels[i].open = 0;
        (*env)->ReleaseStringUTFChars(env, id, chars);
    }
    pthread_mutex_unlock(&g_channels_lock);
}

JNIEXPORT void JNICALL PKG(cast_WebMessageHandler_dissociate)(JNIEnv *env, jobject self, jstring id) {
    if (id == NULL) return;
    pthread_mutex_lock(&g_channels_lock);
    int i = find_channel(env, id);
    if (i >= 0 && (*env)->IsSameObject(env, g_channels[i].handler, self)) {
        (*env)->DeleteWeakGlobalRef(env, g_channels[i].handler);
        free(g_channels[i].id);
        g_channels[i].id = NULL;
        g_channels[i].handler = NULL;
        g_channels[i].open = 0;
    }
    pthread_mutex_unlock(&g_channels_lock);
}

JNIEXPORT jboolean JNICALL PKG(cast_WebMessageHandler_requestOpen)(JNIEnv *env, jobject self, jstring id) {
    jobject handler = switch_channel(env, id, 0, 1);
    if (handler == NULL) handler = switch_channel(env, id, 1, 1);
    if (handler == NULL) return JNI_FALSE;
    call_handler(env, handler, "onChannelOpened", "()V", NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PKG(cast_WebMessageHandler_messageToReceiver)(JNIEnv *env, jobject self, jstring id, jstring message) {
    jobject handler = switch_channel(env, id, 1, 1);
    if (handler == NULL) return JNI_FALSE;
    call_handler(env, handler, "onMessageReceived", "(Ljava/lang/String;)V", message);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL PKG(cast_WebMessageHandler_requestClose)(JNIEnv *env, jobject self, jstring id) {
    jobject handler = switch_channel(env, id, 1, 0);
    if (handler == NULL) return JNI_FALSE;
    call_handler(env, handler, "onChannelClosed", "()V", NULL);
    return JNI_TRUE;
}

/* ---- the cast web view's page events ---- */

#define VIEW(name) Java_org_qtproject_qt5_android_view_ADAndroidWebViewController_##name

JNIEXPORT void JNICALL VIEW(c_1onPageStarted)(JNIEnv *env, jobject self, jlong id, jstring url, jobject favicon) {
    log_id_call(env, "ADAndroidWebViewController.c_onPageStarted", id, 2, url, favicon);
}

JNIEXPORT void JNICALL VIEW(c_1onPageFinished)(JNIEnv *env, jobject self, jlong id, jstring url) {
    log_id_call(env, "ADAndroidWebViewController.c_onPageFinished", id, 1, url);
}

JNIEXPORT void JNICALL VIEW(c_1onProgressChanged)(JNIEnv *env, jobject self, jlong id, jint progress) {
    line_t line = {0};
    add(&line, "ADAndroidWebViewController.c_onProgressChanged(%lld, %d)", (long long) id, (int) progress);
    log_core(env, line.text);
}

JNIEXPORT void JNICALL VIEW(c_1onReceivedIcon)(JNIEnv *env, jobject self, jlong id, jobject icon) {
    log_id_call(env, "ADAndroidWebViewController.c_onReceivedIcon", id, 1, icon);
}

JNIEXPORT void JNICALL VIEW(c_1onReceivedTitle)(JNIEnv *env, jobject self, jlong id, jstring title) {
    log_id_call(env, "ADAndroidWebViewController.c_onReceivedTitle", id, 1, title);
}

JNIEXPORT void JNICALL VIEW(c_1onReceivedError)(JNIEnv *env, jobject self, jlong id, jint code, jstring description, jstring url) {
    line_t line = {0};
    add(&line, "ADAndroidWebViewController.c_onReceivedError(%lld, %d, ", (long long) id, (int) code);
    add_object(env, &line, description);
    add(&line, ", ");
    add_object(env, &line, url);
    add(&line, ")");
    log_core(env, line.text);
}

JNIEXPORT void JNICALL VIEW(c_1onConsoleMessage)(JNIEnv *env, jobject self, jlong id, jint level, jstring source, jint lineNumber, jstring message) {
    line_t line = {0};
    add(&line, "ADAndroidWebViewController.c_onConsoleMessage(%lld, %d, ", (long long) id, (int) level);
    add_object(env, &line, source);
    add(&line, ", %d, ", (int) lineNumber);
    add_object(env, &line, message);
    add(&line, ")");
    log_core(env, line.text);
}

JNIEXPORT void JNICALL VIEW(c_1onRunJavaScriptResult)(JNIEnv *env, jobject self, jlong id, jlong callbackId, jstring result) {
    line_t line = {0};
    add(&line, "ADAndroidWebViewController.c_onRunJavaScriptResult(%lld, %lld, ", (long long) id, (long long) callbackId);
    add_object(env, &line, result);
    add(&line, ")");
    log_core(env, line.text);
}

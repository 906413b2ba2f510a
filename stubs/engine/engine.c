/* Stand-in for the display receiver's native engine (libsolstice.so): logs every native call, serves media bytes, greets the watchdog. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <stdarg.h>
#include <pthread.h>
#include <fcntl.h>
#include <unistd.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <netinet/in.h>
#include <arpa/inet.h>

#define ENGINE_PORT 8080
#define TAG "SolsticeEngine"
#define PKG(cls, name) Java_com_belrenor_solstice_server_##cls##_##name

static JavaVM *g_vm;
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static jclass g_log;      /* android.util.Log of the class loader that loaded this library */
static jmethodID g_log_i;
static jstring g_tag;

/* Looks up android.util.Log on a thread that came from Java (JNI_OnLoad's at the latest), so FindClass
 * resolves through the library's class loader (Robolectric's sandbox); the port's listener thread,
 * attached from native code, then logs through the same class. */
static void find_log(JNIEnv *env)
{
	pthread_mutex_lock(&g_mu);
	if (g_log == NULL) {
		jclass c = (*env)->FindClass(env, "android/util/Log");
		if (c != NULL) {
			g_log_i = (*env)->GetStaticMethodID(env, c, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
			g_tag = (*env)->NewGlobalRef(env, (*env)->NewStringUTF(env, TAG));
			g_log = (*env)->NewGlobalRef(env, c);
		}
	}
	pthread_mutex_unlock(&g_mu);
}

/* Logs one line under TAG through android.util.Log.i. */
static void elog(JNIEnv *env, const char *fmt, ...)
{
	find_log(env);
	char line[4096];
	va_list ap;
	va_start(ap, fmt);
	vsnprintf(line, sizeof line, fmt, ap);
	va_end(ap);
	if (g_log == NULL || g_log_i == NULL) {
		(*env)->ExceptionClear(env);
		fprintf(stderr, "%s: %s\n", TAG, line);
		return;
	}
	jstring msg = (*env)->NewStringUTF(env, line);
	(*env)->CallStaticIntMethod(env, g_log, g_log_i, g_tag, msg);
	(*env)->DeleteLocalRef(env, msg);
}

/* Copies a Java string into buf ("null" for null). */
static const char *cstr(JNIEnv *env, jstring s, char *buf, size_t n)
{
	if (s == NULL) {
		snprintf(buf, n, "null");
		return buf;
	}
	const char *u = (*env)->GetStringUTFChars(env, s, NULL);
	snprintf(buf, n, "%s", u ? u : "");
	if (u)
		(*env)->ReleaseStringUTFChars(env, s, u);
	return buf;
}

static int call_int(JNIEnv *env, jobject o, const char *name)
{
	jclass c = (*env)->GetObjectClass(env, o);
	int v = (*env)->CallIntMethod(env, o, (*env)->GetMethodID(env, c, name, "()I"));
	(*env)->DeleteLocalRef(env, c);
	return v;
}

#define B(v) ((v) ? "true" : "false")

/* ---- AirPlayGalsario ---- */

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onPhotoDataNative)(JNIEnv *env, jobject self, jstring id, jobject photo)
{
	char a[1024];
	if (photo == NULL)
		elog(env, "onPhotoDataNative id=%s photo=null", cstr(env, id, a, sizeof a));
	else
		elog(env, "onPhotoDataNative id=%s photo=%dx%d", cstr(env, id, a, sizeof a),
		     call_int(env, photo, "getWidth"), call_int(env, photo, "getHeight"));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onDeviceConnectNative)(JNIEnv *env, jobject self, jstring id, jstring name)
{
	char a[1024], b[1024];
	elog(env, "onDeviceConnectNative id=%s name=%s", cstr(env, id, a, sizeof a), cstr(env, name, b, sizeof b));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onDeviceDisconnectNative)(JNIEnv *env, jobject self, jstring id)
{
	char a[1024];
	elog(env, "onDeviceDisconnectNative id=%s", cstr(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onErrorNative)(JNIEnv *env, jobject self, jstring id, jint error)
{
	char a[1024];
	elog(env, "onErrorNative id=%s error=%d", cstr(env, id, a, sizeof a), (int)error);
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onVideoChangeNative)(JNIEnv *env, jobject self, jstring id, jboolean changed)
{
	char a[1024];
	elog(env, "onVideoChangeNative id=%s changed=%s", cstr(env, id, a, sizeof a), B(changed));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onPhotoChangeNative)(JNIEnv *env, jobject self, jstring id, jboolean changed)
{
	char a[1024];
	elog(env, "onPhotoChangeNative id=%s changed=%s", cstr(env, id, a, sizeof a), B(changed));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onMirrorChangeNative)(JNIEnv *env, jobject self, jstring id, jboolean changed)
{
	char a[1024];
	elog(env, "onMirrorChangeNative id=%s changed=%s", cstr(env, id, a, sizeof a), B(changed));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onFrameAvailableNative)(JNIEnv *env, jobject self, jstring id)
{
	char a[1024];
	elog(env, "onFrameAvailableNative id=%s", cstr(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onVideoSizeChangedNative)(JNIEnv *env, jobject self, jstring id, jint width, jint height)
{
	char a[1024];
	elog(env, "onVideoSizeChangedNative id=%s width=%d height=%d", cstr(env, id, a, sizeof a), (int)width, (int)height);
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onNeedNewSurfaceNative)(JNIEnv *env, jobject self, jstring id)
{
	char a[1024];
	elog(env, "onNeedNewSurfaceNative id=%s", cstr(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL PKG(AirPlayGalsario, onServiceDisconnectedNative)(JNIEnv *env, jobject self)
{
	elog(env, "onServiceDisconnectedNative");
}

/* ---- MediaPlayerWrapper (and ExoPlayerWrapper, which inherits these) ---- */

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, onPreparedNative)(JNIEnv *env, jobject self, jstring id, jint duration)
{
	char a[1024];
	elog(env, "onPreparedNative id=%s duration=%d", cstr(env, id, a, sizeof a), (int)duration);
}

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, onVideoSizeChangedNative)(JNIEnv *env, jobject self, jstring id, jint width, jint height)
{
	char a[1024];
	elog(env, "onVideoSizeChangedNative id=%s width=%d height=%d", cstr(env, id, a, sizeof a), (int)width, (int)height);
}

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, onErrorNative)(JNIEnv *env, jobject self, jstring id, jint what, jint extra)
{
	char a[1024];
	elog(env, "onErrorNative id=%s what=%d extra=%d", cstr(env, id, a, sizeof a), (int)what, (int)extra);
}

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, onCompletionNative)(JNIEnv *env, jobject self, jstring id)
{
	char a[1024];
	elog(env, "onCompletionNative id=%s", cstr(env, id, a, sizeof a));
}

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, onFrameAvailableNative)(JNIEnv *env, jobject self, jstring id, jint position)
{
	char a[1024];
	elog(env, "onFrameAvailableNative id=%s position=%d", cstr(env, id, a, sizeof a), (int)position);
}

/* The media id is the path of a local file; -1 when there is none (SolsticeDataSource.open then
 * throws its "Unsatisfied range" IOException, as it does for an empty file). */
JNIEXPORT jlong JNICALL PKG(MediaPlayerWrapper, getVideoFileLength)(JNIEnv *env, jobject self, jstring id)
{
	char a[1024];
	struct stat st;
	long long len = stat(cstr(env, id, a, sizeof a), &st) == 0 ? (long long)st.st_size : -1;
	elog(env, "getVideoFileLength id=%s length=%lld", a, len);
	return len;
}

/* getVideoData: requests are queued per wrapper object and served in order by one worker thread
 * per object, which calls provideData(byte[], long offset). The caller must not be the one to
 * call provideData: the pipe behind it holds less than one chunk. */
struct request {
	struct request *next;
	char path[1024];
	long long offset;
	int len;
};

struct feeder {
	struct feeder *next;
	jobject obj;
	jmethodID provide;
	struct request *head, *tail;
};

static struct feeder *g_feeders;

static void serve(JNIEnv *env, struct feeder *f, struct request *r)
{
	int fd = open(r->path, O_RDONLY);
	if (fd < 0) {
		fprintf(stderr, "%s: getVideoData: cannot open %s\n", TAG, r->path);
		return;
	}
	char *buf = malloc(r->len > 0 ? r->len : 1);
	int n = 0;
	while (buf != NULL && n < r->len) {
		ssize_t k = pread(fd, buf + n, r->len - n, r->offset + n);
		if (k <= 0)
			break;
		n += k;
	}
	close(fd);
	if (n > 0) { /* a short read hands over what there is */
		jbyteArray arr = (*env)->NewByteArray(env, n);
		if (arr != NULL) {
			(*env)->SetByteArrayRegion(env, arr, 0, n, (const jbyte *)buf);
			(*env)->CallVoidMethod(env, f->obj, f->provide, arr, (jlong)r->offset);
			(*env)->DeleteLocalRef(env, arr);
		}
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionDescribe(env);
			(*env)->ExceptionClear(env);
		}
	}
	free(buf);
}

static void *feed(void *arg)
{
	struct feeder *f = arg;
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "SolsticeEngine-data", NULL };
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK) {
		fprintf(stderr, "%s: cannot attach the data thread\n", TAG);
		return NULL;
	}
	for (;;) {
		pthread_mutex_lock(&g_mu);
		struct request *r = f->head;
		if (r == NULL) { /* done: drop this object's queue */
			struct feeder **p = &g_feeders;
			while (*p != f)
				p = &(*p)->next;
			*p = f->next;
			pthread_mutex_unlock(&g_mu);
			break;
		}
		f->head = r->next;
		if (f->head == NULL)
			f->tail = NULL;
		pthread_mutex_unlock(&g_mu);
		serve(env, f, r);
		free(r);
	}
	(*env)->DeleteGlobalRef(env, f->obj);
	free(f);
	(*g_vm)->DetachCurrentThread(g_vm);
	return NULL;
}

JNIEXPORT void JNICALL PKG(MediaPlayerWrapper, getVideoData)(JNIEnv *env, jobject self, jstring id, jlong offset, jint len)
{
	struct request *r = calloc(1, sizeof *r);
	cstr(env, id, r->path, sizeof r->path);
	r->offset = offset;
	r->len = len;
	elog(env, "getVideoData id=%s offset=%lld len=%d", r->path, r->offset, r->len);

	pthread_mutex_lock(&g_mu);
	struct feeder *f = g_feeders;
	while (f != NULL && !(*env)->IsSameObject(env, f->obj, self))
		f = f->next;
	if (f != NULL) {
		if (f->tail)
			f->tail->next = r;
		else
			f->head = r;
		f->tail = r;
		pthread_mutex_unlock(&g_mu);
		return;
	}
	f = calloc(1, sizeof *f);
	jclass c = (*env)->GetObjectClass(env, self);
	f->provide = (*env)->GetMethodID(env, c, "provideData", "([BJ)V");
	(*env)->DeleteLocalRef(env, c);
	f->obj = (*env)->NewGlobalRef(env, self);
	f->head = f->tail = r;
	f->next = g_feeders;
	g_feeders = f;
	pthread_t t;
	if (pthread_create(&t, NULL, feed, f) == 0) {
		pthread_detach(t);
	} else {
		fprintf(stderr, "%s: cannot start the data thread\n", TAG);
		g_feeders = f->next;
		(*env)->DeleteGlobalRef(env, f->obj);
		free(r);
		free(f);
	}
	pthread_mutex_unlock(&g_mu);
}

/* ---- MediaCodecWrapper (static) ---- */

JNIEXPORT void JNICALL PKG(MediaCodecWrapper, onDecodeCompletedNative)(JNIEnv *env, jclass cls, jstring id, jobject info)
{
	char a[1024];
	/* info is the decoder's output buffer in byte-buffer mode, null in SurfaceTexture mode */
	if (info == NULL)
		elog(env, "onDecodeCompletedNative id=%s info=null", cstr(env, id, a, sizeof a));
	else
		elog(env, "onDecodeCompletedNative id=%s capacity=%d", cstr(env, id, a, sizeof a), call_int(env, info, "capacity"));
}

JNIEXPORT void JNICALL PKG(MediaCodecWrapper, onErrorNative)(JNIEnv *env, jclass cls, jstring id, jint errorId)
{
	char a[1024];
	elog(env, "onErrorNative id=%s errorId=%d", cstr(env, id, a, sizeof a), (int)errorId);
}

JNIEXPORT void JNICALL PKG(MediaCodecWrapper, onFrameSizeChangedNative)(JNIEnv *env, jclass cls, jstring id,
		jint width, jint height, jint actualWidth, jint actualHeight)
{
	char a[1024];
	elog(env, "onFrameSizeChangedNative id=%s width=%d height=%d actualWidth=%d actualHeight=%d",
	     cstr(env, id, a, sizeof a), (int)width, (int)height, (int)actualWidth, (int)actualHeight);
}

JNIEXPORT void JNICALL PKG(MediaCodecWrapper, onFrameAvailableNative)(JNIEnv *env, jclass cls, jstring id)
{
	char a[1024];
	elog(env, "onFrameAvailableNative id=%s", cstr(env, id, a, sizeof a));
}

/* ---- WifiQuery ---- */

JNIEXPORT void JNICALL PKG(WifiQuery, onWifiStateChange)(JNIEnv *env, jobject self, jint state, jint prevState)
{
	elog(env, "onWifiStateChange state=%d prevState=%d", (int)state, (int)prevState);
}

JNIEXPORT void JNICALL PKG(WifiQuery, onWifiApStateChange)(JNIEnv *env, jobject self, jint state, jint prevState)
{
	elog(env, "onWifiApStateChange state=%d prevState=%d", (int)state, (int)prevState);
}

JNIEXPORT void JNICALL PKG(WifiQuery, onConnectivityUpdate)(JNIEnv *env, jobject self, jstring type, jstring id, jstring state)
{
	char a[1024], b[1024], c[1024];
	elog(env, "onConnectivityUpdate type=%s id=%s state=%s", cstr(env, type, a, sizeof a),
	     cstr(env, id, b, sizeof b), cstr(env, state, c, sizeof c));
}

/* ---- the engine's port: greets each connection with a small page, so the watchdog sees it alive, and logs "greeted IP:PORT" ---- */

static void *listen_port(void *arg)
{
	static const char reply[] =
		"HTTP/1.0 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\n\r\n"
		"<html><body>engine stand-in</body></html>\n";
	int s = socket(AF_INET, SOCK_STREAM, 0);
	int on = 1;
	struct sockaddr_in sa;
	memset(&sa, 0, sizeof sa);
	sa.sin_family = AF_INET;
	sa.sin_addr.s_addr = htonl(INADDR_ANY);
	sa.sin_port = htons(ENGINE_PORT);
	setsockopt(s, SOL_SOCKET, SO_REUSEADDR, &on, sizeof on);
	if (s < 0 || bind(s, (struct sockaddr *)&sa, sizeof sa) != 0 || listen(s, 16) != 0) {
		perror(TAG ": bind port 8080");
		if (s >= 0)
			close(s);
		return NULL;
	}
	JNIEnv *env;
	JavaVMAttachArgs args = { JNI_VERSION_1_6, "SolsticeEngine-port", NULL };
	if ((*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, &args) != JNI_OK)
		env = NULL;
	for (;;) {
		struct sockaddr_in peer;
		socklen_t plen = sizeof peer;
		int c = accept(s, (struct sockaddr *)&peer, &plen);
		if (c < 0)
			continue;
		struct timeval tv = { 1, 0 };
		char drain[1024];
		setsockopt(c, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
		if (write(c, reply, sizeof reply - 1) < 0)
			perror(TAG ": write");
		/* end our side, then read what the peer sent so that close does not reset the connection */
		shutdown(c, SHUT_WR);
		while (read(c, drain, sizeof drain) > 0)
			;
		close(c);
		if (env != NULL) {
			char ip[INET_ADDRSTRLEN];
			elog(env, "greeted %s:%d", inet_ntop(AF_INET, &peer.sin_addr, ip, sizeof ip) ? ip : "?", ntohs(peer.sin_port));
			(*env)->ExceptionClear(env);
		}
	}
	return NULL;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	JNIEnv *env;
	g_vm = vm;
	if ((*vm)->GetEnv(vm, (void **)&env, JNI_VERSION_1_6) == JNI_OK)
		find_log(env);
	pthread_t t;
	if (pthread_create(&t, NULL, listen_port, NULL) == 0)
		pthread_detach(t);
	return JNI_VERSION_1_6;
}

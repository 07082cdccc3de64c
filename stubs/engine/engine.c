/*
 * Stand-in for the native pinball engine (libpinballhdcollection_jni): a plain engine with
 * nothing to play. It prints one line per call that carries input or output ("engine: <call>
 * <arguments>") through Java's System.out; the 100 ms polls and per-frame calls stay quiet, but
 * for the first frame. Game state 0; not exiting until jniDestroy (jniInit clears that again);
 * a frame returns 1 (go on). Having nothing to load, it reports its UI ready when its surface is
 * created.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

static int exiting = 0;
static int first_frame = 1;

static void say(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID out_id = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, out_id);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    jstring text = (*env)->NewStringUTF(env, line);
    (*env)->CallVoidMethod(env, out, println, text);
    (*env)->DeleteLocalRef(env, text);
}

static void say_string(JNIEnv *env, const char *call, jstring value)
{
    const char *chars = value ? (*env)->GetStringUTFChars(env, value, NULL) : NULL;
    size_t size = strlen(call) + (chars ? strlen(chars) : 4) + 16;
    char line[size];
    snprintf(line, size, "engine: %s %s", call, chars ? chars : "null");
    if (chars) (*env)->ReleaseStringUTFChars(env, value, chars);
    say(env, line);
}

#define APP(name) Java_com_welvenex_allpinball_AllPinballApplication_##name
#define PLAIN(name) JNIEXPORT void JNICALL APP(name)(JNIEnv *env, jobject self) { say(env, "engine: " #name); }

JNIEXPORT jstring JNICALL APP(jniInit)(JNIEnv *env, jobject self, jobjectArray info)
{
    char line[4096] = "engine: jniInit";
    jsize count = info ? (*env)->GetArrayLength(env, info) : 0;
    for (jsize i = 0; i < count; i++) {
        jstring item = (jstring)(*env)->GetObjectArrayElement(env, info, i);
        const char *chars = item ? (*env)->GetStringUTFChars(env, item, NULL) : NULL;
        size_t used = strlen(line);
        snprintf(line + used, sizeof(line) - used, "%s%s", i ? " | " : " ", chars ? chars : "null");
        if (chars) (*env)->ReleaseStringUTFChars(env, item, chars);
    }
    exiting = 0;
    say(env, line);
    return NULL;
}

JNIEXPORT jint JNICALL APP(jniGameState)(JNIEnv *env, jobject self) { return 0; }
JNIEXPORT jboolean JNICALL APP(jniIsExiting)(JNIEnv *env, jobject self) { return exiting ? JNI_TRUE : JNI_FALSE; }
PLAIN(jniResume)
PLAIN(jniPause)
PLAIN(jniHardButtonBack)
PLAIN(jniHardButtonHome)
PLAIN(jniHardButtonMenu)

JNIEXPORT void JNICALL APP(jniDestroy)(JNIEnv *env, jobject self)
{
    exiting = 1;
    say(env, "engine: jniDestroy");
}

JNIEXPORT void JNICALL APP(jniKeyInput)(JNIEnv *env, jobject self, jint key, jint code, jboolean pressed)
{
    char line[96];
    snprintf(line, sizeof line, "engine: jniKeyInput %d %d %s", key, code, pressed ? "true" : "false");
    say(env, line);
}

JNIEXPORT void JNICALL APP(jniSendCrashReport)(JNIEnv *env, jobject self, jstring report)
{
    say_string(env, "jniSendCrashReport", report);
}

#define RENDERER(name) Java_com_welvenex_allpinball_AllPinballGLRenderer_##name

JNIEXPORT void JNICALL RENDERER(jniOnSurfaceCreated)(JNIEnv *env, jobject self, jboolean es20, jboolean genuine,
                                                     jint width, jint height, jfloat density)
{
    char line[128];
    snprintf(line, sizeof line, "engine: jniOnSurfaceCreated %s %s %d %d %.1f", es20 ? "true" : "false",
             genuine ? "true" : "false", width, height, density);
    say(env, line);
    first_frame = 1;
    jclass app = (*env)->FindClass(env, "com/welvenex/allpinball/AllPinballApplication");
    jmethodID ready = (*env)->GetStaticMethodID(env, app, "uiReadynessProgress", "(F)V");
    (*env)->CallStaticVoidMethod(env, app, ready, 1.0f);
}

JNIEXPORT void JNICALL RENDERER(jniOnSurfaceChanged)(JNIEnv *env, jobject self, jint width, jint height, jfloat density)
{
    char line[96];
    snprintf(line, sizeof line, "engine: jniOnSurfaceChanged %d %d %.1f", width, height, density);
    say(env, line);
}

JNIEXPORT jint JNICALL RENDERER(jniOnDrawFrame)(JNIEnv *env, jobject self, jfloat step)
{
    if (first_frame) {
        first_frame = 0;
        say(env, "engine: jniOnDrawFrame first");
    }
    return 1;
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballGameServer_jniGameServerRespond(JNIEnv *env, jobject self, jstring respond)
{
    say_string(env, "jniGameServerRespond", respond);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballTouchListener_jniPushTouchEvt(JNIEnv *env, jobject self,
                                                                                           jfloat x, jfloat y, jint type, jint pointer)
{
    char line[96];
    snprintf(line, sizeof line, "engine: jniPushTouchEvt %.1f %.1f %d %d", x, y, type, pointer);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballTouchListener_jniFlushTouchList(JNIEnv *env, jobject self) { }

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballAccelerometerSensorEventListener_jniPushAccelEvent(
    JNIEnv *env, jobject self, jlong timestamp, jint type, jfloat x, jfloat y, jfloat z)
{
    char line[128];
    snprintf(line, sizeof line, "engine: jniPushAccelEvent %lld %d %.2f %.2f %.2f", (long long)timestamp, type, x, y, z);
    say(env, line);
}

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballAccelerometerSensorEventListener_jniFlushAccelEvents(JNIEnv *env, jobject self) { }

JNIEXPORT void JNICALL Java_com_welvenex_allpinball_AllPinballOrientationListener_jniOrientationChanged(JNIEnv *env, jobject self, jint orientation)
{
    char line[64];
    snprintf(line, sizeof line, "engine: jniOrientationChanged %d", orientation);
    say(env, line);
}

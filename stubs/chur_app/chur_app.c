/*
 * Stand-in for the native engine library chur_app, which is not part of this project and is not
 * rebuilt here. It implements only the native methods that Periscope, DemoRenderer and
 * DemoGLSurfaceView call, and calls back into the activity the way the engine does: it walks the
 * argument string and resolves its names and sizes, keeps the colour scheme, the pointers, the
 * zoom level and the GL context, and reports what it does through android.util.Log with the tag
 * "chur_app". It draws nothing.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAX_POINTERS 10
#define COLOR_SCHEMES 8
#define TAP_SLOP 10.0f

struct pointer {
    int id; /* 0 where the slot is free */
    float startX, startY, x, y;
    int down;
};

struct instance {
    jobject activity; /* global reference */
    char *chur;
    int failed;
    int levels; /* one for each -b option */
    int depth;
    char *path; /* the last -u value */
    int colorScheme;
    int hasContext;
    struct pointer pointers[MAX_POINTERS];
    int nextPointerID;
    int gesturePointers; /* pointers put down since the last time none was down */
    int moved;
    float pinchStart;
};

static void logText(JNIEnv *env, const char *format, ...) {
    char text[2048];
    va_list args;
    va_start(args, format);
    vsnprintf(text, sizeof text, format, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env))
        return;
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID i = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    jstring tag = (*env)->NewStringUTF(env, "chur_app");
    jstring message = (*env)->NewStringUTF(env, text);
    (*env)->CallStaticIntMethod(env, log, i, tag, message);
    (*env)->DeleteLocalRef(env, message);
    (*env)->DeleteLocalRef(env, tag);
    (*env)->DeleteLocalRef(env, log);
}

static jmethodID activityMethod(JNIEnv *env, struct instance *in, const char *name, const char *signature) {
    jclass activityClass = (*env)->GetObjectClass(env, in->activity);
    jmethodID method = (*env)->GetMethodID(env, activityClass, name, signature);
    (*env)->DeleteLocalRef(env, activityClass);
    return method;
}

static void setKeepScreenOn(JNIEnv *env, struct instance *in, jboolean keep) {
    (*env)->CallVoidMethod(env, in->activity, activityMethod(env, in, "setKeepScreenOn", "(Z)V"), keep);
}

/* Returns the Java string as a new C string; NULL for null or a pending exception. */
static char *copyString(JNIEnv *env, jstring string) {
    if (string == NULL || (*env)->ExceptionCheck(env))
        return NULL;
    const char *chars = (*env)->GetStringUTFChars(env, string, NULL);
    char *copy = strdup(chars);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return copy;
}

static char *resolveString(JNIEnv *env, struct instance *in, const char *key) {
    jstring jkey = (*env)->NewStringUTF(env, key);
    jstring result = (jstring)(*env)->CallObjectMethod(env, in->activity,
        activityMethod(env, in, "resolveExternalCommandLineArgumentString", "(Ljava/lang/String;)Ljava/lang/String;"),
        jkey);
    (*env)->DeleteLocalRef(env, jkey);
    char *copy = copyString(env, result);
    if (result != NULL)
        (*env)->DeleteLocalRef(env, result);
    return copy;
}

static int hasValue(const char *option) {
    static const char *const options[] = { "-f", "-ne", "-ie", "-me", "-u", "-l", "-t", NULL };
    for (int i = 0; options[i] != NULL; ++i)
        if (strcmp(option, options[i]) == 0)
            return 1;
    return 0;
}

static int isFlag(const char *option) {
    return strcmp(option, "-s") == 0 || strcmp(option, "-b") == 0 || strcmp(option, "-z") == 0;
}

/* Splits the string into words, a quoted word keeping its spaces. Returns the count, or -1. */
static int splitWords(char *text, char **words, int maxWords) {
    int count = 0;
    char *p = text;
    for (;;) {
        while (*p == ' ')
            ++p;
        if (*p == '\0')
            return count;
        if (count == maxWords)
            return -1;
        if (*p == '"') {
            char *end = strchr(p + 1, '"');
            if (end == NULL)
                return -1;
            *end = '\0';
            words[count++] = p + 1;
            p = end + 1;
        } else {
            words[count++] = p;
            while (*p != ' ' && *p != '\0')
                ++p;
            if (*p == ' ')
                *p++ = '\0';
        }
    }
}

static void walk(JNIEnv *env, struct instance *in) {
    logText(env, "reading \"%s\"", in->chur);
    in->failed = 0;
    in->levels = 0;
    free(in->path);
    in->path = NULL;

    char *text = strdup(in->chur);
    int maxWords = (int)strlen(text) / 2 + 1;
    char **words = malloc(sizeof(char *) * maxWords);
    int count = splitWords(text, words, maxWords);
    if (count < 0) {
        logText(env, "failed: unclosed quote");
        in->failed = 1;
        count = 0;
    }
    for (int i = 0; i < count && !in->failed; ++i) {
        if (hasValue(words[i])) {
            if (++i == count) {
                logText(env, "failed: option %s has no value", words[i - 1]);
                in->failed = 1;
            }
        } else if (!isFlag(words[i])) {
            logText(env, "failed: unknown option \"%s\"", words[i]);
            in->failed = 1;
        }
    }

    setKeepScreenOn(env, in, JNI_TRUE);
    for (int i = 0; i < count && !in->failed; ++i) {
        if (strcmp(words[i], "-t") == 0) {
            free(resolveString(env, in, "screenshot_wait"));
            break;
        }
    }
    for (int i = 0; i < count && !in->failed && !(*env)->ExceptionCheck(env); ++i) {
        const char *option = words[i];
        if (isFlag(option)) {
            if (strcmp(option, "-b") == 0)
                ++in->levels;
            continue;
        }
        const char *value = words[++i];
        if (strcmp(option, "-ne") == 0 || strcmp(option, "-me") == 0) {
            char *result = resolveString(env, in, value);
            logText(env, "%s \"%s\" is \"%s\"", option, value, result ? result : "");
            free(result);
        } else if (strcmp(option, "-ie") == 0) {
            jstring jkey = (*env)->NewStringUTF(env, value);
            jlong result = (*env)->CallLongMethod(env, in->activity,
                activityMethod(env, in, "resolveExternalCommandLineArgumentLongLong", "(Ljava/lang/String;)J"),
                jkey);
            (*env)->DeleteLocalRef(env, jkey);
            logText(env, "-ie \"%s\" is %lld", value, (long long)result);
        } else {
            if (strcmp(option, "-u") == 0) {
                free(in->path);
                in->path = strdup(value);
            }
            logText(env, "%s \"%s\"", option, value);
        }
    }
    free(words);
    free(text);
    if (in->depth > in->levels)
        in->depth = in->levels;
    setKeepScreenOn(env, in, JNI_FALSE);
    logText(env, in->failed ? "instance failed" : "read %d levels", in->levels);
}

static struct instance *instanceOf(jlong handle) {
    return (struct instance *)(intptr_t)handle;
}

JNIEXPORT jlong JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeInit(
        JNIEnv *env, jclass cls, jobject activity, jobject assets, jstring chur,
        jobject audioManager, jfloat density) {
    struct instance *in = calloc(1, sizeof *in);
    in->activity = (*env)->NewGlobalRef(env, activity);
    in->chur = copyString(env, chur);
    if (in->chur == NULL)
        in->chur = strdup("");
    logText(env, "init, density %.2f", density);
    walk(env, in);
    return (jlong)(intptr_t)in;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeRefresh(
        JNIEnv *env, jclass cls, jlong handle) {
    logText(env, "refresh");
    walk(env, instanceOf(handle));
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeReinit(
        JNIEnv *env, jclass cls, jlong handle, jstring chur) {
    struct instance *in = instanceOf(handle);
    logText(env, "reinit");
    free(in->chur);
    in->chur = copyString(env, chur);
    if (in->chur == NULL)
        in->chur = strdup("");
    in->depth = 0;
    walk(env, in);
}

JNIEXPORT jint JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeSetColorScheme(
        JNIEnv *env, jclass cls, jlong handle, jint desired) {
    struct instance *in = instanceOf(handle);
    in->colorScheme = desired >= 0 && desired < COLOR_SCHEMES ? desired : 0;
    logText(env, "colour scheme %d", in->colorScheme);
    return in->colorScheme;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeGameReactivated(
        JNIEnv *env, jclass cls, jlong handle) {
    logText(env, "reactivated");
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeGameDeactivated(
        JNIEnv *env, jclass cls, jlong handle) {
    logText(env, "deactivated");
}

JNIEXPORT jboolean JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeOnBackPressed(
        JNIEnv *env, jclass cls, jlong handle) {
    struct instance *in = instanceOf(handle);
    if (in->depth == 0) {
        logText(env, "back at the top");
        return JNI_FALSE;
    }
    --in->depth;
    logText(env, "zoomed out to level %d", in->depth);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_Periscope_nativeDone(
        JNIEnv *env, jclass cls, jlong handle) {
    struct instance *in = instanceOf(handle);
    logText(env, "done");
    (*env)->DeleteGlobalRef(env, in->activity);
    free(in->chur);
    free(in->path);
    free(in);
}

/* DemoRenderer */

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoRenderer_nativeContextCreated(
        JNIEnv *env, jclass cls, jlong handle) {
    struct instance *in = instanceOf(handle);
    logText(env, in->hasContext ? "context created twice" : "context created");
    in->hasContext = 1;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoRenderer_nativeContextLost(
        JNIEnv *env, jclass cls, jlong handle) {
    struct instance *in = instanceOf(handle);
    logText(env, in->hasContext ? "context lost" : "context lost without one");
    in->hasContext = 0;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoRenderer_nativeResize(
        JNIEnv *env, jclass cls, jlong handle, jint width, jint height) {
    logText(env, "resize %dx%d", width, height);
}

JNIEXPORT jboolean JNICALL Java_nz_co_mivatra_android_Periscope_DemoRenderer_nativeRender(
        JNIEnv *env, jclass cls, jlong handle, jfloat timeDelta) {
    struct instance *in = instanceOf(handle);
    logText(env, "render %.3f", timeDelta);
    return in->failed ? JNI_FALSE : JNI_TRUE;
}

/* DemoGLSurfaceView */

static struct pointer *findPointer(struct instance *in, int id) {
    for (int i = 0; i < MAX_POINTERS; ++i)
        if (id != 0 && in->pointers[i].id == id)
            return &in->pointers[i];
    return NULL;
}

static float distance(const struct pointer *a, const struct pointer *b) {
    return hypotf(a->x - b->x, a->y - b->y);
}

/* The two pointers of a pinch, or 0 where not exactly two are held. */
static int twoPointers(struct instance *in, struct pointer **a, struct pointer **b) {
    int count = 0;
    for (int i = 0; i < MAX_POINTERS; ++i) {
        if (in->pointers[i].id == 0)
            continue;
        if (count == 0)
            *a = &in->pointers[i];
        else
            *b = &in->pointers[i];
        ++count;
    }
    return count == 2;
}

JNIEXPORT jint JNICALL Java_nz_co_mivatra_android_Periscope_DemoGLSurfaceView_nativeAddPointer(
        JNIEnv *env, jclass cls, jlong handle, jfloat x, jfloat y, jboolean active) {
    struct instance *in = instanceOf(handle);
    struct pointer *free_ = NULL;
    int held = 0;
    for (int i = 0; i < MAX_POINTERS; ++i) {
        if (in->pointers[i].id != 0)
            ++held;
        else if (free_ == NULL)
            free_ = &in->pointers[i];
    }
    if (free_ == NULL) {
        logText(env, "no room for another pointer");
        return 0;
    }
    if (held == 0) {
        in->gesturePointers = 0;
        in->moved = 0;
    }
    free_->id = ++in->nextPointerID;
    free_->startX = free_->x = x;
    free_->startY = free_->y = y;
    free_->down = active;
    ++in->gesturePointers;
    struct pointer *a, *b;
    if (in->gesturePointers == 2 && twoPointers(in, &a, &b))
        in->pinchStart = distance(a, b);
    logText(env, "pointer %d added at %.0f,%.0f", free_->id, x, y);
    return free_->id;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoGLSurfaceView_nativeSetPointerPosition(
        JNIEnv *env, jclass cls, jlong handle, jint id, jfloat x, jfloat y) {
    struct instance *in = instanceOf(handle);
    struct pointer *p = findPointer(in, id);
    if (p == NULL) {
        logText(env, "no pointer %d to move", id);
        return;
    }
    p->x = x;
    p->y = y;
    if (hypotf(x - p->startX, y - p->startY) > TAP_SLOP)
        in->moved = 1;
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoGLSurfaceView_nativeSetPointerDown(
        JNIEnv *env, jclass cls, jlong handle, jint id, jboolean down) {
    struct pointer *p = findPointer(instanceOf(handle), id);
    if (p != NULL)
        p->down = down;
}

static void tap(JNIEnv *env, struct instance *in) {
    if (in->depth < in->levels) {
        ++in->depth;
        logText(env, "tap: zoomed in to level %d", in->depth);
    } else if (in->path != NULL) {
        logText(env, "tap: opening \"%s\"", in->path);
        jstring path = (*env)->NewStringUTF(env, in->path);
        (*env)->CallBooleanMethod(env, in->activity,
            activityMethod(env, in, "launchViewIntent", "(Ljava/lang/String;)Z"), path);
        (*env)->DeleteLocalRef(env, path);
    } else {
        logText(env, "tap: nothing to open");
    }
}

JNIEXPORT void JNICALL Java_nz_co_mivatra_android_Periscope_DemoGLSurfaceView_nativeRemovePointer(
        JNIEnv *env, jclass cls, jlong handle, jint id) {
    struct instance *in = instanceOf(handle);
    struct pointer *p = findPointer(in, id);
    if (p == NULL) {
        logText(env, "no pointer %d to remove", id);
        return;
    }
    struct pointer *a, *b;
    if (in->gesturePointers == 2 && twoPointers(in, &a, &b) && in->pinchStart > 0)
        logText(env, "pinch: factor %.2f", distance(a, b) / in->pinchStart);
    p->id = 0;
    logText(env, "pointer %d removed", id);
    if (in->gesturePointers == 1 && !in->moved)
        tap(env, in);
}

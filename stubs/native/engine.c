/*
 * Stand-in for the game's native engine (the real engine and its renderer are not rebuilt here).
 * It implements every `native` method of the Java shell, and what Babel3d hands to the engine:
 * each call is written as one readable line on stderr and kept, so that Java code can read what
 * the engine received through engine.Engine.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static char *received = NULL;
static size_t used = 0, size = 0;

static void record(const char *fmt, ...)
{
    char line[4096];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(line, sizeof line, fmt, ap);
    va_end(ap);
    fprintf(stderr, "engine: %s\n", line);
    pthread_mutex_lock(&lock);
    size_t n = strlen(line);
    if (used + n + 2 > size) {
        size = (used + n + 2) * 2;
        received = realloc(received, size);
    }
    memcpy(received + used, line, n);
    used += n;
    received[used++] = '\n';
    received[used] = '\0';
    pthread_mutex_unlock(&lock);
}

/* A Java string as text for a line; the caller releases it with done(). */
static const char *text(JNIEnv *env, jstring s)
{
    return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL;
}

static void done(JNIEnv *env, jstring s, const char *c)
{
    if (c) (*env)->ReleaseStringUTFChars(env, s, c);
}

#define Q(c) ((c) ? "\"" : ""), ((c) ? (c) : "null"), ((c) ? "\"" : "")
#define B(b) ((b) ? "true" : "false")

static void record1s(JNIEnv *env, const char *call, jstring a)
{
    const char *ca = text(env, a);
    record("%s(%s%s%s)", call, Q(ca));
    done(env, a, ca);
}

static void record_s_i(JNIEnv *env, const char *call, jstring a, jint i)
{
    const char *ca = text(env, a);
    record("%s(%s%s%s, %d)", call, Q(ca), i);
    done(env, a, ca);
}

static void record_i_s_i(JNIEnv *env, const char *call, jint e, jstring a, jint i)
{
    const char *ca = text(env, a);
    record("%s(%d, %s%s%s, %d)", call, e, Q(ca), i);
    done(env, a, ca);
}

/* what the engine received, one call a line */
JNIEXPORT jstring JNICALL Java_engine_Engine_received(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    jstring s = (*env)->NewStringUTF(env, received ? received : "");
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT void JNICALL Java_engine_Engine_clear(JNIEnv *env, jclass c)
{
    pthread_mutex_lock(&lock);
    used = 0;
    if (received) received[0] = '\0';
    pthread_mutex_unlock(&lock);
}

/* com.welvodor.babelrising3d */
JNIEXPORT void JNICALL Java_com_welvodor_babelrising3d_Babel3d_setGameSetting(JNIEnv *env, jclass c, jstring key, jstring value)
{
    const char *ck = text(env, key), *cv = text(env, value);
    record("Babel3d.setGameSetting(%s%s%s, %s%s%s)", Q(ck), Q(cv));
    done(env, key, ck);
    done(env, value, cv);
}

JNIEXPORT void JNICALL Java_com_welvodor_Config_CompilationGeneratedConfig_setVersionConfigurationFileName(JNIEnv *env, jclass c, jstring name)
{
    record1s(env, "CompilationGeneratedConfig.setVersionConfigurationFileName", name);
}

JNIEXPORT void JNICALL Java_com_welvodor_babelrising3d_GraphicConfigurationChooser_setConfiguration(JNIEnv *env, jclass c, jint conf)
{
    record("GraphicConfigurationChooser.setConfiguration(%d)", conf);
}

JNIEXPORT void JNICALL Java_com_welvodor_babelrising3d_GraphicConfigurationChooser_unknownDevice(JNIEnv *env, jclass c)
{
    record("GraphicConfigurationChooser.unknownDevice()");
}

JNIEXPORT void JNICALL Java_com_welvodor_babelrising3d_FileDownloader_downloadCallback(JNIEnv *env, jclass c, jint index, jboolean ok)
{
    record("FileDownloader.downloadCallback(%d, %s)", index, B(ok));
}

/* com.welvodor.Papaya */
JNIEXPORT void JNICALL Java_com_welvodor_Papaya_NativeCalls_warnListener(JNIEnv *env, jclass c, jint item, jboolean ok)
{
    record("NativeCalls.warnListener(%d, %s)", item, B(ok));
}

JNIEXPORT void JNICALL Java_com_welvodor_Papaya_PapayaSocialNativeCalls_achievementsHaveBeenListed(JNIEnv *env, jclass c)
{
    record("PapayaSocialNativeCalls.achievementsHaveBeenListed()");
}

JNIEXPORT void JNICALL Java_com_welvodor_Papaya_PapayaSocialNativeCalls_achievementHasBeenPublished(JNIEnv *env, jclass c, jint id)
{
    record("PapayaSocialNativeCalls.achievementHasBeenPublished(%d)", id);
}

JNIEXPORT void JNICALL Java_com_welvodor_Papaya_PapayaSocialNativeCalls_userHasLoggedInPapaya(JNIEnv *env, jclass c)
{
    record("PapayaSocialNativeCalls.userHasLoggedInPapaya()");
}

/* com.welvodor.BillingHub */
JNIEXPORT void JNICALL Java_com_welvodor_BillingHub_BillingHubMain_warnListener(JNIEnv *env, jclass c, jint item, jboolean ok)
{
    record("BillingHubMain.warnListener(%d, %s)", item, B(ok));
}

JNIEXPORT void JNICALL Java_com_welvodor_BillingHub_BillingHubMain_setCurrency(JNIEnv *env, jclass c, jint item, jfloat price, jstring text_price)
{
    const char *cp = text(env, text_price);
    record("BillingHubMain.setCurrency(%d, %g, %s%s%s)", item, (double) price, Q(cp));
    done(env, text_price, cp);
}

/* com.welvodor.tapjoy */
JNIEXPORT void JNICALL Java_com_welvodor_tapjoy_TapjoyMain_onGiveMoney(JNIEnv *env, jclass c, jint amount)
{
    record("TapjoyMain.onGiveMoney(%d)", amount);
}

JNIEXPORT void JNICALL Java_com_welvodor_tapjoy_TapjoyMain_onLastEarnings(JNIEnv *env, jclass c, jint amount)
{
    record("TapjoyMain.onLastEarnings(%d)", amount);
}

/* com.welvodor.facebook */
JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookRequestComplete(JNIEnv *env, jclass c, jstring response, jint id)
{
    record_s_i(env, "FacebookMain.onFacebookRequestComplete", response, id);
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookRequestError(JNIEnv *env, jclass c, jint error, jstring message, jint id)
{
    record_i_s_i(env, "FacebookMain.onFacebookRequestError", error, message, id);
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookAuthSucceed(JNIEnv *env, jclass c)
{
    record("FacebookMain.onFacebookAuthSucceed()");
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookAuthError(JNIEnv *env, jclass c, jstring message)
{
    record1s(env, "FacebookMain.onFacebookAuthError", message);
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookDialogComplete(JNIEnv *env, jclass c, jstring responses, jint id)
{
    record_s_i(env, "FacebookMain.onFacebookDialogComplete", responses, id);
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookDialogError(JNIEnv *env, jclass c, jint error, jstring message, jint id)
{
    record_i_s_i(env, "FacebookMain.onFacebookDialogError", error, message, id);
}

JNIEXPORT void JNICALL Java_com_welvodor_facebook_FacebookMain_onFacebookSetRequestIds(JNIEnv *env, jclass c, jstring ids)
{
    record1s(env, "FacebookMain.onFacebookSetRequestIds", ids);
}

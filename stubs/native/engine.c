/* Stand-in for the game's native engine (the real engine is not rebuilt here). It implements every
 * native method the Java layer declares and reports each call, with its arguments, through
 * android.util.Log (tag "NuoEngine"), so runs and tests can read what reached the engine.
 * Answers: shouldExitMainLoop false, getContentScale 1.0 (or the system property
 * nuo.engine.contentScale), pushNativeSignal true. */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>

#define P(name) JNICALL Java_com_ralrovan_nuogameentry_##name
#define B(x) ((x) ? "true" : "false")

/* Formats a message and hands it to android.util.Log.i(tag, msg). */
static void say(JNIEnv *e, const char *fmt, ...)
{
    va_list a;
    va_start(a, fmt);
    int n = vsnprintf(NULL, 0, fmt, a);
    va_end(a);
    char *m = malloc(n + 1);
    va_start(a, fmt);
    vsnprintf(m, n + 1, fmt, a);
    va_end(a);
    jclass log = (*e)->FindClass(e, "android/util/Log");
    if (log) {
        jmethodID i = (*e)->GetStaticMethodID(e, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
        jstring tag = (*e)->NewStringUTF(e, "NuoEngine"), msg = (*e)->NewStringUTF(e, m);
        if (i) (*e)->CallStaticIntMethod(e, log, i, tag, msg);
        (*e)->DeleteLocalRef(e, tag);
        (*e)->DeleteLocalRef(e, msg);
        (*e)->DeleteLocalRef(e, log);
    }
    free(m);
}

/* Java string as UTF-8 (NULL for null); give back with rel. */
static const char *str(JNIEnv *e, jstring s) { return s ? (*e)->GetStringUTFChars(e, s, 0) : NULL; }
static void rel(JNIEnv *e, jstring s, const char *c) { if (s) (*e)->ReleaseStringUTFChars(e, s, c); }
#define S(c) ((c) ? (c) : "null")

/* int[] as "[a,b]" ("null" for null); free the result. */
static char *ints(JNIEnv *e, jintArray arr)
{
    if (!arr) { char *m = malloc(5); snprintf(m, 5, "null"); return m; }
    jsize n = (*e)->GetArrayLength(e, arr);
    jint *v = (*e)->GetIntArrayElements(e, arr, 0);
    char *m = malloc(n * 12 + 3), *p = m;
    *p++ = '[';
    for (jsize k = 0; k < n; k++) p += sprintf(p, k ? ",%d" : "%d", (int)v[k]);
    sprintf(p, "]");
    (*e)->ReleaseIntArrayElements(e, arr, v, JNI_ABORT);
    return m;
}

/* NuoApplicationJNI */
JNIEXPORT void P(NuoApplicationJNI_initJVM)(JNIEnv *e, jclass c) { say(e, "initJVM()"); }
JNIEXPORT void P(NuoApplicationJNI_startup)(JNIEnv *e, jclass c, jint w, jint h) { say(e, "startup(%d, %d)", w, h); }
JNIEXPORT void P(NuoApplicationJNI_shutdown)(JNIEnv *e, jclass c) { say(e, "shutdown()"); }
JNIEXPORT void P(NuoApplicationJNI_suspend)(JNIEnv *e, jclass c) { say(e, "suspend()"); }
JNIEXPORT void P(NuoApplicationJNI_resume)(JNIEnv *e, jclass c) { say(e, "resume()"); }
JNIEXPORT jboolean P(NuoApplicationJNI_shouldExitMainLoop)(JNIEnv *e, jclass c) { say(e, "shouldExitMainLoop()"); return JNI_FALSE; }
JNIEXPORT void P(NuoApplicationJNI_resize)(JNIEnv *e, jclass c, jint w, jint h) { say(e, "resize(%d, %d)", w, h); }
JNIEXPORT void P(NuoApplicationJNI_step)(JNIEnv *e, jclass c) { say(e, "step()"); }
/* The scale the game draws at: the system property nuo.engine.contentScale when set (a run's
 * graphics setting), else 1.0. */
JNIEXPORT jfloat P(NuoApplicationJNI_getContentScale)(JNIEnv *e, jclass c)
{
    say(e, "getContentScale()");
    jclass sys = (*e)->FindClass(e, "java/lang/System");
    jmethodID get = (*e)->GetStaticMethodID(e, sys, "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*e)->NewStringUTF(e, "nuo.engine.contentScale");
    jstring value = (jstring)(*e)->CallStaticObjectMethod(e, sys, get, key);
    if (!value)
        return 1.0f;
    jclass f = (*e)->FindClass(e, "java/lang/Float");
    return (*e)->CallStaticFloatMethod(e, f, (*e)->GetStaticMethodID(e, f, "parseFloat", "(Ljava/lang/String;)F"), value);
}
JNIEXPORT void P(NuoApplicationJNI_setAccelerometerData)(JNIEnv *e, jclass c, jfloat gx, jfloat gy, jfloat gz, jfloat ax, jfloat ay, jfloat az)
{ say(e, "setAccelerometerData(%g, %g, %g, %g, %g, %g)", gx, gy, gz, ax, ay, az); }
JNIEXPORT void P(NuoApplicationJNI_notifyHeadsetState)(JNIEnv *e, jclass c, jboolean on) { say(e, "notifyHeadsetState(%s)", B(on)); }
JNIEXPORT void P(NuoApplicationJNI_mouseEvent)(JNIEnv *e, jclass c, jint button, jint type, jboolean alt, jfloat x, jfloat y, jboolean opt, jboolean shift, jboolean ctrl)
{ say(e, "mouseEvent(%d, %d, %s, %g, %g, %s, %s, %s)", button, type, B(alt), x, y, B(opt), B(shift), B(ctrl)); }
JNIEXPORT void P(NuoApplicationJNI_touchEvent)(JNIEnv *e, jclass c, jint finger, jint type, jboolean focus, jfloat x, jfloat y)
{ say(e, "touchEvent(%d, %d, %s, %g, %g)", finger, type, B(focus), x, y); }
JNIEXPORT void P(NuoApplicationJNI_scrollWheelEvent)(JNIEnv *e, jclass c, jfloat x, jfloat y) { say(e, "scrollWheelEvent(%g, %g)", x, y); }
JNIEXPORT void P(NuoApplicationJNI_backEvent)(JNIEnv *e, jclass c) { say(e, "backEvent()"); }
JNIEXPORT void P(NuoApplicationJNI_muteAudio)(JNIEnv *e, jclass c, jboolean mute) { say(e, "muteAudio(%s)", B(mute)); }
JNIEXPORT void P(NuoApplicationJNI_mountDataPath)(JNIEnv *e, jclass c, jstring path, jstring abi)
{
    const char *p = str(e, path), *a = str(e, abi);
    say(e, "mountDataPath(%s, %s)", S(p), S(a));
    rel(e, path, p); rel(e, abi, a);
}
JNIEXPORT void P(NuoApplicationJNI_keyDownEvent)(JNIEnv *e, jclass c, jint key) { say(e, "keyDownEvent(%d)", key); }
JNIEXPORT void P(NuoApplicationJNI_keyUpEvent)(JNIEnv *e, jclass c, jint key) { say(e, "keyUpEvent(%d)", key); }
JNIEXPORT void P(NuoApplicationJNI_keyboardChanged)(JNIEnv *e, jclass c, jboolean shown) { say(e, "keyboardChanged(%s)", B(shown)); }
JNIEXPORT void P(NuoApplicationJNI_gamepadButtonDownEvent)(JNIEnv *e, jclass c, jint dev, jint button) { say(e, "gamepadButtonDownEvent(%d, %d)", dev, button); }
JNIEXPORT void P(NuoApplicationJNI_gamepadButtonUpEvent)(JNIEnv *e, jclass c, jint dev, jint button) { say(e, "gamepadButtonUpEvent(%d, %d)", dev, button); }
JNIEXPORT void P(NuoApplicationJNI_gamepadAnalogChanged)(JNIEnv *e, jclass c, jint dev, jint key, jfloat v) { say(e, "gamepadAnalogChanged(%d, %d, %g)", dev, key, v); }

/* TextField */
JNIEXPORT void P(TextField_keyboardTextEvent)(JNIEnv *e, jclass c, jint type, jstring text)
{
    const char *t = str(e, text);
    say(e, "keyboardTextEvent(%d, %s)", type, S(t));
    rel(e, text, t);
}
JNIEXPORT void P(TextField_keyboardHeight)(JNIEnv *e, jclass c, jfloat h) { say(e, "keyboardHeight(%g)", h); }

/* PushNotifications.NotificationService */
JNIEXPORT void P(PushNotifications_NotificationService_signalNative)(JNIEnv *e, jclass c, jint code, jstring alert, jstring message, jstring user)
{
    const char *a = str(e, alert), *m = str(e, message), *u = str(e, user);
    say(e, "signalNative(%d, %s, %s, %s)", code, S(a), S(m), S(u));
    rel(e, alert, a); rel(e, message, m); rel(e, user, u);
}

/* NuoRemoteConfig */
JNIEXPORT void P(NuoRemoteConfig_signalNative)(JNIEnv *e, jclass c, jboolean ok) { say(e, "signalNative(%s)", B(ok)); }

/* Auth.NuoAuthApi */
JNIEXPORT void P(Auth_NuoAuthApi_nativeLoginSuccess)(JNIEnv *e, jclass c, jstring token)
{
    const char *t = str(e, token);
    say(e, "nativeLoginSuccess(%s)", S(t));
    rel(e, token, t);
}
JNIEXPORT void P(Auth_NuoAuthApi_nativeLoginFailed)(JNIEnv *e, jclass c) { say(e, "nativeLoginFailed()"); }
JNIEXPORT void P(Auth_NuoAuthApi_nativeLogout)(JNIEnv *e, jclass c) { say(e, "nativeLogout()"); }

/* NuoSound */
JNIEXPORT void P(NuoSound_onAudioOutputChanged)(JNIEnv *e, jclass c, jint out) { say(e, "onAudioOutputChanged(%d)", out); }
JNIEXPORT void P(NuoSound_onAudioInputChanged)(JNIEnv *e, jclass c, jint in) { say(e, "onAudioInputChanged(%d)", in); }

/* NuoVoIPClientAgora ('_' in a Java name is "_1" in the JNI name) */
JNIEXPORT void P(NuoVoIPClientAgora_jni_1OnError)(JNIEnv *e, jclass c, jint err) { say(e, "jni_OnError(%d)", err); }
JNIEXPORT void P(NuoVoIPClientAgora_jni_1OnErrorWithInt)(JNIEnv *e, jclass c, jint err, jint v) { say(e, "jni_OnErrorWithInt(%d, %d)", err, v); }
JNIEXPORT void P(NuoVoIPClientAgora_jni_1OnAudioReceived)(JNIEnv *e, jclass c, jintArray uids, jintArray volumes)
{
    char *u = ints(e, uids), *v = ints(e, volumes);
    say(e, "jni_OnAudioReceived(%s, %s)", u, v);
    free(u); free(v);
}
JNIEXPORT void P(NuoVoIPClientAgora_jni_1OnJoinChannel)(JNIEnv *e, jclass c, jint uid) { say(e, "jni_OnJoinChannel(%d)", uid); }
JNIEXPORT void P(NuoVoIPClientAgora_jni_1OnLeaveChannel)(JNIEnv *e, jclass c, jint uid) { say(e, "jni_OnLeaveChannel(%d)", uid); }

/* Billing.NuoBilling */
JNIEXPORT void P(Billing_NuoBilling_addProduct)(JNIEnv *e, jclass c, jstring id, jstring title, jstring desc, jstring price, jfloat nativePrice, jint type)
{
    const char *i = str(e, id), *t = str(e, title), *d = str(e, desc), *p = str(e, price);
    say(e, "addProduct(%s, %s, %s, %s, %g, %d)", S(i), S(t), S(d), S(p), nativePrice, type);
    rel(e, id, i); rel(e, title, t); rel(e, desc, d); rel(e, price, p);
}
JNIEXPORT void P(Billing_NuoBilling_notifyProductsChanged)(JNIEnv *e, jclass c) { say(e, "notifyProductsChanged()"); }
JNIEXPORT jboolean P(Billing_NuoBilling_pushNativeSignal)(JNIEnv *e, jclass c, jint signal, jint response, jstring data, jstring signature)
{
    const char *d = str(e, data), *s = str(e, signature);
    say(e, "pushNativeSignal(%d, %d, %s, %s)", signal, response, S(d), S(s));
    rel(e, data, d); rel(e, signature, s);
    return JNI_TRUE;
}

/* VideoPlayer */
JNIEXPORT void P(VideoPlayer_onPlaybackFinished)(JNIEnv *e, jclass c) { say(e, "onPlaybackFinished()"); }

/* Reports that System.loadLibrary has loaded the engine. */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
    JNIEnv *e;
    if ((*vm)->GetEnv(vm, (void **)&e, JNI_VERSION_1_6) != JNI_OK) return JNI_ERR;
    say(e, "engine loaded");
    return JNI_VERSION_1_6;
}

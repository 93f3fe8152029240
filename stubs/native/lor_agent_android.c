/* Stand-in for the native core lor_agent_android: each JNI function calls the same-named static method of link.lro.stub.NativeCore. */
#include <jni.h>

/* FindClass inside a native method searches its class's loader, the one that also sees the stubs. */
static jclass core(JNIEnv *e, jmethodID *m, const char *name, const char *sig) {
    jclass c = (*e)->FindClass(e, "link/lro/stub/NativeCore");
    *m = c ? (*e)->GetStaticMethodID(e, c, name, sig) : NULL;
    return c;
}

/* Java_link_lro_agent_<cls>_<name>(params) returns NativeCore.<name>(args); a pending exception propagates. */
#define FWD(R, T, cls, name, sig, params, ...) \
    JNIEXPORT R JNICALL Java_link_lro_agent_##cls##_##name params { \
        jmethodID m; jclass c = core(e, &m, #name, sig); \
        return m ? (*e)->CallStatic##T##Method(e, c, m, ##__VA_ARGS__) : 0; }
#define VFWD(cls, name, sig, params, ...) \
    JNIEXPORT void JNICALL Java_link_lro_agent_##cls##_##name params { \
        jmethodID m; jclass c = core(e, &m, #name, sig); \
        if (m) (*e)->CallStaticVoidMethod(e, c, m, ##__VA_ARGS__); }
#define E JNIEnv *e, jobject self
#define S "Ljava/lang/String;"
#define PROGRESS "Llink/lro/agent/SftpBridge$ProgressCallback;"

VFWD(NativeBridge, nativeInit, "(" S S ")V", (E, jstring a, jstring b), a, b)
VFWD(NativeBridge, nativeStart, "(" S S "Llink/lro/agent/NativeBridge$Callback;)V", (E, jstring a, jstring b, jobject cb), a, b, cb)
VFWD(NativeBridge, nativeStop, "()V", (E))
FWD(jobject, Object, NativeBridge, nativeStatusSnapshot, "()" S, (E))
FWD(jobject, Object, NativeBridge, nativeKeystoreList, "()" S, (E))
FWD(jint, Int, NativeBridge, nativeKeystoreAdd, "(" S S ")I", (E, jstring a, jstring b), a, b)
FWD(jboolean, Boolean, NativeBridge, nativeKeystoreRemove, "(I)Z", (E, jint id), id)
FWD(jobject, Object, NativeBridge, nativeRegister, "(" S S ")" S, (E, jstring a, jstring b), a, b)
FWD(jobject, Object, NativeBridge, nativeDefaultUrl, "()" S, (E))
FWD(jobject, Object, NativeBridge, nativeHwId, "()" S, (E))

FWD(jlong, Long, TerminalBridge, nativeTermConnect, "(" S "I" S S S S "IILlink/lro/agent/TerminalBridge$Callback;)J",
    (E, jstring h, jint p, jstring u, jstring pw, jstring k, jstring kp, jint cols, jint rows, jobject cb),
    h, p, u, pw, k, kp, cols, rows, cb)
VFWD(TerminalBridge, nativeTermWrite, "(J" S ")V", (E, jlong id, jstring t), id, t)
VFWD(TerminalBridge, nativeTermResize, "(JII)V", (E, jlong id, jint cols, jint rows), id, cols, rows)
VFWD(TerminalBridge, nativeTermClose, "(J)V", (E, jlong id), id)
VFWD(TerminalBridge, nativeTermCloseAll, "()V", (E))

FWD(jlong, Long, SftpBridge, nativeSftpConnect, "(" S "I" S S S S ")J",
    (E, jstring h, jint p, jstring u, jstring pw, jstring k, jstring kp), h, p, u, pw, k, kp)
FWD(jobject, Object, SftpBridge, nativeSftpList, "(J" S ")" S, (E, jlong id, jstring path), id, path)
FWD(jlong, Long, SftpBridge, nativeSftpPull, "(J" S S PROGRESS ")J", (E, jlong id, jstring a, jstring b, jobject cb), id, a, b, cb)
FWD(jlong, Long, SftpBridge, nativeSftpPush, "(J" S S PROGRESS ")J", (E, jlong id, jstring a, jstring b, jobject cb), id, a, b, cb)
VFWD(SftpBridge, nativeSftpCancel, "(J)V", (E, jlong id), id)
VFWD(SftpBridge, nativeSftpClose, "(J)V", (E, jlong id), id)
FWD(jobject, Object, SftpBridge, nativeSftpHome, "(J)" S, (E, jlong id), id)

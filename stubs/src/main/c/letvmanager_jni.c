/* Stand-in for the TV firmware's libletvmanager_jni.so: each native of LetvManager calls stubs.Device. */
#include <jni.h>
#include <stdio.h>

static jboolean call(JNIEnv *env, const char *name, const char *sig, ...) {
	jclass cls = (*env)->FindClass(env, "stubs/Device");
	va_list args;
	va_start(args, sig);
	jboolean r = (*env)->CallStaticBooleanMethodV(env, cls, (*env)->GetStaticMethodID(env, cls, name, sig), args);
	va_end(args);
	return r;
}

static jboolean input(JNIEnv *env, const char *event, const char *values) {
	return call(env, "input", "(Ljava/lang/String;Ljava/lang/String;)Z",
			(*env)->NewStringUTF(env, event), (*env)->NewStringUTF(env, values));
}

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_android_letvmanager_LetvManager__1##name

NATIVE(jboolean, startReportLog)(JNIEnv *env, jobject self) { return call(env, "setReportLog", "(Z)Z", JNI_TRUE); }
NATIVE(jboolean, stopReportLog)(JNIEnv *env, jobject self) { return call(env, "setReportLog", "(Z)Z", JNI_FALSE); }
NATIVE(jboolean, isRunReportLog)(JNIEnv *env, jobject self) { return call(env, "isRunReportLog", "()Z"); }

NATIVE(jboolean, onReportLog)(JNIEnv *env, jobject self, jstring type, jstring get, jstring post) {
	return call(env, "onReportLog", "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;)Z", type, get, post);
}

NATIVE(jboolean, setDevice)(JNIEnv *env, jclass cls, jstring name, jstring value) {
	return call(env, "setDevice", "(Ljava/lang/String;Ljava/lang/String;)Z", name, value);
}

NATIVE(jstring, getDevice)(JNIEnv *env, jclass self, jstring name) {
	jclass cls = (*env)->FindClass(env, "stubs/Device");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getDevice", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, name);
}

NATIVE(jboolean, mouseMove)(JNIEnv *env, jobject self, jint x, jint y) {
	char v[64];
	snprintf(v, sizeof v, "%d,%d", x, y);
	return input(env, "mouseMove", v);
}

NATIVE(jboolean, mouseMoveTimes)(JNIEnv *env, jobject self, jint x, jint y, jint times) {
	char v[96];
	snprintf(v, sizeof v, "%d,%d,%d", x, y, times);
	return input(env, "mouseMoveTimes", v);
}

NATIVE(jboolean, mouseWheel)(JNIEnv *env, jobject self, jint wheel) {
	char v[32];
	snprintf(v, sizeof v, "%d", wheel);
	return input(env, "mouseWheel", v);
}

NATIVE(jboolean, mouseLeftClick)(JNIEnv *env, jobject self) { return input(env, "mouseLeftClick", ""); }
NATIVE(jboolean, mouseRightClick)(JNIEnv *env, jobject self) { return input(env, "mouseRightClick", ""); }
NATIVE(jboolean, mouseMiddleClick)(JNIEnv *env, jobject self) { return input(env, "mouseMiddleClick", ""); }

NATIVE(jboolean, keyInput)(JNIEnv *env, jobject self, jint key) {
	char v[32];
	snprintf(v, sizeof v, "%d", key);
	return input(env, "keyInput", v);
}

NATIVE(jboolean, installMisc)(JNIEnv *env, jobject self, jstring msg) {
	return call(env, "input", "(Ljava/lang/String;Ljava/lang/String;)Z", (*env)->NewStringUTF(env, "installMisc"), msg);
}

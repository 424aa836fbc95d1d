/*
 * Stand-in for the streaming engine's shared library (libutp.so / libcde.so.nav; not part of the
 * project): each LeService native the project calls goes to a static method of stubs.Engine.
 */
#include <jni.h>

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_letv_pp_service_LeService_##name

static jclass engine(JNIEnv *env) { return (*env)->FindClass(env, "stubs/Engine"); }

static jmethodID method(JNIEnv *env, const char *name, const char *sig) {
	return (*env)->GetStaticMethodID(env, engine(env), name, sig);
}

static jlong with_key(JNIEnv *env, const char *name, jstring key) {
	return (*env)->CallStaticLongMethod(env, engine(env), method(env, name, "(Ljava/lang/String;)J"), key);
}

NATIVE(jlong, accaStartServiceWithParams)(JNIEnv *env, jobject self, jstring params) {
	return with_key(env, "startService", params);
}

NATIVE(jlong, accaGetServicePort)(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->CallStaticLongMethod(env, engine(env), method(env, "servicePort", "(J)J"), handle);
}

NATIVE(jlong, accaStopService)(JNIEnv *env, jobject self, jlong handle) {
	return (*env)->CallStaticLongMethod(env, engine(env), method(env, "stopService", "(J)J"), handle);
}

NATIVE(jstring, accaGetVersionString)(JNIEnv *env, jobject self) {
	return (jstring) (*env)->CallStaticObjectMethod(env, engine(env), method(env, "versionString", "()Ljava/lang/String;"));
}

NATIVE(jlong, accaGetVersionNumber)(JNIEnv *env, jobject self) {
	return (*env)->CallStaticLongMethod(env, engine(env), method(env, "versionNumber", "()J"));
}

NATIVE(jlong, accaSetKeyDataCache)(JNIEnv *env, jobject self, jstring key, jstring data) {
	return (*env)->CallStaticLongMethod(env, engine(env),
			method(env, "setKeyDataCache", "(Ljava/lang/String;Ljava/lang/String;)J"), key, data);
}

NATIVE(jlong, accaGetStateTotalDuration)(JNIEnv *env, jobject self, jstring key) { return with_key(env, "duration", key); }
NATIVE(jlong, accaGetStateDownloadedDuration)(JNIEnv *env, jobject self, jstring key) { return with_key(env, "duration", key); }
NATIVE(jlong, accaGetStateUrgentReceiveSpeed)(JNIEnv *env, jobject self, jstring key) { return with_key(env, "speed", key); }
NATIVE(jlong, accaGetStateLastReceiveSpeed)(JNIEnv *env, jobject self, jstring key) { return with_key(env, "speed", key); }

NATIVE(jdouble, accaGetStateDownloadedPercent)(JNIEnv *env, jobject self, jstring key) {
	return (*env)->CallStaticDoubleMethod(env, engine(env), method(env, "downloadedPercent", "(Ljava/lang/String;)D"), key);
}

/* Stand-in for the TV firmware's librcmanager_jni.so: each native of RcManager calls stubs.Device. */
#include <jni.h>

#define NATIVE(ret, name) JNIEXPORT ret JNICALL Java_com_android_letvmanager_RcManager__1##name

static jboolean call(JNIEnv *env, const char *name, jstring arg) {
	jclass cls = (*env)->FindClass(env, "stubs/Device");
	return (*env)->CallStaticBooleanMethod(env, cls,
			(*env)->GetStaticMethodID(env, cls, name, "(Ljava/lang/String;)Z"), arg);
}

NATIVE(jboolean, startUpgrade)(JNIEnv *env, jclass self, jstring path) { return call(env, "startUpgrade", path); }
NATIVE(jboolean, setProperty)(JNIEnv *env, jclass self, jstring text) { return call(env, "setProperty", text); }

NATIVE(jstring, getProperty)(JNIEnv *env, jclass self, jstring name) {
	jclass cls = (*env)->FindClass(env, "stubs/Device");
	jmethodID m = (*env)->GetStaticMethodID(env, cls, "getDevice", "(Ljava/lang/String;)Ljava/lang/String;");
	return (jstring) (*env)->CallStaticObjectMethod(env, cls, m, name);
}

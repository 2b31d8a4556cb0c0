/*
 * Stand-in for the RdpUtils native library (RdpUtils64.dll), built by
 * stubs/install into /tmp/libRdpUtils64.so, where RDPClientChooser loads it:
 * rdpEncrypt gives the password's UTF-16LE bytes (what DPAPI would encrypt),
 * isWin64 follows the pointer size, hideWindowbyName has no window to hide,
 * and the Credential Manager's part keeps each credential in the file
 * /tmp/rdputils-cred-TARGET ('/' in TARGET as '_').
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static void cred_file(JNIEnv *env, jstring target, char *path, size_t size)
{
    const char *t = (*env)->GetStringUTFChars(env, target, NULL);
    char *p;

    snprintf(path, size, "/tmp/rdputils-cred-%s", t);
    (*env)->ReleaseStringUTFChars(env, target, t);
    for (p = path + strlen("/tmp/"); *p; p++)
	if (*p == '/')
	    *p = '_';
}

JNIEXPORT jbyteArray JNICALL
Java_jni_RdpUtils_rdpEncrypt(JNIEnv *env, jclass cls, jstring password)
{
    jsize i, n = (*env)->GetStringLength(env, password);
    const jchar *chars = (*env)->GetStringChars(env, password, NULL);
    jbyteArray result = (*env)->NewByteArray(env, 2 * n);
    jbyte *bytes = (*env)->GetByteArrayElements(env, result, NULL);

    for (i = 0; i < n; i++) {
	bytes[2 * i] = (jbyte) (chars[i] & 0xff);
	bytes[2 * i + 1] = (jbyte) (chars[i] >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, result, bytes, 0);
    (*env)->ReleaseStringChars(env, password, chars);
    return result;
}

JNIEXPORT jboolean JNICALL
Java_jni_RdpUtils_isWin64(JNIEnv *env, jclass cls)
{
    return sizeof(void *) == 8;
}

JNIEXPORT void JNICALL
Java_jni_RdpUtils_hideWindowbyName(JNIEnv *env, jclass cls, jstring name)
{
}

JNIEXPORT void JNICALL
Java_jni_RdpUtils_rdpWriteCred(JNIEnv *env, jclass cls, jstring target,
			       jstring user, jstring password)
{
    char path[1024];
    const char *u = (*env)->GetStringUTFChars(env, user, NULL);
    const char *p = (*env)->GetStringUTFChars(env, password, NULL);
    FILE *f;

    cred_file(env, target, path, sizeof(path));
    if ((f = fopen(path, "w")) != NULL) {
	fprintf(f, "%s\n%s\n", u, p);
	fclose(f);
    }
    (*env)->ReleaseStringUTFChars(env, user, u);
    (*env)->ReleaseStringUTFChars(env, password, p);
}

JNIEXPORT void JNICALL
Java_jni_RdpUtils_rdpDeleteCred(JNIEnv *env, jclass cls, jstring target)
{
    char path[1024];

    cred_file(env, target, path, sizeof(path));
    unlink(path);
}

/*
 * Stand-in for the GsmCodec JNI library that szy.gsm.GSMCodec loads: it hands GSM 06.10 decoding
 * on to Debian's libgsm. Each 33-byte frame becomes 160 samples of 16-bit PCM (320 bytes).
 */
#include <jni.h>
#include <gsm.h>
#include <string.h>

#define MAX_HANDLES 16

static gsm handles[MAX_HANDLES];

JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_Init(JNIEnv *env, jobject self)
{
	for (int i = 0; i < MAX_HANDLES; i++) {
		if (handles[i] == NULL) {
			handles[i] = gsm_create();
			return handles[i] != NULL ? i : -1;
		}
	}
	return -1;
}

JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_Release(JNIEnv *env, jobject self, jint handle)
{
	if (handle < 0 || handle >= MAX_HANDLES || handles[handle] == NULL)
		return -1;
	gsm_destroy(handles[handle]);
	handles[handle] = NULL;
	return 0;
}

/* Decodes the whole frames of src into dest; returns the PCM bytes written. */
JNIEXPORT jint JNICALL Java_szy_gsm_GSMCodec_DecodeAudioData(JNIEnv *env, jobject self, jbyteArray src,
		jint inLen, jbyteArray dest, jint handle)
{
	if (handle < 0 || handle >= MAX_HANDLES || handles[handle] == NULL)
		return -1;
	jsize outCap = (*env)->GetArrayLength(env, dest);
	jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
	jbyte *out = (*env)->GetByteArrayElements(env, dest, NULL);
	int written = 0;
	for (int pos = 0; pos + 33 <= inLen && written + 320 <= outCap; pos += 33, written += 320) {
		gsm_signal pcm[160];
		if (gsm_decode(handles[handle], (gsm_byte *) in + pos, pcm) < 0)
			break;
		for (int i = 0; i < 160; i++) {
			out[written + 2 * i] = (jbyte) (pcm[i] & 0xff);
			out[written + 2 * i + 1] = (jbyte) ((pcm[i] >> 8) & 0xff);
		}
	}
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, dest, out, 0);
	return written;
}

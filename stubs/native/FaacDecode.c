/*
 * Stand-in for the FaacDecode JNI library that szy.aac.AacDecoder loads: it hands ADTS AAC
 * decoding on to Debian's libfaad and gives 16-bit PCM.
 */
#include <jni.h>
#include <neaacdec.h>
#include <string.h>

static NeAACDecHandle decoder = NULL;
static int initialised = 0;
static unsigned long samplerate = 0;
static unsigned char channels = 0;

JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_Init(JNIEnv *env, jobject self)
{
	if (decoder != NULL)
		NeAACDecClose(decoder);
	decoder = NeAACDecOpen();
	if (decoder == NULL)
		return 0;
	NeAACDecConfigurationPtr config = NeAACDecGetCurrentConfiguration(decoder);
	config->outputFormat = FAAD_FMT_16BIT;
	NeAACDecSetConfiguration(decoder, config);
	initialised = 0;
	return 1;
}

/* Decodes one ADTS frame of src into dest; returns the PCM bytes written, or 0. */
JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_Decode(JNIEnv *env, jobject self, jbyteArray src, jint inLen,
		jbyteArray dest, jint sampleRate, jint channelCount)
{
	if (decoder == NULL)
		return 0;
	jbyte *in = (*env)->GetByteArrayElements(env, src, NULL);
	int written = 0;
	if (!initialised) {
		if (NeAACDecInit(decoder, (unsigned char *) in, inLen, &samplerate, &channels) >= 0)
			initialised = 1;
	}
	if (initialised) {
		NeAACDecFrameInfo info;
		void *pcm = NeAACDecDecode(decoder, &info, (unsigned char *) in, inLen);
		if (pcm != NULL && info.error == 0 && info.samples > 0) {
			jsize outCap = (*env)->GetArrayLength(env, dest);
			written = info.samples * 2 < (unsigned long) outCap ? (int) info.samples * 2 : outCap;
			(*env)->SetByteArrayRegion(env, dest, 0, written, (jbyte *) pcm);
			samplerate = info.samplerate;
			channels = info.channels;
		}
	}
	(*env)->ReleaseByteArrayElements(env, src, in, JNI_ABORT);
	return written;
}

JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_GetSamplerates(JNIEnv *env, jobject self)
{
	return (jint) samplerate;
}

JNIEXPORT jint JNICALL Java_szy_aac_AacDecoder_GetChannels(JNIEnv *env, jobject self)
{
	return (jint) channels;
}

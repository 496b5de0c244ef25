/*
 * Stand-in for the mad JNI library that com.mp3.MP3Decoder loads: StartDecode runs Debian's libmad
 * over the MP3 data that AddMP3Data feeds, waiting for more when it runs out, until Release; the
 * 16-bit PCM it makes is taken with GetPcmData.
 */
#include <jni.h>
#include <mad.h>
#include <pthread.h>
#include <string.h>

#define IN_CAP (256 * 1024)
#define OUT_CAP (1024 * 1024)

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t changed = PTHREAD_COND_INITIALIZER;
static unsigned char input[IN_CAP];	/* fed, not yet taken by the decoder */
static size_t inLen;
static unsigned char work[IN_CAP + MAD_BUFFER_GUARD];	/* the decoder's own buffer */
static unsigned char output[OUT_CAP];	/* decoded PCM, not yet taken */
static size_t outLen;
static int running;

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_Init(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	inLen = outLen = 0;
	running = 1;
	pthread_mutex_unlock(&lock);
	return 0;
}

/* Returns the bytes taken: what does not fit in the input buffer is dropped. */
JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_AddMP3Data(JNIEnv *env, jobject self, jbyteArray buf, jint len)
{
	pthread_mutex_lock(&lock);
	if (len > (jint) (IN_CAP - inLen))
		len = IN_CAP - inLen;
	(*env)->GetByteArrayRegion(env, buf, 0, len, (jbyte *) input + inLen);
	inLen += len;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return len;
}

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_GetPcmData(JNIEnv *env, jobject self, jbyteArray buf)
{
	pthread_mutex_lock(&lock);
	size_t n = (*env)->GetArrayLength(env, buf);
	if (n > outLen)
		n = outLen;
	(*env)->SetByteArrayRegion(env, buf, 0, n, (jbyte *) output);
	memmove(output, output + n, outLen - n);
	outLen -= n;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return n;
}

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_Release(JNIEnv *env, jobject self)
{
	pthread_mutex_lock(&lock);
	running = 0;
	pthread_cond_broadcast(&changed);
	pthread_mutex_unlock(&lock);
	return 0;
}

static short to16(mad_fixed_t sample)
{
	sample += 1L << (MAD_F_FRACBITS - 16);
	if (sample >= MAD_F_ONE)
		sample = MAD_F_ONE - 1;
	else if (sample < -MAD_F_ONE)
		sample = -MAD_F_ONE;
	return sample >> (MAD_F_FRACBITS + 1 - 16);
}

/* Puts one decoded frame into the output, waiting while the output is full. */
static void put(struct mad_pcm *pcm)
{
	size_t need = pcm->length * pcm->channels * 2;
	pthread_mutex_lock(&lock);
	while (running && outLen + need > OUT_CAP)
		pthread_cond_wait(&changed, &lock);
	if (running) {
		for (unsigned int i = 0; i < pcm->length; i++) {
			for (unsigned int c = 0; c < pcm->channels; c++) {
				short s = to16(pcm->samples[c][i]);
				output[outLen++] = s & 0xff;
				output[outLen++] = (s >> 8) & 0xff;
			}
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_mp3_MP3Decoder_StartDecode(JNIEnv *env, jobject self)
{
	struct mad_stream stream;
	struct mad_frame frame;
	struct mad_synth synth;
	size_t workLen = 0;
	mad_stream_init(&stream);
	mad_frame_init(&frame);
	mad_synth_init(&synth);
	for (;;) {
		pthread_mutex_lock(&lock);
		while (running && inLen == 0)
			pthread_cond_wait(&changed, &lock);
		if (!running) {
			pthread_mutex_unlock(&lock);
			break;
		}
		size_t n = inLen < IN_CAP - workLen ? inLen : IN_CAP - workLen;
		memcpy(work + workLen, input, n);
		memmove(input, input + n, inLen - n);
		inLen -= n;
		workLen += n;
		pthread_mutex_unlock(&lock);

		mad_stream_buffer(&stream, work, workLen);
		for (;;) {
			if (mad_frame_decode(&frame, &stream)) {
				if (MAD_RECOVERABLE(stream.error))
					continue;
				break;	/* MAD_ERROR_BUFLEN: the rest waits for more data */
			}
			mad_synth_frame(&synth, &frame);
			put(&synth.pcm);
		}
		if (stream.next_frame != NULL) {
			workLen = work + workLen - stream.next_frame;
			memmove(work, stream.next_frame, workLen);
		}
		if (workLen == IN_CAP)
			workLen = 0;	/* a full buffer with no frame in it is dropped */
	}
	mad_synth_finish(&synth);
	mad_frame_finish(&frame);
	mad_stream_finish(&stream);
	return 0;
}

/*
 * The decoder behind mp3.runmad(): feeds libmad from mp3.do_input() and hands each decoded frame,
 * as interleaved 16-bit values, to mp3.setup() and mp3.do_output().
 */
#include <jni.h>
#include <string.h>
#include <mad.h>

#define BUFSZ 16384
#define MAX_SAMPS (1152 * 2)

/* Rounds a libmad sample to 16 bits, clipping it to the range. */
static jshort scale(mad_fixed_t s)
{
	s += 1L << (MAD_F_FRACBITS - 16);
	if (s >= MAD_F_ONE)
		s = MAD_F_ONE - 1;
	else if (s < -MAD_F_ONE)
		s = -MAD_F_ONE;
	return s >> (MAD_F_FRACBITS + 1 - 16);
}

JNIEXPORT void JNICALL Java_org_lantenia_bluntmp3_mp3_runmad(JNIEnv *env, jobject obj)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID do_input = (*env)->GetMethodID(env, cls, "do_input", "(I)[B");
	jmethodID setup = (*env)->GetMethodID(env, cls, "setup", "(II)Z");
	jmethodID do_output = (*env)->GetMethodID(env, cls, "do_output", "(I[S)Z");
	jfieldID eof = (*env)->GetFieldID(env, cls, "eof", "Z");
	jshortArray out = (*env)->NewShortArray(env, MAX_SAMPS);
	unsigned char buf[BUFSZ];
	jshort samps[MAX_SAMPS];
	struct mad_stream stream;
	struct mad_frame frame;
	struct mad_synth synth;
	int last = 0;
	jboolean ended = JNI_FALSE;

	if (out == NULL)
		return;

	mad_stream_init(&stream);
	mad_frame_init(&frame);
	mad_synth_init(&synth);

	for (;;) {
		if (stream.buffer == NULL || stream.error == MAD_ERROR_BUFLEN) {
			/* The input after the end of the file has been decoded. */
			if (last) {
				ended = JNI_TRUE;
				break;
			}

			/* Keeps what libmad has not used and asks for the rest of the buffer. */
			size_t keep = stream.next_frame ? stream.bufend - stream.next_frame : 0;
			if (keep)
				memmove(buf, stream.next_frame, keep);

			jbyteArray in = (*env)->CallObjectMethod(env, obj, do_input, (jint) (BUFSZ - keep));
			if (in == NULL || (*env)->ExceptionCheck(env))
				break;
			(*env)->GetByteArrayRegion(env, in, 0, BUFSZ - keep, (jbyte *) buf + keep);
			(*env)->DeleteLocalRef(env, in);
			last = (*env)->GetBooleanField(env, obj, eof);

			mad_stream_buffer(&stream, buf, BUFSZ);
			stream.error = MAD_ERROR_NONE;
		}

		if (mad_frame_decode(&frame, &stream)) {
			if (MAD_RECOVERABLE(stream.error) || stream.error == MAD_ERROR_BUFLEN)
				continue;
			ended = JNI_TRUE;
			break;
		}

		mad_synth_frame(&synth, &frame);

		int numch = synth.pcm.channels;
		int n = synth.pcm.length;
		for (int i = 0; i < n; i++)
			for (int c = 0; c < numch; c++)
				samps[i * numch + c] = scale(synth.pcm.samples[c][i]);

		if (!(*env)->CallBooleanMethod(env, obj, setup, (jint) synth.pcm.samplerate, (jint) numch) ||
		    (*env)->ExceptionCheck(env))
			break;
		(*env)->SetShortArrayRegion(env, out, 0, n * numch, samps);
		if (!(*env)->CallBooleanMethod(env, obj, do_output, (jint) (n * numch), out) ||
		    (*env)->ExceptionCheck(env))
			break;
	}

	/* eof now says whether the file ended: one abandoned after its end was read must not advance the list. */
	(*env)->SetBooleanField(env, obj, eof, ended);
	mad_synth_finish(&synth);
	mad_frame_finish(&frame);
	mad_stream_finish(&stream);
	(*env)->DeleteLocalRef(env, out);
}

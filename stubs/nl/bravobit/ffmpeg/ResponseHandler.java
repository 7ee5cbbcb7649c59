/*
 * Stand-in for nl.bravobit.ffmpeg.ResponseHandler (bravobit android-ffmpeg).
 * Why: the wrapper is not served here and its Android ffmpeg binary cannot run on this machine.
 * The callbacks every run reports: onStart first, onFinish last.
 */
package nl.bravobit.ffmpeg;

public interface ResponseHandler {

    void onStart();

    void onFinish();
}

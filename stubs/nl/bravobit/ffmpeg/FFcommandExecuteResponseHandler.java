/*
 * Stand-in for nl.bravobit.ffmpeg.FFcommandExecuteResponseHandler (bravobit android-ffmpeg).
 * Why: the wrapper is not served here and its Android ffmpeg binary cannot run on this machine.
 * Between onStart and onFinish a run reports each output line, then success or failure with the
 * whole output.
 */
package nl.bravobit.ffmpeg;

public interface FFcommandExecuteResponseHandler extends ResponseHandler {

    void onSuccess(String message);

    void onProgress(String message);

    void onFailure(String message);
}

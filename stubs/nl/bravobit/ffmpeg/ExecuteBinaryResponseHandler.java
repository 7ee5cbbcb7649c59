/*
 * Stand-in for nl.bravobit.ffmpeg.ExecuteBinaryResponseHandler (bravobit android-ffmpeg).
 * Why: the wrapper is not served here. As in the library, every callback is empty, so callers
 * override only those they need.
 */
package nl.bravobit.ffmpeg;

public class ExecuteBinaryResponseHandler implements FFcommandExecuteResponseHandler {

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onFinish() {
    }
}

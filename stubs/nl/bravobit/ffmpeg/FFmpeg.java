/*
 * Stand-in for nl.bravobit.ffmpeg.FFmpeg (bravobit android-ffmpeg).
 * Why: the wrapper is not served here, and the ffmpeg binary it ships is built for Android and
 * cannot run on this machine. This one runs the machine's own ffmpeg (Debian package ffmpeg,
 * /usr/bin/ffmpeg) with the given arguments on a worker thread, and reports to the handler on
 * the main thread as the library does: onStart, onProgress for each output line, onSuccess or
 * onFailure with the whole output (by exit code), then onFinish.
 */
package nl.bravobit.ffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class FFmpeg {

    private static final File BINARY = new File("/usr/bin/ffmpeg");

    private static FFmpeg instance;

    private FFmpeg() {
    }

    /**
     * The context is ignored here, while the library uses it to reach the ffmpeg binary it copies
     * into the app's files.
     */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg();
        }
        return instance;
    }

    /** True when this machine's ffmpeg binary is present and executable. */
    public boolean isSupported() {
        return BINARY.isFile() && BINARY.canExecute();
    }

    /** Starts `ffmpeg cmd...` in the background; the handler hears of it on the main thread. */
    public void execute(final String[] cmd, final FFcommandExecuteResponseHandler handler) {
        if (cmd == null || cmd.length == 0) {
            throw new IllegalArgumentException("shell command cannot be empty");
        }
        final List<String> command = new ArrayList<>();
        command.add(BINARY.getPath());
        for (String arg : cmd) {
            command.add(arg);
        }
        Thread worker = new Thread(() -> run(command, handler), "ffmpeg");
        worker.setDaemon(true);
        post(handler::onStart);
        worker.start();
    }

    private void run(List<String> command, FFcommandExecuteResponseHandler handler) {
        StringBuilder output = new StringBuilder();
        boolean success = false;
        try {
            ProcessBuilder builder = new ProcessBuilder(command);
            builder.redirectErrorStream(true);
            builder.redirectInput(new File("/dev/null"));
            Process process = builder.start();
            readLines(process.getInputStream(), output, handler);
            success = process.waitFor() == 0;
        } catch (IOException e) {
            output.append(e.getMessage());
        } catch (InterruptedException e) {
            output.append(e.getMessage());
            Thread.currentThread().interrupt();
        }
        final String message = output.toString();
        final boolean succeeded = success;
        post(() -> {
            if (succeeded) {
                handler.onSuccess(message);
            } else {
                handler.onFailure(message);
            }
            handler.onFinish();
        });
    }

    /** ffmpeg ends its progress lines with '\r', its other lines with '\n': both end a line. */
    private void readLines(InputStream in, StringBuilder output, FFcommandExecuteResponseHandler handler) throws IOException {
        Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
        StringBuilder line = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            if (c == '\n' || c == '\r') {
                if (line.length() > 0) {
                    final String text = line.toString();
                    output.append(text).append('\n');
                    post(() -> handler.onProgress(text));
                    line.setLength(0);
                }
            } else {
                line.append((char) c);
            }
        }
        if (line.length() > 0) {
            final String text = line.toString();
            output.append(text).append('\n');
            post(() -> handler.onProgress(text));
        }
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}

// Stand-in for FFmpegAndroid: runs the same arguments through the ffmpeg executable on the PATH (Debian's
// /usr/bin/ffmpeg) on a background thread; every callback is posted to the main looper.
// A killed job, like a cancelled one, reports no end.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {
    private static FFmpeg instance;
    private volatile Process process;
    private volatile boolean running, killed;

    /**
     * The Context is ignored and one shared instance is kept without it, whereas FFmpegAndroid
     * keeps the application context to find the ffmpeg binary it copies into the app's files.
     */
    public static FFmpeg getInstance(Context context) {
        if (instance == null) instance = new FFmpeg();
        return instance;
    }

    private static String binary() {
        for (String dir : (System.getenv("PATH") + File.pathSeparator + "/usr/bin").split(File.pathSeparator)) {
            File f = new File(dir, "ffmpeg");
            if (f.isFile() && f.canExecute()) return f.getPath();
        }
        return null;
    }

    /**
     * This stub throws only when no ffmpeg is on the PATH and never calls onFailure; FFmpegAndroid
     * instead copies the binary for the device's CPU out of its assets on a background task and
     * reports a failed copy through onFailure.
     */
    public void loadBinary(LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        if (binary() == null) throw new FFmpegNotSupportedException("no ffmpeg executable found");
        new Handler(Looper.getMainLooper()).post(() -> {
            handler.onSuccess();
            handler.onFinish();
        });
    }

    public boolean isFFmpegCommandRunning() {
        return running;
    }

    public void execute(String[] cmd, ExecuteBinaryResponseHandler handler) throws FFmpegCommandAlreadyRunningException {
        if (running) throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
        running = true;
        killed = false;
        Handler main = new Handler(Looper.getMainLooper());
        List<String> args = new ArrayList<>();
        String bin = binary();
        args.add(bin == null ? "ffmpeg" : bin);
        args.addAll(Arrays.asList(cmd));
        main.post(handler::onStart);
        new Thread(() -> {
            StringBuilder out = new StringBuilder();
            int code = -1;
            try {
                Process p = process = new ProcessBuilder(args).redirectErrorStream(true).start();
                p.getOutputStream().close();
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));
                for (String line; (line = reader.readLine()) != null; ) {
                    out.append(line).append('\n');
                    String l = line;
                    main.post(() -> handler.onProgress(l));
                }
                code = p.waitFor();
            } catch (Exception e) {
                out.append(e);
            }
            process = null;
            boolean ok = code == 0;
            main.post(() -> {
                running = false;
                if (killed) return;
                if (ok) handler.onSuccess(out.toString());
                else handler.onFailure(out.toString());
                handler.onFinish();
            });
        }).start();
    }

    public void killRunningProcesses() {
        killed = running;
        Process p = process;
        if (p != null) p.destroy();
    }
}

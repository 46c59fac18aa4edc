// Stand-in for the Mp4Composer video composer, which no registry here serves. It is a renderer and
// is not rebuilt: start() copies the source to the output off the main thread, reporting progress
// by bytes, then completed (failed on an I/O error). It mirrors no frame, so flipHorizontal does
// nothing.
package com.daasuu.mp4compose.composer;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Mp4Composer {
    private final String srcPath;
    private final String destPath;
    private Listener listener;

    public interface Listener {
        void onProgress(double progress);

        void onCurrentWrittenVideoTime(long timeUs);

        void onCompleted();

        void onCanceled();

        void onFailed(Exception exception);
    }

    public Mp4Composer(String srcPath, String destPath) {
        this.srcPath = srcPath;
        this.destPath = destPath;
    }

    public Mp4Composer flipHorizontal(boolean flipHorizontal) {
        return this;
    }

    public Mp4Composer listener(Listener listener) {
        this.listener = listener;
        return this;
    }

    public Mp4Composer start() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = new FileInputStream(srcPath);
                     OutputStream out = new FileOutputStream(destPath)) {
                    long total = Math.max(1, in.available());
                    long written = 0;
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        written += read;
                        listener.onProgress(Math.min(1.0, written / (double) total));
                    }
                } catch (IOException e) {
                    listener.onFailed(e);
                    return;
                }
                listener.onCompleted();
            }
        }).start();
        return this;
    }
}

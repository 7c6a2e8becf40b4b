package com.tencent.ugc;

import android.graphics.Bitmap;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Part of the Tencent media SDK stand-in (a media engine that no registry serves): blank frames,
 * and output files written as the plain source bytes one after another, since nothing is encoded.
 */
final class Media {
    interface Progress {
        void on(float progress);
    }

    static Bitmap blank(int width, int height) {
        return Bitmap.createBitmap(Math.max(width, 1), Math.max(height, 1), Bitmap.Config.ARGB_8888);
    }

    static void concat(List<String> sources, String path, Progress progress, BooleanSupplier cancelled) throws IOException {
        long total = 0;
        for (String source : sources) {
            total += Files.size(Paths.get(source));
        }
        long done = 0;
        byte[] buffer = new byte[64 * 1024];
        try (OutputStream out = new FileOutputStream(path)) {
            for (String source : sources) {
                try (InputStream in = new FileInputStream(source)) {
                    int n;
                    while (!cancelled.getAsBoolean() && (n = in.read(buffer)) != -1) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress.on((float) done / total);
                    }
                }
            }
        }
    }

    static void writeImage(Bitmap bitmap, String path) throws IOException {
        try (OutputStream out = new FileOutputStream(path)) {
            boolean jpeg = path.toLowerCase().endsWith(".jpg") || path.toLowerCase().endsWith(".jpeg");
            bitmap.compress(jpeg ? Bitmap.CompressFormat.JPEG : Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

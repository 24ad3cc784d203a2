package com.cyvaria.myhouse1.util;

import android.content.Context;
import android.graphics.Typeface;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class UiUtils {
    /**
     * Typeface.createFromFile needs a path, so the raw resource is copied to a temp file in the
     * app's own cache, which no other app can write, first and deleted afterwards. Returns null if the directory can't be created or I/O fails.
     */
    public static Typeface FileStreamTypeface(int resId, Context ctx) {
        InputStream fin = ctx.getResources().openRawResource(resId);
        String expFile = ctx.getCacheDir().getAbsolutePath() + "/gmg_underground_tmp";

        File exportDir = new File(expFile);
        if (!(exportDir.exists()) && !exportDir.mkdirs()) return null;
        expFile += "/tmp.raw";
        try {
            int size = fin.available();
            byte[] buffer = new byte[size];
            BufferedOutputStream fout = new BufferedOutputStream(new FileOutputStream(expFile));
            int cnt = 0;
            // Loops until read returns 0 or less, so short reads still copy the whole stream.
            while ((cnt = fin.read(buffer)) > 0) {
                fout.write(buffer, 0, cnt);
            }
            fout.close();
            Typeface tf = Typeface.createFromFile(expFile);
            new File(expFile).delete();
            return tf;
        } catch (IOException ignored) { return null; }
        finally { try { fin.close(); } catch (IOException ignored) { } }
    }
}

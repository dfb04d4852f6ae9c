/*
 * Static file helpers built on byte streams: copy and move stream a file through a 1024-byte
 * buffer, delete wraps File.delete, and assetFilePath copies an app asset into internal storage
 * once. All of them report failure through a boolean or an exception instead of retrying.
 */
package com.jalbevex.listeningdevice.media.recorder;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final int BUFFER_LENGTH = 1024;

    /**
     * Copies, then deletes the source. It returns true only when the source delete succeeds, so a
     * failed delete after a full copy leaves both files and returns false.
     */
    public static boolean move(String from, String to){
        boolean isOk = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(from);
            out = new FileOutputStream(to);

            byte[] buffer = new byte[BUFFER_LENGTH];
            int readLength;
            while ((readLength = in.read(buffer)) != -1) {
                out.write(buffer, 0, readLength);
            }

            // The delete runs only after the read loop ends without an exception, so a failed copy
            // never removes the source.
            isOk = new File(from).delete();
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            safeCloseStreams(out, in);
        }

        return isOk;
    }

    public static boolean delete(String path){
        boolean isOk = false;
        try {
            isOk = new File(path).delete();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }

        return isOk;
    }

    public static boolean copy(String fromPath, String to) {
        boolean isOk = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(fromPath);
            out = new FileOutputStream(to);

            byte[] buf = new byte[BUFFER_LENGTH];
            int length;
            while ((length = in.read(buf)) != -1) {
                out.write(buf, 0, length);
            }

            // Set only after every byte has been written; any exception leaves it false and may
            // leave a partly written destination.
            isOk = true;
        } catch (FileNotFoundException e) {
            Log.d(TAG, e.getMessage());
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        } finally {
            safeCloseStreams(out, in);
        }

        return isOk;
    }

    /**
     * Closes the input, then flushes and closes the output. An IOException is logged instead of
     * thrown, so callers keep the result they had already computed.
     */
    private static void safeCloseStreams(OutputStream out, InputStream in) {
        try {
            if(in != null)
                in.close();

            if(out != null) {
                out.flush();
                out.close();
            }
        } catch (IOException e) {
            Log.d(TAG, e.getMessage());
        }
    }

    public static String assetFilePath(Context context, String assetName) throws IOException {
        File file = new File(context.getFilesDir(), assetName);
        // An existing non-empty file is reused without comparing it to the asset. An empty file is
        // copied again, so the copy runs on the first call and later calls just return the path.
        if (file.exists() && file.length() > 0) {
            return file.getAbsolutePath();
        }

        try (InputStream is = context.getAssets().open(assetName);
             OutputStream os = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                os.write(buffer, 0, read);
            }

            os.flush();
        }

        return file.getAbsolutePath();
    }
}

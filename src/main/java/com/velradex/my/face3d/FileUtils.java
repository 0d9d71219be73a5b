/*
 * Static file helpers that delete a path, write a Bitmap as PNG, and copy one file over another;
 * each catches its own failures and reports the outcome by its return value.
 */
package com.velradex.my.face3d;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;

class FileUtils {

    /**
     * Returns true when the file existed and delete() didn't throw, and false when no file exists
     * at the path.
     */
    static boolean deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            try {
                file.delete();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Returns the absolute path once the PNG is written, or null if creating, writing or flushing
     * fails; the quality of 100 has no effect, since PNG is lossless.
     */
    static String saveBitmap(Context context, Bitmap bitmap, String path) {
        String output = null;
        try {
            File file = new File(path);
            // createNewFile does nothing when the file already exists; FileOutputStream then
            // truncates it before writing.
            file.createNewFile();
            FileOutputStream stream = null;
            try {
                stream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                stream.flush();
                stream.close();
                output = file.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closed on failure too; a second close after success does nothing.
                if (stream != null) {
                    stream.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return output;
    }

    /**
     * Replaces destFile with a copy of sourceFile through file channels. It returns false for a
     * null destination, or when opening or transferring throws; IOExceptions from creating the
     * destination or closing the channels reach the caller.
     */
    static boolean copyFile(File sourceFile, File destFile) throws IOException {
        if (destFile == null) {
            return false;
        }
        if (destFile.exists()) {
            destFile.delete();
        }
        destFile.createNewFile();
        FileChannel source = null;
        FileChannel destination = null;
        try {
            source = new FileInputStream(sourceFile).getChannel();
            destination = new FileOutputStream(destFile).getChannel();
            // Copies up to source.size() bytes into the destination starting at position 0.
            destination.transferFrom(source, 0, source.size());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (source != null) {
                source.close();
            }
            if (destination != null) {
                destination.close();
            }
        }
    }

}

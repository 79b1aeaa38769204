/*
 * Persists a per-session map from ids to string arrays in the app cache directory, in one file
 * named after the session id with a .hardware extension. writeHardwareList serializes the whole
 * map with Java object serialization and readHardwareList reads it back; both refuse to run on the
 * main thread. isHardwareCacheExists checks for the file and has no thread check. I/O failures are
 * printed and swallowed, not thrown.
 */
package com.jalberix.gps_trace_orange.utils;

import android.content.Context;
import android.os.Looper;

import com.wialon.core.Session;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;

public class FileCache {
    private static final String HARDWARE_CACHE_FILE_EXTENSION = ".hardware";

    public static boolean isHardwareCacheExists(Context applicationContext) {

        // The path depends on the current session id, so after a new session the earlier file is
        // no longer found.
        String cacheFilePath = applicationContext.getCacheDir() + File.separator+ Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;
        File hardwareFile = new File(cacheFilePath);
        return hardwareFile.exists();
    }

    public static void writeHardwareList(Context applicationContext, Map<Long, String[]> hardwareList) {
        // Disk I/O is refused on the UI thread by throwing, so callers need a background thread.
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }

        String cacheFilePath = applicationContext.getCacheDir() + File.separator+ Session.getInstance().getId() + HARDWARE_CACHE_FILE_EXTENSION;

        CacheFileFilter filter = new CacheFileFilter(HARDWARE_CACHE_FILE_EXTENSION);
        String[] fileList = applicationContext.getCacheDir().list(filter);

        for (String aFileList : fileList){
            File file = new File(applicationContext.getCacheDir() + File.separator + aFileList);
        }

        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = new FileOutputStream(cacheFilePath);
            oos = new ObjectOutputStream(fos);
            // The whole map goes in as one object, and opening FileOutputStream truncates the
            // file, so each write replaces the earlier contents.
            oos.writeObject(hardwareList);
            fos.flush();
        }
        catch(IOException e){
            e.printStackTrace();
        }
        finally {
            try {
                // Closing the object stream first pushes out its buffered data before the file
                // stream is closed.
                if (oos != null)
                    oos.close();
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public static Map<Long, String[]> readHardwareList(Context applicationContext) {
        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            throw new IllegalThreadStateException("Should not be called in UI thread");
        }
        // Starts empty, so a missing or unreadable file, or a class that cannot be found, yields
        // an empty map instead of null.
        Map<Long, String[]> hardwareList = new HashMap<>();
        String cacheFilePath = applicationContext.getCacheDir() + File.separator+Session.getInstance().getId()+ HARDWARE_CACHE_FILE_EXTENSION;

        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(cacheFilePath);
            in = new ObjectInputStream(fis);
            // The cast is not checked against the key and value types at runtime, so mismatched
            // entries would fail only when they are used.
            hardwareList = (Map<Long, String[]>) in.readObject();
        }
        catch(IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        finally {
            try {
                if (in != null)
                    in.close();
                if (fis != null)
                    fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return hardwareList;
    }

    private static class CacheFileFilter implements FilenameFilter {
        private String ext;

        public CacheFileFilter(String ext) {
            this.ext = ext;
        }

        @Override
        public boolean accept(File dir, String name) {
            // Matches on the suffix alone, so every cache file ending in .hardware passes,
            // whichever session wrote it.
            return name.endsWith(ext);
        }
    }
}

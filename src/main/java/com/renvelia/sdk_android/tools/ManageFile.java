package com.renvelia.sdk_android.tools;

import android.content.Context;

import java.io.File;
import java.util.concurrent.Semaphore;

/**
 * Class to manage files in the Android filesystem.
 */
public class ManageFile
{
    private Semaphore mutexRead;
    private static String TAG = "ManageFile";

    /**
     * Created eagerly when the class loads; every caller shares this one instance and its
     * semaphore.
     */
    private static ManageFile ourInstance = new ManageFile();

    public static ManageFile getInstance() {
        return ourInstance;
    }

    private ManageFile() {
        // One permit, so deleteFile calls on this instance run one at a time.
        mutexRead = new Semaphore(1);
    }

    public File getFile(Context context, String path){
        // Paths are relative to the app's external files directory. If that directory is null,
        // java.io.File treats the path as relative to the working directory.
        return new File(context.getExternalFilesDir(null), path);
    }

    /* Checks if the file exists in the app's external files directory */
    private boolean hasExternalStoragePrivateFile(Context c, String path) {
        File file = new File(c.getExternalFilesDir(null), path);
        return file.exists();
    }

    /**
     * Delete a file in the external filesystem.
     * @param c
     * @param path
     * @throws InterruptedException
     */
    private void deleteExternalStoragePrivateFile(Context c, String path) throws InterruptedException {
        File file = new File(c.getExternalFilesDir(null), path);
        file.delete();
    }

    /**
     * Delete a file.
     * @param context
     * @param path
     * @throws InterruptedException
     */
    public void deleteFile(Context context, String path) throws  InterruptedException{
        mutexRead.acquire();
        deleteExternalStoragePrivateFile(context, path);
        mutexRead.release();
    }

    /**
     * Get file size in Bytes.
     *
     * @param filePath
     * @return the file size in B.
     */
    static public long getSizeBytes(String filePath){
        File f = new File(filePath);
        // File.length() returns 0 for a missing file, so the size helpers cannot tell an absent
        // file from an empty one.
        return f.length();
    }

    /**
     * Get file size in Kylo bytes.
     * @param filePath
     * @return the file size in KB
     */
    static public long getSizeKB(String filePath){
        // Integer division truncates, e.g. 1500 B gives 1 KB and 1023 B gives 0.
        return getSizeBytes(filePath) / 1024;
    }

    /**
     * Get file size in Mega bytes.
     * @param filePath file's path to get its size.
     * @return the file size in MB.
     */
    static public long getSizeMB(String filePath){
        // Truncates twice, e.g. 2,000,000 B gives 1953 KB, then 1 MB.
        return getSizeKB(filePath) / 1024;
    }

}

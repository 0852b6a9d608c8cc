/*
 * Deletes the given files and folders on a background thread, then calls the optional listener on
 * the UI thread. Plain files are removed with File.delete and folders recursively with Commons IO.
 * Each entry is tried even when an earlier one fails. The listener has to be set before the task
 * completes, or no callback is made.
 */
package com.lanrovan.filemanager.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrovan.filemanager.cl.ExecutionListener;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

//для удаления файлов. реализован через callback
public class DeleteTask extends AsyncTask {

    private ArrayList<File> files;
    public Activity activity;
    private ExecutionListener executionListener;
    private boolean failed = false;

    public DeleteTask(Activity activity, ArrayList<File> selectedFiles) {
        this.files = selectedFiles;
        this.activity = activity;
    }

    public void setListener(ExecutionListener listener) {
        this.executionListener = listener;
    }

    // true once a folder could not be deleted whole
    public boolean isFailed() {
        return failed;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        for (File file : files) {
            try {
                // The boolean returned by delete is not checked, so only an exception from
                // deleteDirectory sets failed.
                if (file.isFile()) {
                    file.delete();
                }else {
                    FileUtils.deleteDirectory(file);
                }
            } catch (IOException e) {
                // The error is logged and the loop moves on to the next entry.
                Log.d("info", e.toString());  // сообщение об ошибке в logcat
                failed = true;
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);
        if (executionListener != null) {
            // Runs on the UI thread after doInBackground, so the listener can read isFailed and
            // update views.
            executionListener.onExecuted();   // вызываем через callback
        }
    }
}

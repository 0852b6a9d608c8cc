package com.lanrovan.filemanager.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;

import com.lanrovan.filemanager.cl.ExecutionListener;
import com.lanrovan.filemanager.cl.Identifiers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;

//для вырезки-вставки и копирования-вставки
public class CutCopyTask extends AsyncTask {
    private ArrayList<File> files;
    private File toDirectory;
    public Activity activity;
    private ExecutionListener executionListener;
    private int ACTION;
    private boolean failed = false;

    public CutCopyTask(Activity activity, ArrayList<File> selectedFiles, File toDirectory, int ACTION) {
        this.files = selectedFiles;
        this.activity = activity;
        this.toDirectory = toDirectory;
        this.ACTION = ACTION;
    }

    // копируем файл
    public static void copy(File in, File out) throws IOException {
        // Opening the output would empty the source before it is read.
        if (in.getCanonicalPath().equals(out.getCanonicalPath())) {
            throw new IOException("Source '" + in + "' and destination '" + out + "' are the same");
        }
        FileInputStream fis  = new FileInputStream(in);
        try {
            FileOutputStream fos = new FileOutputStream(out);
            try {
                byte[] buf = new byte[1024];
                int i = 0;
                while ((i = fis.read(buf)) > 0) {
                    fos.write(buf, 0, i);
                }
            } finally {
                fos.close();
            }
        } finally {
            fis.close();
        }
    }
    public void setListener(ExecutionListener listener) {
        this.executionListener = listener;
    }

    // true once an entry could not be copied or moved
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
            Log.d("info", "copy " + file.getName());
            try {
                // An entry with the same name in the destination is overwritten.
                File dest = new File(toDirectory, file.getName());
                if (file.isFile()) {
                    copy(file, dest);
                    //существует ли файл после копирования. если все успешно - удаляем его. если не успешно , чтобы не потерять данные файл остается на прежнем месте
                    if (dest.exists() && ACTION == Identifiers.ACTION_CUT) {
                        file.delete();
                    }
                }else {
                    // A folder moved into itself would be deleted together with its copy.
                    if (ACTION == Identifiers.ACTION_CUT && dest.getCanonicalPath().startsWith(file.getCanonicalPath() + File.separator)) {
                        throw new IOException("Cannot move '" + file + "' into itself");
                    }
                    FileUtils.copyDirectory(file, dest);
                    //существует ли папка после копирования. если все успешно - удаляем ее
                    if (dest.exists() && ACTION == Identifiers.ACTION_CUT) {
                        FileUtils.deleteDirectory(file);
                    }
                }
            } catch (IOException e) {
                Log.d("info", e.toString());
                failed = true;
            }
        }
        return null;
    }
    @Override
    protected void onPostExecute(Object object) {
        super.onPostExecute(object);
        Log.d("info", "onPostExecute");
        if (executionListener != null) {
            executionListener.onExecuted();
        }
    }
}

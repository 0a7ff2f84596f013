package com.pelmerio.globallib.util;

import android.content.Context;
import android.os.AsyncTask;
import android.text.format.Formatter;

import com.pelmerio.globallib.app.PreloaderDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a file, a directory tree or a given InputStream to a destination, showing byte progress
 * in a dialog and reporting success through OnTaskListener.
 */
public class CopyFilesTask extends AsyncTask<Void, Integer, Boolean> {
    private Context context;
    private PreloaderDialog preloader;
    private File source, destination;
    private InputStream inputStreamSource;
    private long totalBytes = 0;
    private long byteCount = 0;
    private OnTaskListener onTaskListener = null;
    private String title = null;
    public interface OnTaskListener {
        public void onCompleted(boolean status);
    }
    
    public CopyFilesTask(Context context) {
        this.context = context;
        this.preloader = new PreloaderDialog(context);
    }

    // Copiar o arquivo.
    private void writeFile(File src, File dest) throws IOException, InterruptedException {
        // Obter o fluxo de entrada e saída.
        InputStream is = inputStreamSource != null ? inputStreamSource : new FileInputStream(src);
        // When inputStreamSource is set it is read instead of src for every file written.
        OutputStream os = new FileOutputStream(dest);
        
        // Transferir bytes da origem para o destino.
        byte[] buf = new byte[4096];
        int len;
        // read returns -1 at end of stream; the loop also stops on a zero-length read.
        while ((len = is.read(buf)) > 0) {
            os.write(buf, 0, len);
            // publishProgress carries no values; onProgressUpdate reads byteCount and totalBytes
            // directly.
            byteCount += len;
            // Atualizar o preloader.
            publishProgress();
        }
        
        // Fechar os fluxos.
        os.flush();
        os.close();
        is.close();
        // A final update after closing so the dialog shows the finished count.
        publishProgress();
    }

    // Copiar arquivo (e diretórios).
    private void copyFiles(File src, File dest) throws IOException, InterruptedException {
        // src may be null only when an input stream was provided; that case is copied as a single
        // file. So is a missing src, whose FileNotFoundException makes the task report false.
        if ((src == null && inputStreamSource != null) || !src.isDirectory()) {
            // Escrever o arquivo.
            writeFile(src, dest);
        }
        else if (src.isDirectory()) {
            // Criar o diretório.
            if (!dest.isDirectory()) dest.mkdirs();
            
            // Copiar todos os arquivos dentro do diretório.
            for(File f : src.listFiles()) {
                // Subdirectories recurse; each destination directory is created on entry.
                if (f.isDirectory()) {
                    copyFiles(f, new File(dest.getPath() + "/" + f.getName()));
                }
                else if (f.isFile()) {
                    writeFile(f, new File(dest.getPath() + "/" + f.getName()));
                }
            }
        }
    }
    
    // Obter o total de bytes.
    private void calculateTotalSize(File file, boolean newStart) throws FileNotFoundException {
        // Only the top call resets the counters; recursive calls pass false so sizes across the
        // tree accumulate.
        if (newStart) {
            totalBytes = 0;
            byteCount = 0;
        }
        // Obter o tamanho do novo fluxo.
        if (file == null && inputStreamSource != null) {
            try {
                // available() reports only what can be read without blocking, so the total may be
                // below the stream's length and the count can exceed it.
                totalBytes = inputStreamSource.available();
            }
            catch(IOException ex) { ex.printStackTrace(); }
            return;
        }
        // Arquivo/diretório não existe.
        if (!file.exists()) throw new FileNotFoundException();
        // A origem é um diretório.
        if (file.isDirectory()) {
            // Varrer todos os arquivos/diretórios dentro do diretório.
            for(File f : file.listFiles()) {
                // A origem corresponde a um diretório.
                if (f.isDirectory()) calculateTotalSize(f, false);
                // A origem corresponde a um arquivo.
                else if (f.isFile()) totalBytes += f.length();
            }
        }
        // A origem é um arquivo.
        else if (file.isFile()) {
            totalBytes = file.length();
        }
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        try {
            // Executar a cópia dos arquivos.
            copyFiles(source, destination);
            return true;
        }
        catch(IOException ex) { ex.printStackTrace(); }
        catch(InterruptedException ex) { ex.printStackTrace(); }
        return false;
    }
    
    @Override
    protected void onPostExecute(Boolean result) {
        super.onPostExecute(result);
        preloader.close();
        // Runs on the UI thread after the dialog is closed.
        if (onTaskListener != null) onTaskListener.onCompleted(result);
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // Mostrar preloader.
        preloader.setTitle (title != null ? title : StringUtils.getString(context, "copying_files"));
        try {
            // Runs on the UI thread before doInBackground. A missing source is logged and the
            // dialog still opens.
            calculateTotalSize(source, true);
            preloader.setProgress(byteCount, totalBytes);
            preloader.setCounter(Formatter.formatFileSize(context, byteCount) + "/" 
                    + Formatter.formatFileSize(context, totalBytes));
        }
        catch(FileNotFoundException ex) { ex.printStackTrace(); }
        preloader.show();
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        super.onProgressUpdate(values);
        preloader.setProgress(byteCount, totalBytes);
        preloader.setCounter(Formatter.formatFileSize(context, byteCount) + "/" 
                + Formatter.formatFileSize(context, totalBytes));
    }
    
    public File getSource() {
        return source;
    }

    public void setSource(String path) {
        this.source = new File(path);
    }
    
    public File getDestination() {
        return destination;
    }

    public void setDestination(String path) {
        this.destination = new File(path);
    }
    
    public void setSource(File source) {
        this.source = source;
    }

    public void setDestination(File destination) {
        this.destination = destination;
    }
    
    public InputStream getInputStreamSource() {
        return inputStreamSource;
    }
    
    public void setInputStreamSource(InputStream inputStream) {
        inputStreamSource = inputStream;
    }
    
    public void setOnTaskListener(OnTaskListener onTaskListener) {
        this.onTaskListener = onTaskListener;
    }
    
    public String getTitle() {
        return title;
    }
    
    public void setTitle(String title) {
        this.title = title;
    }
}

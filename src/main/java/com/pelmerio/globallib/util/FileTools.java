package com.pelmerio.globallib.util;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.util.Stack;

/**
 * Static file helpers; most errors are logged and reported as false, empty or no result rather
 * than thrown.
 */
public class FileTools {
    /**
     * Copiar o arquivo de um local para o outro. Não precisa existir no destino.
     * @param src Arquivo de origem.
     * @param dst Arquivo de destino.
     * @return TRUE = Cópia realizada com sucesso. FALSE = Erro ao copiar.
     */
    public static boolean copy(File src, File dst) {
        // A missing source returns false without touching dst.
        if (!src.exists()) return false;
        // A folder is copied with all it holds into a new folder dst, never into itself.
        if (src.isDirectory()) {
            File[] children = src.listFiles();
            if (children == null || (dst.getPath() + File.separator).startsWith(src.getPath() + File.separator) || !dst.mkdirs()) return false;
            boolean copied = true;
            for (File child : children) copied &= copy(child, new File(dst, child.getName()));
            return copied;
        }
        
        try {
            // Obter os canais de leitura e gravação do arquivo.
            FileChannel inChannel = new FileInputStream(src).getChannel();
            // Opening the output creates dst or truncates an existing one.
            FileChannel outChannel = new FileOutputStream(dst).getChannel();
            
            // Transferir os bytes.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            
            // Fechar os arquivos.
            inChannel.close();
            outChannel.close();
            return true;
        }
        catch(IOException ex) { ex.printStackTrace(); }
        return false;
    }
    
    /**
     * Copiar o arquivo de um local para o outro. Não precisa existir no destino.
     * @param src Caminho para o arquivo de origem.
     * @param dst Caminho para o arquivo de destino.
     * @return TRUE = Cópia realizada com sucesso. FALSE = Erro ao copiar.
     */
    public static boolean copy(String src, String dst) {
        return copy(new File(src), new File(dst));
    }
    
    /**
     * Mover o arquivo de um local para o outro.
     * @param src Arquivo de origem.
     * @param dst Arquivo de destino.
     * @return TRUE = Arquivo movido com sucesso. FALSE = Erro ao mover.
     */
    public static boolean move(File src, File dst) {
        boolean moved = copy(src, dst);
        // The source goes only once the copy is whole.
        if (moved && src.exists()) src.delete();
        return moved;
    }
    
    /**
     * Mover o arquivo de um local para o outro.
     * @param src Caminho para o arquivo de origem.
     * @param dst Caminho para o arquivo de destino.
     * @return TRUE = Arquivo movido com sucesso. FALSE = Erro ao mover.
     */
    public static boolean move(String src, String dst) {
        return move(new File(src), new File(dst));
    }
    
    /**
     * Excluir um arquivo ou diretório.
     * @param file Objeto do arquivo/diretório a ser excluído.
     */
    public static void delete(File file) {
        // A null or missing path is a no-op.
        if (file == null || !file.exists()) return;
        File[] children;
        // A directory that cannot be listed gives null children and keeps them.
        if (file.isDirectory() && (children = file.listFiles()) != null) {
            // Children go first because File.delete fails on a non-empty directory.
            for(File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
    
    /**
     * Excluir um arquivo ou diretório.
     * @param path Caminho para o arquivo ou diretório para ser excluído.
     */
    public static void delete(String path) {
        delete(new File(path));
    }
    
    /**
     * Contar a quantidade de diretórios no caminho selecionado.
     * @param path Caminho para a pasta raiz a ser contada.
     * @param recursive TRUE define que serão contados arquivos em subdiretórios e FALSE 
     * contará apenas o diretório no caminho selecionado.
     * @return Quantidade de diretórios em um caminho selecionado.
     */
    public static int countDirs(File path, boolean recursive) {
        // listFiles gives null for non-directories or unreadable paths, counted as 0.
        File[] children = path.listFiles();
        if (children == null) return 0;
        int qty = 0;
        for(File child : children) {
            if (child.isDirectory()) {
                qty += recursive ? 1 + countDirs(child, recursive) : 1;
            }
        }
        return qty;
    }
    
    /**
     * Obter o tamanho em bytes de um arquivo ou diretório.
     * @param file Objeto File para o arquivo ou diretório.
     * @return Tamanho do arquivo ou diretório em bytes.
     */
    public static long getSize(File file) {
        // Arquivo não existe (nulo).
        if (file == null) return 0;
        
        // Arquivo.
        if (file.isFile()) return file.length();
        
        // Obter o tamanho do diretório.
        long size = 0;
        // An explicit stack walks the tree without recursion; the order does not matter for a sum.
        // A path that is neither a file nor a readable directory ends as 0.
        Stack<File> dirs = new Stack<File>();
        dirs.clear();
        dirs.push(file);
        while(!dirs.isEmpty()) {
            File f = dirs.pop();
            File[] children = f.listFiles();
            // Unreadable directories are skipped.
            if (children == null) continue;
            for(File child : children) {
                if (child.isDirectory()) {
                    dirs.push(child);
                }
                else {
                    size += child.length();
                }
            }
        }
        return size;
    }
    
    /**
     * Ler o conteúdo do arquivo.
     * @param filepath Caminho do arquivo para ser lido.
     * @return String com o conteúdo do arquivo ou vazia se ocorrer uma exceção.
     */
    public static String readFile(String filepath) {
        // Returns "" on failure, so an empty result cannot tell an empty file from an error.
        String output = "";
        try {
            FileInputStream fileInputStream = new FileInputStream(filepath);
            output = readFile(fileInputStream);
            fileInputStream.close();
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return output;
    }
    
    /**
     * Obter o texto de um InputStream.
     * @param is InputStream contendo o texto.
     * @return String com o texto ou vazia se ocorrer uma exceção.
     */
    public static String readFile(InputStream is) {
        String output = "";
        // InputStreamReader decodes with the platform default charset.
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(is));
        try {
            StringBuilder stringBuilder = new StringBuilder();
            char[] buffer = new char[4096];
            // Appends each chunk until read returns -1 at end of stream.
            for (int read; (read = bufferedReader.read(buffer, 0, buffer.length)) > 0; stringBuilder.append(buffer, 0, read));
            output = stringBuilder.toString();
            bufferedReader.close();
        }
        catch (IOException ex) { ex.printStackTrace(); }
        return output;
    }
    
    /**
     * Gravar uma string em um arquivo. O arquivo será sobrescrito se já existir ou 
     * criado imediatamente.
     * @param path Caminho para o arquivo a ser gravado.
     * @param txt String contendo o conteúdo para o arquivo.
     */
    public static void writeStringToFile(String path, String txt) {
        try {
            // FileWriter uses the platform default charset and truncates an existing file.
            BufferedWriter bw = new BufferedWriter(new FileWriter(path));
            bw.write(txt);
            bw.close();
        }
        catch(IOException ex) { ex.printStackTrace(); }
    }
    
    /**
     * Gravar um bytes array em um arquivo. O arquivo será sobrescrito se já existir ou 
     * criado imediatamente.
     * @param path Caminho para o arquivo a ser gravado.
     * @param data Bytes contendo o conteúdo para o arquivo.
     */
    public static void writeByteArrayToFile(String path, byte[] data) {
        try {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(path));
            bos.write(data);
            bos.close();
        }
        catch(FileNotFoundException ex) { ex.printStackTrace(); }
        catch(IOException ex) { ex.printStackTrace(); }
    }
    
    /**
     * Apagar todos os arquivos dentro do diretório requerido e de seus subdiretórios.
     * @param path Caminho para o diretórios raiz.
     * @return <code>true</code> se não ocorrer uma exceção.
     */
    public static boolean emptyDirs(String path) {
        try {
            File rootDir = new File(path);
            if (rootDir.exists() && rootDir.isDirectory()) {
                // Only files are deleted; the directory tree itself is left in place.
                for(File f : rootDir.listFiles()) {
                    if (f.isDirectory()) emptyDirs(f.getPath());
                    else if (f.isFile()) f.delete();
                }
            }
            return true;
        }
        catch(Exception ex) { ex.printStackTrace(); }
        return false;
    }
    
    /**
     * Obter nome de arquivo único.
     * @param filename Nome do arquivo com a extensão (nome.extensão).
     * @param dir Caminho para a pasta.
     * @return Objeto referenciado ao arquivo (arquivo ainda não existe nesse momento). 
     */
    public static File getUniqueFilename(String filename, String dir) {
        File file = new File(dir, filename);
        int count = 1;
        // Only regular files count as taken, so a directory with the same name does not trigger a
        // suffix.
        while (file.isFile()) {
            // The regex matches from the first dot to the end and is applied to the original name
            // each time: "photo.jpg" gives "photo (1).jpg", then "photo (2).jpg"; "a.tar.gz" gives
            // "a (1).tar.gz"; a name without a dot, "notes", gives "notes (1)".
            file = new File(dir, filename.replaceFirst("(\\..+)?$", " (" + (count++) + ")$1"));
        }
        return file;
    }
    
    /**
     * Verificar se o arquivo existe na pasta assets.
     * @param ctx Objeto contexto atual.
     * @param filepath Caminho do arquivo.
     * @return TRUE = Arquivo existe. FALSE = Arquivo não existe.
     */
    public static boolean assetExists(Context ctx, String filepath) {
        try {
            // Opening is the existence test; the stream is closed at once.
            InputStream is = ctx.getAssets().open(filepath);
            is.close();
            return true;
        }
        catch(FileNotFoundException ex) { ex.printStackTrace(); }
        catch(IOException ex) { ex.printStackTrace(); }
        return false;
    }
    
    /**
     * Obter o tamanho formatado em bytes, KB, MB, GB ou TB de acordo com o tamanho informado.
     * @param bytes Quantidade de bytes.
     * @return String com tamanho formatado.
     */
    public static String formatBytes(long bytes) {
        // Zero and negative values both give "0 bytes".
        if (bytes <= 0) return "0 bytes";
        final String[] units = new String[] { "bytes", "KB", "MB", "GB", "TB" };
        // The index is the whole power of 1024 below the value: 1536 gives a ratio of about 1.06,
        // so index 1 and "1.50 KB".
        int digitGroups = (int) (Math.log10(bytes)/Math.log10(1024));
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%.2f", bytes/Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }
}

package com.pelmerio.globallib.util;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * In-memory LRU cache of decoded bitmaps, keyed by the MD5 of the file path.
 */
public class BitmapCache {
    private LruCache<String, Bitmap> memoryCache;
    
    public BitmapCache() {
        // Calcular o tamanho máximo da memória cache por app.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // One eighth of the heap limit, in KB; a 256 MB limit gives 262144 KB and a 32768 KB
        // cache.
        final int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            // Entry size must be in KB to match the capacity computed above.
            @SuppressLint("NewApi")
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // O método sizeOf é usado para calcular o tamanho da imagem em kilobytes.
                return bitmap.getByteCount() / 1024;
            }
        };
    }
    
    /**
     * Carregar uma imagem Bitmap a partir do caminho informado do arquivo.
     * @param path Caminho do arquivo em disco.
     * @param reqWidth Largura para a imagem a ser redimensionada.
     * @param reqHeight Altura para a imagem a ser redimensionada.
     * @return Bitmap ou null em caso de erro.
     */
    public Bitmap load(String path, int reqWidth, int reqHeight) {
        try {
            // Fazer o hash do nome da imagem.
            String key = StringUtils.md5(path);
            
            // Recuperar a imagem a partir do cache.
            Bitmap bitmap = memoryCache.get(key);
            // A cached bitmap is returned whatever reqWidth and reqHeight are, since the key
            // depends only on the path.
            if (bitmap != null) return bitmap;
            
            // Criar a imagem bitmap.
            bitmap = BitmapUtils.getBitmap(path, reqWidth, reqHeight);
            // Failed decodes are not cached, so the next call tries again.
            if (bitmap == null) return null;
            
            // Adicionar o bitmap no cache.
            memoryCache.put(key, bitmap);
            return bitmap;
        }
        catch(Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }
}

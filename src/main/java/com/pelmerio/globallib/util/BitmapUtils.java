package com.pelmerio.globallib.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;

/**
 * Static helpers to read image sizes, decode with downsampling, scale, rotate, crop and save
 * bitmaps.
 */
public class BitmapUtils {
    /**
     * Obter o tamanho (largura e altura) de um arquivo de imagem.
     * @param path Caminho para o arquivo de imagem.
     * @return Número vetor contendo a largura e a altura da imagem.
     */
    public static int[] getBitmapSize(String path) {
        // Declarar o objeto opções.
        BitmapFactory.Options options = new BitmapFactory.Options();

        /* 
         * inJustDecodeBounds = true retorna nulo ao carregar o bitmap do arquivo, 
         * mas calcula outWidth e outHeight.
         */
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds set only outWidth and outHeight are filled; if the file cannot
        // be decoded they are -1.
        BitmapFactory.decodeFile(path, options);

        // Retornar o tamanho/dimensões da imagem.
        return new int[] { options.outWidth, options.outHeight };
    }
    
    /**
     * Obter o tamanho (largura e altura) de um arquivo de imagem dentro da pasta assets.
     * @param ctx Objeto contexto atual.
     * @param path Caminho para o arquivo de imagem.
     * @return Número vetor contendo a largura e a altura da imagem.
     */
    public static int[] getBitmapSize(Context ctx, String path) {
        // Declarar o objeto opções do bitmap.
        BitmapFactory.Options options = new BitmapFactory.Options();

        // Considerar apenas os dados do bitmap, ignorando a própria imagem.
        options.inJustDecodeBounds = true;

        // If the asset cannot be opened the error is logged and the unset bounds are returned.
        try {
            // Abrir o arquivo e checar o tamanho da imagem.
            InputStream is = ctx.getAssets().open(path);
            BitmapFactory.decodeStream(is, null, options);
            is.close();
        }
        catch(IOException ex) {
            ex.printStackTrace();
        }

        // Retornar o tamanho/dimensões da imagem.
        return new int[] { options.outWidth, options.outHeight };
    }
    
    /**
     * Redimensionar a imagem bitmap para uma potência de duas vezes mais próxima da largura e da altura informadas.
     * @param options Objeto opções com a especificação para o bitmap.
     * @param reqWidth Largura requerida para a imagem a ser redimensionada.
     * @param reqHeight Altura requerida para a imagem a ser redimensionada.
     * @return Valor escalar.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Tamanho bruto da imagem.
        final int height = options.outHeight; 
        final int width = options.outWidth;
        
        // Valor escalar (1 = valor inicial de redimensionamento).
        int inSampleSize = 1;
        
        // An image already within the requested size in both dimensions is decoded at full size
        // with a factor of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;
            
            // Calcular o valor escalar mais alto que será uma potência de 2. Isso mantem
            // a largura e a altura iguais ou maiores do que os valores requeridos.
            while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
                // Doubling keeps the factor a power of two. Example: 4000x3000 with 1000x1000
                // gives halves 2000x1500; 1500/2 = 750 < 1000 stops the loop at 2, so the decode
                // is 2000x1500.
                inSampleSize *= 2;
            }
        }
        
        // Retornar o valor escalar.
        return inSampleSize;
    }
    
    /**
     * Obter a imagem bitmap redimensionada usando a amostra de tamanho baseada nas dimensões informadas.
     * @param path Caminho para o arquivo de imagem.
     * @param reqWidth Largura requerida para a imagem a ser redimensionada.
     * @param reqHeight Altura requerida para a imagem a ser redimensionada.
     * @return Objeto bitmap.
     */
    public static Bitmap getBitmap(String path, int reqWidth, int reqHeight) {
        // Primeiro decodificar os bounds de tamanho do arquivo de imagem.
        final BitmapFactory.Options options = new BitmapFactory.Options();
        
        /* 
         * inJustDecodeBounds = true retorna nulo ao carregar o bitmap do arquivo, 
         * mas calcula outWidth e outHeight.
         */
        options.inJustDecodeBounds = true;
        // The first pass reads only the dimensions so the sample size is chosen before any pixels
        // are allocated.
        BitmapFactory.decodeFile(path, options);
        
        // Calcular o tamanho correto da amostra.
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        
        // Agora decodificar o bitmap com a amostra de tamanho informada.
        options.inJustDecodeBounds = false;
        // Returns null if the file cannot be decoded.
        return BitmapFactory.decodeFile(path, options);
    }
    
    /**
     * Carregar e retornar o mapa de bits de uma imagem contida dentro da pasta 
     * assets da aplicação.
     * @param ctx Objeto contexto atual.
     * @param path Caminho do arquivo de imagem.
     * @return Objeto bitmap ou <code>null</code> em caso de exceção.
     */
    public static Bitmap getBitmap(Context ctx, String path) {
        // Returns null on any failure, including a missing asset.
        try {
            InputStream is = ctx.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            return bitmap;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Carregar e retornar o mapa de bits de uma imagem contida dentro da pasta 
     * assets da aplicação.
     * @param ctx Objeto contexto atual.
     * @param path Caminho do arquivo de imagem.
     * @param reqWidth Largura em pixels para a imagem.
     * @param reqHeight Altura em pixels para a imagem.
     * @return Objeto bitmap ou <code>null</code> em caso de exceção.
     */
    public static Bitmap getBitmap(Context ctx, String path, int reqWidth, int reqHeight) {
        try {
            InputStream is = ctx.getAssets().open(path);
            
            final BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(is, null, options);
            options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
            options.inJustDecodeBounds = false;
            // The bounds pass consumed the stream, so the asset is closed and opened again for the
            // pixel decode.
            is.close();
            
            is = ctx.getAssets().open(path);
            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
            is.close();
            return bitmap; 
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Obter o tamanho escalado que manteria a proporção original da imagem.
     * @param actualWidth Largura atual da imagem.
     * @param actualHeight Altura atual da imagem.
     * @param width Largura para a imagem escalada. Ao definir o valor como 0 (zero) o mesmo será calculado 
     * proporcionalmente de acordo com os demais valores.
     * @param height Altura para a imagem escalada. Ao definir o valor como 0 (zero) o mesmo será calculado 
     * proporcionalmente de acordo com os demais valores.
     * @return O tamanho escalado da imagem contido em um vetor de largura e altura.
     */
    public static int[] getScaledSize(int actualWidth, int actualHeight, int width, int height) {
        // With only one dimension given, the other comes from the aspect ratio and is rounded.
        // Example: 1000x500 with width 200 gives height round(500 * 0.2) = 100, then width
        // round(1000 * 0.2) = 200. If both or neither is given they are returned as passed.
        if (width > 0 && height == 0) {
            // Cálculos a partir da largura.
            height = Math.round((float)actualHeight * ((float)width / (float)actualWidth));
            width = Math.round((float)actualWidth * ((float)height / (float)actualHeight));
        }
        else if (width == 0 && height > 0) {
            // Cálculos a partir da altura.
            width = Math.round((float)actualWidth * ((float)height / (float)actualHeight));
            height = Math.round((float)actualHeight * ((float)width / (float)actualWidth));
        }
        return new int[] { width, height };
    }
    
    /**
     * Obter o tamanho escalado que manteria a proporção original da imagem.
     * @param actualWidth Largura atual da imagem.
     * @param actualHeight Altura atual da imagem.
     * @param width Largura para a imagem. Ao definir o valor como 0 (zero) o mesmo será calculado 
     * proporcionalmente de acordo com os demais valores.
     * @param height Altura para a imagem Ao definir o valor como 0 (zero) o mesmo será calculado 
     * proporcionalmente de acordo com os demais valores.
     * @return O tamanho escalado da imagem contido em um vetor de largura e altura.
     */
    public static float[] getScaledSize(float actualWidth, float actualHeight, float width, float height) {
        // Same rule as the int version, without rounding.
        if (width > 0 && height == 0) {
            // Cálculos a partir da largura.
            height = (actualHeight * (width / actualWidth));
            width = (actualWidth * (height / actualHeight));
        }
        else if (width == 0 && height > 0) {
            // Cálculos a partir da altura.
            width = (actualWidth * (height / actualHeight));
            height = (actualHeight * (width / actualWidth));
        }
        return new float[] { width, height };
    }
    
    /**
     * Obter a imagem redimensionada a partir do arquivo de carregou seu bitmap. O tamanho pode ser definido 
     * como 0 (zero) e desse forma ele será calculado proporcionalmente.
     * @param path Caminho do arquivo de imagem para ser carregado.
     * @param width Largura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a largura 
     * será declarada proporcionalmente pela altura (usada como referência).
     * @param height Altura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a altura 
     * será declarada proporcionalmente pela largura (usada como referência).
     * @return Objeto bitmap contendo a imagem redimensionada.
     */
    public static Bitmap getScaledBitmap(String path, int width, int height) {
        // Obter a largura e altura propocional.
        if (width == 0 && height == 0) return null;
        // Both zero returns null above. The missing dimension takes the given value, so the
        // sampled decode targets a square of that size and the exact proportional size is applied
        // afterwards.
        int reqWidth = width > 0 ? width : height;
        int reqHeight = height > 0 ? height : width;
        
        // Carregar o arquivo bitmap usando os tamanhos já proporcionais.
        Bitmap bitmapOld = getBitmap(path, reqWidth, reqHeight);
        // A failed decode passes through as null.
        return getScaledBitmap(bitmapOld, width, height);
    }
    
    /**
     * Obter a imagem redimensionada a partir de um bitmap existente. O tamanho pode ser definido 
     * como 0 (zero) e desse forma ele será calculado proporcionalmente.
     * @param bitmap Objeto bitmap existente.
     * @param width Largura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a largura 
     * será declarada proporcionalmente pela altura (usada como referência).
     * @param height Altura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a altura 
     * será declarada proporcionalmente pela largura (usada como referência).
     * @return Objeto bitmap contendo a imagem redimensionada.
     */
    public static Bitmap getScaledBitmap(Bitmap bitmap, int width, int height) {
        // Null input gives null, so a failed decode upstream simply propagates.
        if (bitmap == null) return null;
        int[] size = getScaledSize(bitmap.getWidth(), bitmap.getHeight(), width, height);
        // Filtering is on for smoother results when scaling.
        return Bitmap.createScaledBitmap(bitmap, size[0], size[1], true);
    }
    
    /**
     * Obter a imagem redimensionada a partir de um arquivo dentro dos assets. O tamanho pode ser definido 
     * como 0 (zero) e desse forma ele será calculado proporcionalmente.
     * @param context Objeto contexto atual.
     * @param path Caminho do arquivo de imagem para ser carregado.
     * @param width Largura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a largura 
     * será declarada proporcionalmente pela altura (usada como referência).
     * @param height Altura para a imagem redimensionada. Se o valor for definido como 0 (zero) então a altura 
     * será declarada proporcionalmente pela largura (usada como referência).
     * @return Objeto bitmap contendo a imagem redimensionada.
     */
    public static Bitmap getScaledBitmap(Context context, String path, int width, int height) {
        // Obter a largura e altura propocional.
        if (width == 0 && height == 0) return null;
        int reqWidth = width > 0 ? width : height;
        int reqHeight = height > 0 ? height : width;
        
        // Carregar o arquivo bitmap usando os tamanhos já proporcionais.
        Bitmap bitmapOld = getBitmap(context, path, reqWidth, reqHeight);
        return getScaledBitmap(bitmapOld, width, height);
    }
    
    /**
     * Rotaciona a imagem bitmap para o ângulo informado.
     * @param bitmap Objeto bitmap para ser rotacionado.
     * @param degrees Ângulo para a rotação.
     * @return Objeto bitmap rotacionado
     */
    public static Bitmap rotateImage(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Always returns a new bitmap; the source is not recycled here.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
    
    /**
     * Retorna a imagem rotacionada de acordo com a orientação de captura.
     * @param bitmap Objeto bitmap para ser rotacionado.
     * @param imageUri URI da imagem original.
     * @return Objeto bitmap rotacionado.
     */
    public static Bitmap rotateImage(Bitmap bitmap, Uri imageUri) {
        // Obter a orientação da imagem perante sua captura.
        ExifInterface ei = null;
        // The URI's path is used as a file path, so only URIs naming a local file can be read.
        try { ei = new ExifInterface(imageUri.getPath()); }
        catch(IOException ex) { ex.printStackTrace(); }
        // Returns the input unrotated when the EXIF data cannot be read.
        if (ei == null) return bitmap;
        
        // Determinisar o ângulo para rotação.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,ExifInterface.ORIENTATION_NORMAL);
        // Any other orientation, including mirrored ones, returns the bitmap unrotated.
        switch (orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90: bitmap = rotateImage(bitmap, 90); break;
            case ExifInterface.ORIENTATION_ROTATE_180: bitmap = rotateImage(bitmap, 180); break;
            case ExifInterface.ORIENTATION_ROTATE_270: bitmap = rotateImage(bitmap, 270); break;
        }
        return bitmap;
    }
    
    /**
     * Cortar o bitmap na parte central para ficar com as mesmas dimensões (largura e altura).
     * @param bitmap Objeto Bitmap para ser cortado.
     * @return Objeto Bitmap cortado na parte central.
     */
    public static Bitmap cropCenter(Bitmap bitmap) {
        // Obter a largura e altura.
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        // Considerar o menor valor para a dimensão quadrada.
        if (width >= height) {
            // Cortar os laterais da imagem.
            bitmap = Bitmap.createBitmap(bitmap, width / 2 - height / 2, 0, height, height);
        }
        else {
            // Cortar a parte de cima e em baixo da imagem, mantendo apenas a parte central.
            bitmap = Bitmap.createBitmap(bitmap, 0, height / 2 - width / 2, width, width);
        }
        return bitmap;
    }
    
    /**
     * Carregar uma imagem a partir de uma URL remota.
     * @param url URL da imagem.
     * @param width Largura requerida para a imagem redimensionada.
     * @param height Altura requerida para a imagem redimensionada.
     * @return bitmap Objeto bitmap contendo a imagem baixada.
     */
    public static Bitmap getScaledBitmapFromURL(String url, int width, int height) {
        // The URL is percent-decoded before use. Each openStream call fetches it again, so the
        // image is downloaded twice, once for bounds and once for pixels; each stream is closed.
        try {
            // Carregar a URL.
            URL imageUrl = new URL(URLDecoder.decode(url, "UTF-8"));
            
            // Carregar a imagem redimensionada de acordo com os valores informados.
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            InputStream boundsStream = imageUrl.openStream();
            BitmapFactory.decodeStream(boundsStream, null, options);
            boundsStream.close();
            options.inSampleSize = calculateInSampleSize(options, width, height);
            options.inJustDecodeBounds = false;
            InputStream pixelStream = imageUrl.openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(pixelStream, null, options);
            pixelStream.close();
            return bitmap;
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }
    
    /**
     * Converter a cor transparente para branca (útil antes de transformar o Bitmap em ByteArray porem
     * pode mudar a cor onde for translúcida).
     * @param src Objeto Bitmap a ser corrigido.
     * @return Objeto Bitmap corrigido.
     */
    public static Bitmap eraseTransparentColor(Bitmap src) {
        // Criar nova imagem Bitmap mutável.
        Bitmap result = Bitmap.createBitmap(src.getWidth(), src.getHeight(), src.getConfig());

        // Canvas para desenhar o Bitmap.
        Canvas canvas = new Canvas(result);
        // White is painted first so fully transparent areas of src show white; translucent pixels
        // blend with white.
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(src, 0, 0, null);
        return result;
    }
    
    /**
     * Salvar o objeto bitmap em um arquivo jpeg.
     * @param bitmap Objeto bitmap para ser salvo.
     * @param file Objeto arquivo onde o bitmap deverá ser gravado.
     * @param quality Qualidade oa ser usada (0 a 100).
     */
    public static void saveJPEG(Bitmap bitmap, File file, int quality) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file.getPath());
            // Quality ranges from 0 to 100.
            bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        }
        catch(Exception ex) {
            ex.printStackTrace();
        }
        finally {
            try {
                // The stream is closed even when compress throws.
                if (out != null) out.close();
            }
            catch(IOException ex) {
                ex.printStackTrace();
            }
        }
    }
    
    /**
     * Salvar o objeto bitmap em um arquivo jpeg.
     * @param bitmap Objeto bitmap para ser salvo.
     * @param file Objeto arquivo onde o bitmap deverá ser gravado.
     */
    public static void saveJPEG(Bitmap bitmap, File file) {
        // 100 is the highest JPEG quality.
        saveJPEG(bitmap, file, 100);
    }
}

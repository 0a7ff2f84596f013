package com.pelmerio.globallib.util;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

/**
 * Static text helpers.
 */
public class StringUtils {
    /**
     * Texto do recurso de string com o nome informado, no app que chama.
     * @param context Contexto do app.
     * @param name Nome do recurso (R.string.name).
     * @return O texto do recurso.
     */
    public static String getString(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }

    /**
     * Dividir o texto pelo separador.
     * @return As partes; lista vazia para null ou "".
     */
    public static ArrayList<String> split(String value, String separator) {
        ArrayList<String> list = new ArrayList<>();
        if (value == null || value.equals("")) return list;
        list.addAll(Arrays.asList(value.split(Pattern.quote(separator))));
        return list;
    }

    public static String join(ArrayList<String> values, String separator) {
        return String.join(separator, values);
    }

    public static String join(String[] values, String separator) {
        return String.join(separator, values);
    }

    /**
     * @return O hash MD5 do texto em hexadecimal minúsculo.
     */
    public static String md5(String value) throws NoSuchAlgorithmException {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * @return O texto com a primeira letra maiúscula.
     */
    public static String ucFirst(String value) {
        if (value == null || value.isEmpty()) return value;
        return value.substring(0, 1).toUpperCase() + value.substring(1);
    }
}

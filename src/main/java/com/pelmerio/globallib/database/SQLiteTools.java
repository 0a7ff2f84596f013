package com.pelmerio.globallib.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelmerio.globallib.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Funções relacionadas ao SQLite
 */
public class SQLiteTools {

  /**
   * Shared by every caller, so setSqlDelimiter changes it process-wide. String.split treats it as
   * a regular expression, so characters such as "|" or "." need escaping.
   */
  private static String sqlDelimiter = ";";

  public static String getSqlDelimiter() {
    return sqlDelimiter;
  }

  public static void setSqlDelimiter(String sqlDelimiter) {
    SQLiteTools.sqlDelimiter = sqlDelimiter;
  }

  /**
   * Verifica se existe uma determinada tabela no banco de dados
   *
   * @param tableName A tabela
   * @param db        O SQLiteDatabase
   * @return Retorna true se a tabela existir e false se não existir
   */
  public static boolean isTableExists(String tableName, SQLiteDatabase db) {
    // The name is bound as an argument, and any sqlite_master row with that tbl_name counts as a
    // match.
    Cursor cursor = db.rawQuery("select distinct tbl_name from sqlite_master where tbl_name = ?", new String[]{tableName});
    if (cursor != null) {
      if (cursor.getCount() > 0) {
        cursor.close();
        return true;
      }
      cursor.close();
    }
    return false;
  }

  /**
   * Executa instruções SQL armazenadas em um arquivo
   *
   * @param context  O contexto
   * @param db       O SQLiteDatabase
   * @param filename O nome do arquivo com as instruções SQL
   * @return Retorna o número de instruções executadas
   */
  public static int executeSQLFromFile(Context context, SQLiteDatabase db, String filename) {
    int count = 0;
    try {
      db.beginTransaction();

      InputStream inputStream = context.getAssets().open(filename);
      // The whole asset is read in one call into a buffer sized by available().
      byte[] buffer = new byte[inputStream.available()];
      inputStream.read(buffer);
      inputStream.close();

      String sql = new String(buffer, "UTF-8");

      // Pieces of only whitespace, such as a newline after the last ";", are skipped: execSQL
      // refuses them.
      for (String s : sql.split(SQLiteTools.sqlDelimiter)) {
        if (!s.trim().equals("")) {
          db.execSQL(s);
          count++;
        }
      }

      // The transaction is marked successful only after every statement ran. An IOException or an
      // SQLException leaves it unmarked, so endTransaction rolls it back, and an SQLException
      // still propagates after finally.
      db.setTransactionSuccessful();

    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      db.endTransaction();
    }
    return count;
  }

  /**
   * Retorna um ArrayList<HashMap<String, String>> com os resultados de uma query
   *
   * @param sql  A instrução SQL
   * @param db   O SQLiteDatabase
   * @param args Os argumentos
   * @return Retorna o resultado como ArrayList<HashMap<String, String>>
   */
  public static ArrayList<HashMap<String, String>> query(String sql, SQLiteDatabase db, String[] args) {
    ArrayList<HashMap<String, String>> arrayList = new ArrayList<>();

    Cursor cursor = db.rawQuery(sql, args);

    int cols = cursor.getColumnCount();

    while (cursor.moveToNext()) {
      HashMap<String, String> map = new HashMap<>();
      for (int i = 0; i < cols; i++) {
        // SQL NULL becomes "", so NULL and empty text look the same. If two columns share a name,
        // the map keeps the later value.
        map.put(cursor.getColumnName(i), !cursor.isNull(i) ? cursor.getString(i) : "");
      }
      arrayList.add(map);
    }
    cursor.close();
    return arrayList;
  }

  /**
   * Retorna um ArrayList<HashMap<String, String>> com os resultados de uma query
   *
   * @param sql A instrução SQL
   * @param db  O SQLiteDatabase
   * @return Retorna o resultado como ArrayList<HashMap<String, String>>
   */
  public static ArrayList<HashMap<String, String>> query(String sql, SQLiteDatabase db) {
    return query(sql, db, null);
  }

  /**
   * Seleciona somente uma coluna de um registro
   *
   * @param db        O SQLiteDatabase
   * @param table     A tabela
   * @param column    A coluna
   * @param selection As condições, unidas com "and"
   * @return O valor da coluna
   */
  public static String selectSingle(SQLiteDatabase db, String table, String column, String[] selection) {
    // Table, column and selection are concatenated into the SQL text, not bound. For example,
    // selection {"id = 3", "active = 1"} gives "select name from users where id = 3 and active =
    // 1". Only the first row is read, and "" is returned when there is none.
    Cursor cursor = db.rawQuery(
            "select " + column + " from " + table + " "
                    + ((selection != null) && (selection.length > 0) ? "where " + StringUtils.join(selection, " and ")
                    : ""), null);
    String value = "";
    if (cursor.moveToFirst()) {
      // The column is looked up by name in the result, so it must match a result column name.
      value = cursor.getString(cursor.getColumnIndex(column));
    }
    cursor.close();
    return value;
  }

  /**
   * Builds the where clause the same way as selectSingle, and returns 0 when the cursor has no
   * row.
   */
  public static long count(SQLiteDatabase db, String table, String[] selection) {
    long c = 0;
    Cursor cursor = db.rawQuery(
            "select count(*) from " + table + " "
                    + ((selection != null) && (selection.length > 0) ? "where " + StringUtils.join(selection, " and ")
                    : ""), null);

    if (cursor.moveToFirst()) {
      c = cursor.getLong(0);
    }
    cursor.close();
    return c;
  }
}

/*
 * Runs one SQL query off the UI thread as an AsyncTask and delivers the rows back on the UI
 * thread. onPreExecute optionally shows the shared preloader from PreloaderDialog. doInBackground
 * calls SQLiteTools.query, which turns each row into a column-name-to-string map with nulls as "".
 * onPostExecute hides the preloader and passes the list to OnResultListener. The database, the SQL
 * and the arguments must be set before execute(); exec() does that setup in one call.
 */
package com.pelmerio.globallib.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;

import com.pelmerio.globallib.app.PreloaderDialog;

import java.util.ArrayList;
import java.util.HashMap;

public class AsyncQuery extends AsyncTask<Void, Void, ArrayList<HashMap<String, String>>> {
  private Context context;
  private String sql;
  private String[] selectionArgs;
  private SQLiteDatabase db;
  private OnResultListener onResultListener;
  /**
   * The preloader is shown by default.
   */
  private Boolean showPreloader = true;

  public AsyncQuery(Context context) {
    this.context = context;
  }

  public Boolean getShowPreloader() {
    return showPreloader;
  }

  public void setShowPreloader(Boolean showPreloader) {
    this.showPreloader = showPreloader;
  }

  public SQLiteDatabase getSQLiteDatabase() {
    return db;
  }

  public void setSQLiteDatabase(SQLiteDatabase db) {
    this.db = db;
  }

  public String getSQL() {
    return sql;
  }

  public void setSQL(String sql) {
    this.sql = sql;
  }

  public OnResultListener getOnResultListener() {
    return onResultListener;
  }

  public void setOnResultListener(OnResultListener onResultListener) {
    this.onResultListener = onResultListener;
  }

  public String[] getSelectionArgs() {
    return selectionArgs;
  }

  public void setSelectionArgs(String[] selectionArgs) {
    this.selectionArgs = selectionArgs;
  }

  @Override
  protected ArrayList<HashMap<String, String>> doInBackground(Void... voids) {
    // This runs on the background thread and reads the fields set before execute().
    return SQLiteTools.query(this.sql, this.db, this.selectionArgs);
  }

  @Override
  protected void onPreExecute() {
    super.onPreExecute();
    if (showPreloader) {
      // makeAndShow replaces any shared preloader already on screen, so queries running at the
      // same time share one dialog, and the first to finish hides it.
      PreloaderDialog.makeAndShow(this.context);
    }
  }

  @Override
  protected void onPostExecute(ArrayList<HashMap<String, String>> result) {
    super.onPostExecute(result);
    if (showPreloader) {
      PreloaderDialog.destroy();
    }
    // With no listener, the result is simply dropped.
    if (onResultListener != null) {
      onResultListener.onResult(result);
    }
  }

  public static void exec(
          String sql,
          String[] selectionArgs,
          Context context,
          SQLiteDatabase db,
          OnResultListener onResultListener
  ) {
    AsyncQuery asyncQuery = new AsyncQuery(context);
    asyncQuery.setSQLiteDatabase(db);
    asyncQuery.setSQL(sql);
    asyncQuery.setSelectionArgs(selectionArgs);
    asyncQuery.setOnResultListener(onResultListener);
    asyncQuery.execute();
  }

  public static void exec(
          String sql,
          Context context,
          SQLiteDatabase db,
          OnResultListener onResultListener
  ) {
    // Null arguments mean the SQL must contain no "?" placeholders.
    exec(sql, null, context, db, onResultListener);
  }

  public interface OnResultListener {
    void onResult(ArrayList<HashMap<String, String>> result);
  }
}

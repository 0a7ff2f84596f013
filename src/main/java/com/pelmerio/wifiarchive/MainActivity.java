/*
 * Serves the device's storage over Wi-Fi, either as an HTTP web file manager or as an FTP server,
 * depending on the stored "protocol_type" preference. onStart prepares the chosen server, works
 * out whether a password is required, and calls checkWifiState. checkWifiState stops any running
 * server, resets the screen, and restarts the server on the Wi-Fi address whenever Wi-Fi is
 * connected; the Wi-Fi receiver repeats this on each network change. A single HTTP listener serves
 * index.html and login.html with their text markers filled in, and routes actions.php calls by
 * their "action" parameter to file operations that answer with JSON or a file stream. Opening
 * another screen or destroying the activity stops both servers and clears the notification.
 */
package com.pelmerio.wifiarchive;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.util.Base64;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelmerio.globallib.app.AboutDialog;
import com.pelmerio.globallib.util.AdsBuilder;
import com.pelmerio.globallib.util.BitmapUtils;
import com.pelmerio.globallib.util.FileTools;
import com.pelmerio.globallib.util.ZipArchive;
import com.pelmerio.wifiarchive.filemanager.FileManager;
import com.pelmerio.wifiarchive.ftpserver.FTPServer;
import com.pelmerio.wifiarchive.util.NetworkUtils;
import com.pelmerio.wifiarchive.util.StorageUtils;
import com.pelmerio.wifiarchive.webserver.SimpleWebServer;
import com.pelmerio.wifiarchive.webserver.SimpleWebServer.HTTPRequest;
import com.pelmerio.wifiarchive.webserver.SimpleWebServer.HTTPResponse;
import com.google.android.gms.ads.MobileAds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends Activity {
	/**
	 * Name of the cookie that carries an access key; a successful login sets it and
	 * validateAccessKey reads it back.
	 */
	public static final String COOKIE_NAME = "wa_key";

	private SimpleWebServer simpleWebServer;
	private FTPServer ftpServer;
	private SharedPreferences preferences;
	private TextView tvUrl;
	private TextView tvConnectedMsg;
	private TextView tvHint;
	private LinearLayout llWifiOn;
	private LinearLayout llWifiOff;
	/**
	 * Holds a current path and filter that every HTTP request shares, so each action that relies
	 * on it calls setCurrentPath first rather than trusting what an earlier request left behind.
	 */
	private FileManager fileManager = new FileManager(MainActivity.this);
	/**
	 * Last level reported by the battery broadcast, stored as given without dividing by the scale;
	 * it stays 100 until the first broadcast and becomes -1 if the level extra is absent.
	 */
	private int batteryLevel = 100;
	private ZipArchive zipArchive = new ZipArchive();
	/**
	 * True when a non-empty password is stored; it is recomputed in every onStart, so a password
	 * changed in settings takes effect on return.
	 */
	private Boolean requirePassword = false;
	/**
	 * Keys issued by successful logins, held only in memory; nothing removes them, so each key
	 * stays valid as long as this activity object lives.
	 */
	private ArrayList<String> validAccessKeys = new ArrayList<>();
	/**
	 * Set in onStart; checkWifiState and showNotification branch on it, so they depend on onStart
	 * having stored it.
	 */
	private String protocolType;

	/**
	 * Matched in onRequestPermissionsResult; the one request asks for both read and write storage
	 * access.
	 */
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		// Keeps the display awake while this screen is in front.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		// AdMob
		AdsBuilder adsBuilder = new AdsBuilder(this, R.id.LLAdMob, getString(R.string.admob_unit_id));
		adsBuilder.load();

		tvUrl = findViewById(R.id.TVUrl);
		tvConnectedMsg = findViewById(R.id.TVConnectedMsg);
		tvHint = findViewById(R.id.TVHint);
		llWifiOn = findViewById(R.id.LLWifiOn);
		llWifiOff = findViewById(R.id.LLWifiOff);

		// The battery-changed broadcast is sticky, so registering delivers the current level at
		// once instead of waiting for the next change.
		registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// Each network state change re-runs checkWifiState, which restarts the server on whatever
		// address Wi-Fi now has.
		registerReceiver(wifiReceiver, new IntentFilter(WifiManager.NETWORK_STATE_CHANGED_ACTION));
	}

	/**
	 * Returns true only when a permission dialog was actually requested. It returns false below
	 * API 21 and when both storage permissions are already held; onStart does not use the result.
	 */
	private boolean requestAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
		if (hasWriteExternalStoragePermission() && hasReadExternalStoragePermission()) return false;

		// This request will result in a dialog requesting permission from the user
		ActivityCompat.requestPermissions(
				this,
				new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
				PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE
		);

		return true;
	}

	private boolean hasWriteExternalStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasReadExternalStoragePermission() {
		return ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
				== PackageManager.PERMISSION_GRANTED;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
			// Only the first result is checked, and it belongs to WRITE_EXTERNAL_STORAGE because
			// that permission comes first in the request array.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED) {
				Toast.makeText(this, R.string.msg_permission_denied_read_external_storage, Toast.LENGTH_LONG).show();
			}
		}
	}

	private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Defaults to -1 when the intent has no level extra.
			batteryLevel = intent.getIntExtra(android.os.BatteryManager.EXTRA_LEVEL, -1);
		}
	};

	private BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			checkWifiState();
		}
	};

	/**
	 * Replaces any earlier FTP server with a new one configured from preferences (port 2121, user
	 * "android" and an empty password unless set) and rooted at internal storage. It is not
	 * started here; checkWifiState starts it.
	 */
	private void setupFTPServer() {
		((TextView) findViewById(R.id.TVProtocol)).setText(getString(R.string.ftp));

		if (ftpServer != null) {
			ftpServer.stop();
		}

		ftpServer = new FTPServer(MainActivity.this);
		ftpServer.setPort(preferences.getInt("port", 2121));
		ftpServer.setUsername(preferences.getString("username", "android"));
		ftpServer.setPassword(preferences.getString("password", ""));

		File rootDir = new File(StorageUtils.getInternalStoragePath());
		ftpServer.setRootDir(rootDir);
	}

	/**
	 * When a web server already exists, it is only stopped and kept with its existing listener; a
	 * new server and listener are built only when the field is null, which stopServer arranges.
	 * The port is set and the server started later, in checkWifiState.
	 */
	private void setupSimpleWebServer() {
		((TextView) findViewById(R.id.TVProtocol)).setText(getString(R.string.http));

		if (simpleWebServer != null) {
			simpleWebServer.stop();
			return;
		}

		simpleWebServer = new SimpleWebServer(MainActivity.this);
		simpleWebServer.setOnServerListener(new SimpleWebServer.OnServerListener() {
			@SuppressLint("NewApi")
			@Override
			public void onResponse(HTTPRequest httpRequest, HTTPResponse httpResponse) {
				String uri = httpRequest.getUri();
				HashMap<String, String> parameters = httpRequest.getParameters();

				if (uri.endsWith("index.html")) { // Main page
					// No-cache headers stop the browser from caching this redirect, so the page
					// can load once a key is valid.
					if (requirePassword && !validateAccessKey(httpRequest)) {
						httpResponse.addNoCacheHeaders();
						httpResponse.redirectTo("login.html");
						return;
					}
					replaceMarkers(httpResponse);
				} else if (uri.endsWith("login.html")) { // Login page
					// A request with action=login gets a JSON verdict; any other request for
					// login.html gets the page with its markers filled in.
					String action = parameters.get("action");
					if (action != null && action.equals("login")) {
						String password = parameters.get("password");
						try {
							JSONObject json = new JSONObject();

							// Compares against the stored password. For example, with "secret"
							// stored, a submitted "secret" issues a new key, while a missing
							// password parameter is null and never matches.
							if (preferences.getString("password", "").equals(password)) {
								String key = generateAccessKey();
								validAccessKeys.add(key);
								json.put("success", true);
								// The new key goes back to the browser as the wa_key cookie, and
								// validateAccessKey later looks that cookie up in validAccessKeys.
								httpRequest.getSession().getCookies().set(COOKIE_NAME, key, 7);
							} else {
								json.put("success", false);
								json.put("msg", MainActivity.this.getString(R.string.invalid_password));
							}

							httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("json"));
							httpResponse.setContent(json.toString());
						} catch (Exception e) {
							e.printStackTrace();
						}
						return;
					}
					replaceMarkers(httpResponse);
				} else if (uri.endsWith("actions.php")) { // Calling action
					String action = parameters.get("action");
					// Without an action parameter, nothing is written to the response.
					if (action == null) return;

					try {
						JSONObject json = new JSONObject();
						// Starts as false and flips to true, together with a numeric code, only
						// when a FileManagerException reaches the inner catch.
						json.put("error", false);

						try {
						// Unauthorized access?
						if (requirePassword && !validateAccessKey(httpRequest)) {
							// Code 0 is the code sent to the client for a request without a valid
							// key; the other actions throw their own codes when their target path
							// is missing.
							throw new FileManagerException(0);
						}

							// An action name matching no case falls through and returns
							// {"error":false}.
							switch (action) {
								case "load_dirs": {
									// With no value, loadDirs() works from the file manager's own
									// starting point; with a value, that directory becomes the
									// current path and is listed.
									if (parameters.get("value") == null) {
										json.put("dirs", fileManager.loadDirs());
									} else {
										String currentDir = parameters.get("value");
										fileManager.setCurrentPath(currentDir);
										json.put("dirs", fileManager.loadDirs(new File(fileManager.getCurrentPath())));
									}
									break;
								}
								case "read_dir": {
									fileManager.setCurrentPath(parameters.get("path"));
									fileManager.setFilterType(parameters.get("filter_type"));
									String textFilter = parameters.get("text_match");
									json.put("path", fileManager.getCurrentPath());
									// An absent or empty text_match gives a plain listing;
									// otherwise readDir runs with the text as a filter.
									if (textFilter == null || textFilter.equals("")) {
										json.put("files", fileManager.readDir());
									} else {
										json.put("files", fileManager.readDir(true, parameters.get("text_match"), null));
									}
									break;
								}
								case "create_folder": {
									File parent = new File(parameters.get("path"));
									if (!parent.exists()) {
										throw new FileManagerException(108);
									}
									File newFolder = new File(parent, parameters.get("name"));
									newFolder.mkdir();
									break;
								}
								case "create_file": {
									File parent = new File(parameters.get("path"));
									if (!parent.exists()) {
										throw new FileManagerException(112);
									}
									// The name is built as name.ext, and the name of the File that
									// getUniqueFilename returns is sent back, so the client learns
									// the name actually created.
									String filename = parameters.get("name") + "." + parameters.get("ext");
									fileManager.setCurrentPath(parameters.get("path"));
									File newFile = FileTools.getUniqueFilename(filename, fileManager.getCurrentPath());
									newFile.createNewFile();
									json.put("filename", newFile.getName());
									break;
								}
								case "save_file_content": {
									fileManager.setCurrentPath(parameters.get("path"));
									// Here "path" names the file itself, not its folder; the
									// content parameter is written into it.
									FileTools.writeStringToFile(fileManager.getCurrentPath(), parameters.get("content"));
									break;
								}
								case "get_file_content": {
									fileManager.setCurrentPath(parameters.get("path"));
									json.put("content", FileTools.readFile(fileManager.getCurrentPath()));
									break;
								}
								case "compress": {
									if (!new File(parameters.get("path")).exists()) {
										throw new FileManagerException(113);
									}
									fileManager.setCurrentPath(parameters.get("path"));
									// The paths are absolute, so only a comma before a "/" separates two of them.
									String[] paths = parameters.get("paths").split(",(?=/)");
									// For example, "/sd/a,b.txt,/sd/c" yields "/sd/a,b.txt" and
									// "/sd/c", so a comma inside a file name is kept.
									ArrayList<File> files = new ArrayList<>();
									for (String path : paths) {
										files.add(new File(path));
									}
									// The archive is named after the "name" parameter plus ".zip"
									// and placed in the folder given by "path".
									File zipFile = FileTools.getUniqueFilename(parameters.get("name") + ".zip", fileManager.getCurrentPath());
									zipArchive.compress(files.toArray(new File[files.size()]), zipFile);
									break;
								}
								case "decompress": {
									if (!new File(parameters.get("path")).exists()) {
										throw new FileManagerException(114);
									}
									fileManager.setCurrentPath(parameters.get("path"));
									String filename = parameters.get("name");
									// The regex drops everything from the first dot onward, so
									// "photos.backup.zip" extracts into a folder named "photos".
									File destDir = new File(fileManager.getCurrentPath(), filename.replaceAll("\\..+$", ""));
									destDir.mkdir();
									// Each extracted file is sent to the media scanner as soon as
									// it is written.
									zipArchive.extract(destDir, new File(fileManager.getCurrentPath(), filename), new ZipArchive.OnExtractListener() {
										@Override
										public void onExtractFile(File file) {
											updateMediaFile(file);
										}
									});
									break;
								}
								case "rename": {
									String oldName = parameters.get("old_name");
									String newName = parameters.get("new_name");
									String parent = parameters.get("path");

									File file = new File(parent, oldName);
									// Keeps the old extension on files, so renaming "a.jpg" to "b"
									// gives "b.jpg"; folders and files without a dot take the new
									// name exactly as given.
									if (file.isFile() && oldName.lastIndexOf(".") != -1) {
										 // retrieve the extension if it is a file
										newName += oldName.substring(oldName.lastIndexOf("."));
									}

									File newFile = new File(parent, newName);
									file.renameTo(newFile);

									// Both paths are scanned so the media store drops the old
									// entry and adds the new one.
									if (newFile.isFile()) {
										// Update file in mediastore
										updateMediaFile(file);
										updateMediaFile(newFile);
									}
									break;
								}
								case "upload": {
									File destDirFile = new File(parameters.get("path"));
									if (!destDirFile.exists()) {
										throw new FileManagerException(109);
									}
									// The target name comes from the "Filename" parameter, with a
									// capital F, and the file body from the multipart field
									// "FileUpload".
									File uploadFile = new File(destDirFile, parameters.get("Filename"));
									httpRequest.saveUploadedFile("FileUpload", uploadFile);
									updateMediaFile(uploadFile);
									break;
								}
								case "delete": {
									String[] paths = parameters.get("paths").split(",(?=/)");
									for (String path : paths) {
										File file = new File(path);
										// Checked before deleting, because a deleted path no
										// longer reports isFile().
										Boolean isFile = file.isFile();
										FileTools.delete(file);
										if (isFile) {
											updateMediaFile(file);
										}
									}
									break;
								}
								case "paste": {
									String destDir = parameters.get("to");
									if (!new File(destDir).exists()) {
										throw new FileManagerException(110);
									}
									String clipboardAction = parameters.get("type");
									String[] paths = parameters.get("paths").split(",(?=/)");
									for (String path : paths) {
										File file = new File(path);
										String filename = file.getName();
										File destFile = new File(destDir, filename);
										// Cutting an item into the folder it already sits in is
										// skipped; copying it and then deleting the source would
										// remove it.
										if (clipboardAction.equals("cut") && file.getPath().equals(destFile.getPath())) {
											continue;
										}
										// The target name comes from getUniqueFilename in the
										// destination folder. For a cut, the source is deleted
										// only when copy reports success.
										File newFile = FileTools.getUniqueFilename(filename, destDir);
										boolean copied = FileTools.copy(file, newFile);
										updateMediaFile(newFile);
										if (copied && clipboardAction.equals("cut")) {
											FileTools.delete(file);
											updateMediaFile(file);
										}
									}
									break;
								}
								case "get_dir_size": {
									fileManager.setCurrentPath(parameters.get("path"));
									json.put("size", fileManager.getSize());
									break;
								}
								case "get_battery_level": {
									// Whatever batteryReceiver stored last, including its starting
									// value of 100 or -1.
									json.put("level", batteryLevel);
									break;
								}
								case "get_storage_units": {
									ArrayList<StorageUtils.StorageInfo> storageInfoArrayList = StorageUtils.getStorageList(MainActivity.this);
									JSONArray jsonArray = new JSONArray();
									for (StorageUtils.StorageInfo info : storageInfoArrayList) {
										JSONObject infoJSON = new JSONObject();
										infoJSON.put("name", info.getName());

										File file = info.toFile();
										// Total and free space are reported in bytes for each
										// storage unit.
										infoJSON.put("total_space", file.getTotalSpace());
										infoJSON.put("free_space", file.getFreeSpace());
										jsonArray.put(infoJSON);
									}
									json.put("data", jsonArray);
									break;
								}
								case "save_rotated_image": {
									String dataURI = parameters.get("image");
									if (dataURI == null) {
										throw new FileManagerException(115);
									}
									String path = parameters.get("path");
									// The "image" parameter is decoded as Base64 with default
									// flags, and the bytes are written to "path".
									FileTools.writeByteArrayToFile(path, Base64.decode(dataURI, Base64.DEFAULT));
									break;
								}
								case "download": {
									String[] paths = parameters.get("paths").split(",(?=/)");
									File firstFile = new File(paths[0]);
									// Multiple paths or first path is directory
									if (firstFile.isDirectory() || paths.length > 1) {
										String zipFilename = getString(R.string.files) + ".zip";
										// The temporary file only uses zipFilename as a name
										// prefix; the name the browser sees comes from the
										// Content-disposition header.
										File tmpFile = File.createTempFile(zipFilename, null, getCacheDir());
										ArrayList<File> files = new ArrayList<>();
										for (String path : paths) {
											files.add(new File(path));
										}
										zipArchive.compress(files.toArray(new File[files.size()]), tmpFile);
										httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("zip"));
										httpResponse.addHeader("Content-disposition", "attachment; filename=\"" + zipFilename + "\"");
										httpResponse.setData(new FileInputStream(tmpFile));
										// The open stream still reads the archive once its name is gone.
										tmpFile.delete();
									} else {
										httpResponse.setMimeType("application/octet-stream");
										httpResponse.addHeader("Content-disposition", "attachment; filename=\"" + firstFile.getName() + "\"");
										httpResponse.setData(new FileInputStream(firstFile));
									}
									// Returns before the JSON is written, so the streamed body set
									// above stays as the response.
									return;
								}
								case "open": {
									String path = parameters.get("path");
									File file = new File(path);
									if (!file.isFile()) {
										// A path that is not a regular file leaves the response
										// unchanged.
										return;
									}
									httpResponse.setMimeType(simpleWebServer.getMimeTypeForFile(path));
									httpResponse.setData(new FileInputStream(file));
									return;
								}
								case "load_image": {
									loadImage(parameters, httpResponse);
									return;
								}
							}
						} catch (FileManagerException exception) {
							// Only FileManagerException is turned into an error JSON here; any
							// other exception goes to the outer catch, which only logs it and
							// leaves the response as it was.
							json.put("error", true);
							json.put("code", exception.getCode());
						}

						httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("json"));
						httpResponse.setContent(json.toString());
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
	}

	/**
	 * Builds a 10-character key in which each character is chosen at random, with equal odds, as
	 * either a lowercase letter (97 is 'a', plus 0–25) or a digit 0–9, for example "k3x9ab07qe".
	 */
	private String generateAccessKey() {
		String key = "";
		char[] chars = new char[10];
		SecureRandom random = new SecureRandom();
		for (int i = 0; i < chars.length; i++) {
			int ranNum = random.nextInt(2);
			key += (ranNum == 0 ? Character.toString((char)(random.nextInt(26) + 97)) : String.valueOf(random.nextInt(10)));
		}
		return key;
	}

	/**
	 * Returns false when the cookie is missing or empty, when the key was never issued, or when
	 * reading the cookie throws.
	 */
	private Boolean validateAccessKey(HTTPRequest httpRequest) {
		try {
			String key = httpRequest.getSession().getCookies().read(COOKIE_NAME);
			// Unauthorized access?
			if (key == null || key.equals("") || validAccessKeys.indexOf(key) == -1) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// The default comes from UserSettingsActivity, and only the values "HTTP" and "FTP"
		// prepare a server.
		protocolType = preferences.getString("protocol_type", UserSettingsActivity.DEFAULT_PROTOCOL_TYPE);

		if (protocolType.equals("HTTP")) {
			setupSimpleWebServer();
		} else if (protocolType.equals("FTP")) {
			setupFTPServer();
		}

		requirePassword = !preferences.getString("password", "").equals("");
		// Must come after the setup above, because checkWifiState starts whichever server was just
		// prepared.
		checkWifiState();

		requestAppPermissions();
	}

	/**
	 * Carries a numeric code that the actions.php handler returns to the client in the "code"
	 * field.
	 */
	private class FileManagerException extends Exception {
		private int code;

		public FileManagerException(int code) {
			this.code = code;
		}

		public int getCode() {
			return code;
		}
	}

	/**
	 * Optionally switches Wi-Fi on, stops both servers, and resets the screen to the not-connected
	 * state. If Wi-Fi is enabled and has an address, it then restarts the server for protocolType
	 * and shows the address.
	 */
	private void checkWifiState() {
		WifiManager wifi = (WifiManager) this.getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		if (preferences.getBoolean("enable_wifi", false)) {
			if (!wifi.isWifiEnabled()) {
				// Switching Wi-Fi on does not connect at once; the connection that follows raises
				// a network-state broadcast that calls this method again.
				wifi.setWifiEnabled(true);
			}
		}

		// Stopping both servers first means every call restarts from a known state, including
		// after the address changes.
		if (simpleWebServer != null) simpleWebServer.stop();
		if (ftpServer != null) ftpServer.stop();

		llWifiOn.setVisibility(LinearLayout.GONE);
		llWifiOff.setVisibility(LinearLayout.GONE);
		tvUrl.setText("-");
		tvHint.setText(R.string.you_must_connected_network_access_files_wifi);
		tvConnectedMsg.setText(R.string.not_connected_network);

		if (wifi.isWifiEnabled()) {
			llWifiOn.setVisibility(LinearLayout.VISIBLE);
			WifiInfo wifiInfo = wifi.getConnectionInfo();
			String wifiAddress = NetworkUtils.getWifiIPAddress(this);
			// An empty address means Wi-Fi is on but has no connection yet, so the Wi-Fi panel
			// shows the not-connected text and no notification is posted.
			if (wifiAddress.equals("")) {
				closeNotification();
				return;
			}
			tvConnectedMsg.setText(Html.fromHtml(getString(R.string.connected_at) + " <b>" + wifiInfo.getSSID() + "</b>"));

			try {
				boolean started = false;
				int port = 0;

				if (protocolType.equals("HTTP")) {
					// The HTTP port defaults to 8000 and is set on the web server here; the FTP
					// port was already set in setupFTPServer and is read here only to build the
					// URL.
					port = preferences.getInt("port", 8000);
					simpleWebServer.setPort(port);
					simpleWebServer.start();
					started = simpleWebServer.wasStarted();
					if (started) {
						tvHint.setText(R.string.enter_following_address_browser_computer);
					}
				} else if (protocolType.equals("FTP")) {
					port = preferences.getInt("port", 2121);
					ftpServer.start();
					started = ftpServer.wasStarted();
					if (started) {
						tvHint.setText(R.string.enter_following_address_ftp_client);
					}
				}

				if (started) {
					String url = wifiAddress + ":" + port;
					tvUrl.setText(url);
					showNotification(url);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			llWifiOff.setVisibility(LinearLayout.VISIBLE);
			closeNotification();
		}
	}

	/**
	 * Posts the notification under id 0, the same id that closeNotification and stopServer cancel,
	 * so a new post replaces the old one.
	 */
	private void showNotification(String url) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this);

		mBuilder.setSmallIcon(R.drawable.icon_notification);
		mBuilder.setContentTitle(getString(R.string.app_name) + ' ' + getString(R.string.is_active));

		if (protocolType.equals("HTTP")) {
			mBuilder.setContentText(getString(R.string.http) + url);
		} else if (protocolType.equals("FTP")) {
			mBuilder.setContentText(getString(R.string.ftp) + url);
		}

		// The random request code combined with FLAG_CANCEL_CURRENT gives each notification a
		// fresh PendingIntent; tapping it reopens this activity with its launching intent.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(
				this,
				new Random().nextInt(9999),
				getIntent(),
				PendingIntent.FLAG_CANCEL_CURRENT
		);
		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		mNotifyMgr.notify(0, mBuilder.build());
	}

	private void closeNotification() {
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(0);
	}

	/**
	 * Serves an image as is, or as a thumbnail when resize is "t". Any failure, such as a missing
	 * file, no extension or a type that cannot be scaled, serves the bundled error icon instead;
	 * only a failure to open that icon escapes as IOException.
	 */
	private void loadImage(HashMap<String, String> parameters, HTTPResponse httpResponse) throws IOException {
		String imagePath = parameters.get("path");

		try {
			File file = new File(imagePath);

			int dotPos = imagePath.lastIndexOf(".");
			if (!file.exists() || dotPos == -1) {
				throw new Exception();
			}

			if ("t".equals(parameters.get("resize"))) {
				String ext = imagePath.substring(dotPos + 1).toLowerCase();
				// GIFs and extensions outside FileManager.imageFiles are not scaled and end in the
				// error icon.
				if (!FileManager.imageFiles.contains(ext) || ext.equals("gif")) {
					throw new Exception();
				}

				int maxSize;
				// An empty size falls back to a 100-pixel limit.
				if (!parameters.get("size").equals("")) {
					maxSize = Integer.parseInt(parameters.get("size"));
				} else {
					maxSize = 100;
				}

				int[] imgSize = BitmapUtils.getBitmapSize(file.getAbsolutePath());

				// Images already inside the limit are sent unchanged, without being decoded.
				if (imgSize[0] <= maxSize && imgSize[1] <= maxSize) {
					httpResponse.setMimeType(simpleWebServer.getMimeTypeForFile(imagePath));
					httpResponse.setData(new FileInputStream(file));
					return;
				}
				// The longer side is set to maxSize. For 400x200 with maxSize 100, the width
				// becomes 100 and the height round(100/400*200) = 50; the second line recomputes
				// the width as round(50/200*400) = 100.
				int newWidth = imgSize[0] >= imgSize[1] ? maxSize : 0;
				int newHeight = imgSize[0] >= imgSize[1] ? 0 : maxSize;

				if (newWidth > 0 && newHeight == 0) {
					// Proportional scaling between the new width and the height
					newHeight = Math.round((float) newWidth / imgSize[0] * imgSize[1]);
					newWidth = Math.round((float) newHeight / imgSize[1] * imgSize[0]);
				} else if (newWidth == 0 && newHeight > 0) {
					// Proportional scaling between the new height and the width
					newWidth = Math.round((float) newHeight / imgSize[1] * imgSize[0]);
					newHeight = Math.round((float) newWidth / imgSize[0] * imgSize[1]);
				}

				Bitmap bitmap = BitmapUtils.getScaledBitmap(file.getAbsolutePath(), newWidth, newHeight);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();

				if (ext.equals("jpg") || ext.equals("jpeg")) {
					// JPEG is re-encoded at quality 80; PNG is lossless, so its quality argument
					// of 0 has no effect.
					bitmap.compress(Bitmap.CompressFormat.JPEG, 80, baos);
					httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("jpg"));
				} else if (ext.equals("png")) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 0, baos);
					httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("png"));
				}

				httpResponse.setData(baos);
			} else {
				httpResponse.setMimeType(simpleWebServer.getMimeTypeForFile(imagePath));
				httpResponse.setData(new FileInputStream(file));
			}
		} catch (Exception e) {
			httpResponse.setMimeType(SimpleWebServer.MIME_TYPES.get("png"));
			String path = SimpleWebServer.assetRootDir + "/javascript/corewidgets/widget/filemanager/imgs/icon_file_error.png";
			httpResponse.setData(getAssets().open(path));
		}
	}

	/**
	 * Reads the page already loaded into the response as text, replaces each <%KEY%> marker with
	 * its localized value or the device language, and writes the text back as the response data.
	 */
	private void replaceMarkers(HTTPResponse httpResponse) {
		HashMap<String, String> markers = new HashMap<String, String>() {{
			put("DEVICE_LANGUAGE", Locale.getDefault().getLanguage());
			put("PAGE_TITLE", MainActivity.this.getString(R.string.page_title));
			put("LOADING", MainActivity.this.getString(R.string.loading));
			put("STORAGE_UNITS", MainActivity.this.getString(R.string.storage_units));
			put("BATTERY_LEVEL", MainActivity.this.getString(R.string.battery_level));
			put("CONFIRM", MainActivity.this.getString(R.string.confirm));
			put("ENTER_THE_PASSWORD_TO_ACCESS_THE_FILES", MainActivity.this.getString(R.string.enter_the_password_to_access_the_files));
		}};
		String content = FileTools.readFile(httpResponse.getData());
		for (String key : markers.keySet()) {
			content = content.replaceAll("<%" + key + "%>", markers.get(key));
		}
		httpResponse.setData(content);
	}

	/**
	 * Asks the media scanner to look at the file, so galleries pick up new files and drop deleted
	 * or renamed ones.
	 */
	public void updateMediaFile(File file) {
		Intent in = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		in.setData(Uri.fromFile(file));
		sendBroadcast(in);
	}

	/**
	 * Clearing the fields makes the next onStart build a new web server with its listener, since
	 * setupSimpleWebServer creates one only when the field is null.
	 */
	private void stopServer() {
		if (simpleWebServer != null) simpleWebServer.stop();
		if (ftpServer != null) ftpServer.stop();
		simpleWebServer = null;
		ftpServer = null;
		NotificationManager mNotifyMgr = (NotificationManager) getSystemService(this.NOTIFICATION_SERVICE);
		mNotifyMgr.cancel(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopServer();

		try {
			// unregisterReceiver throws if a receiver is not registered, so the catch keeps
			// destruction going.
			unregisterReceiver(batteryReceiver);
			unregisterReceiver(wifiReceiver);
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops serving before leaving this screen; when the user returns, onStart sets the server up
	 * again.
	 */
	public void onBTFileManagerClick(View view) {
		stopServer();

		Intent intent = new Intent(this, FileManagerActivity.class);
		startActivity(intent);
	}

	/**
	 * Stops serving first; port, password and protocol changed in settings are picked up by the
	 * onStart that follows the return.
	 */
	public void onBTSettingsClick(View view) {
		stopServer();

		Intent intent = new Intent(this, UserSettingsActivity.class);
		startActivity(intent);
	}

	public void onBTAboutClick(View view) {
		AboutDialog.show(this);
	}
}

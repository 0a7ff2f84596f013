/*
 * Runs the real MainActivity with Wi-Fi on, the battery at 42 percent and a free port, so the
 * activity's web server serves a temporary storage folder. The test then speaks HTTP to it over a
 * real socket. request keeps the last connection and body, act posts form fields to actions.php
 * and parses the JSON reply, upload sends a multipart body, and login stores the session cookie
 * that every later request sends. The tests cover the login gate and page templates, file manager
 * actions on real files, uploads, zip and image downloads, and the numbered error codes for a
 * target folder that does not exist.
 */
package com.pelmerio.wifiarchive.webserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.pelmerio.wifiarchive.MainActivity;
import com.pelmerio.wifiarchive.Phone;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The browser pages and the file manager actions through MainActivity, over a real socket. */
@RunWith(RobolectricTestRunner.class)
public class SimpleWebServerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so tearDown can destroy the activity that runs the server.
	 */
	private ActivityController<MainActivity> controller;
	/**
	 * The storage path; the actions take absolute paths under it.
	 */
	private String root;
	private int port;
	/**
	 * Empty until login, then "wa_key=..." sent with every request.
	 */
	private String cookie = "";
	/**
	 * The last connection and response body, read by text() and by the asserts after each request.
	 */
	private HttpURLConnection conn;
	private byte[] body;

	@Before
	public void setUp() throws Exception {
		File storage = tmp.newFolder("storage");
		root = storage.getPath();
		// 42 is the level that get_battery_level must report.
		Phone.setUp(storage, true, 42);
		Application app = RuntimeEnvironment.getApplication();
		port = Phone.freePort();
		// Only the port and password are stored, and they are committed before the activity is
		// built so its server uses them.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("port", port).putString("password", "pw").commit();
		controller = Robolectric.buildActivity(MainActivity.class).setup();
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private int request(String path, String contentType, byte[] data) throws Exception {
		conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/" + path).openConnection();
		// Redirects are not followed, so the 302 to login.html stays visible.
		conn.setInstanceFollowRedirects(false);
		conn.setRequestProperty("Cookie", cookie);
		if (data != null) {
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", contentType);
			conn.getOutputStream().write(data);
		}
		// getInputStream throws for status 400 and above, so the error stream is read for those
		// codes.
		InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Reads byte by byte to end of stream.
		for (int b; (b = in.read()) != -1; out.write(b));
		body = out.toByteArray();
		return conn.getResponseCode();
	}

	private String text() {
		return new String(body, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * Arguments alternate name and value, and only values are URL-encoded; ("path", "/a b"), for
	 * example, gives "path=%2Fa+b".
	 */
	private String query(String... pairs) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < pairs.length; i += 2) {
			sb.append(i == 0 ? "" : "&").append(pairs[i]).append("=").append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
		}
		return sb.toString();
	}

	private JSONObject act(String... pairs) throws Exception {
		assertEquals(200, request("actions.php", "application/x-www-form-urlencoded", query(pairs).getBytes("UTF-8")));
		return new JSONObject(text());
	}

	/**
	 * A multipart body with boundary XyZ: the fields path and Filename, then the file part
	 * FileUpload, then the closing "--XyZ--".
	 */
	private JSONObject upload(String dir, String name, byte[] data) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(("--XyZ\r\nContent-Disposition: form-data; name=\"path\"\r\n\r\n" + dir + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"Filename\"\r\n\r\n" + name + "\r\n--XyZ\r\n"
				+ "Content-Disposition: form-data; name=\"FileUpload\"; filename=\"" + name + "\"\r\n"
				+ "Content-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
		out.write(data);
		out.write("\r\n--XyZ--\r\n".getBytes("UTF-8"));
		assertEquals(200, request("actions.php?action=upload", "multipart/form-data; boundary=XyZ", out.toByteArray()));
		return new JSONObject(text());
	}

	private void login() throws Exception {
		request("login.html", "application/x-www-form-urlencoded", "action=login&password=pw".getBytes());
		assertTrue(new JSONObject(text()).getBoolean("success"));
		// Keeps only the name=value part before the first ';', dropping cookie attributes.
		cookie = conn.getHeaderField("Set-Cookie").split(";")[0];
	}

	private File file(String name) {
		return new File(root, name);
	}

	@Test
	public void pagesAskForThePassword() throws Exception {
		// The empty path without a session cookie redirects to login.html.
		assertEquals(302, request("", null, null));
		assertEquals("login.html", conn.getHeaderField("Location"));
		assertEquals(200, request("login.html", null, null));
		assertTrue(text().contains("<p>Enter the password to access the files</p>"));
		assertFalse(text().contains("<%"));
		// Without the cookie, read_dir answers with code 0.
		assertEquals(0, act("action", "read_dir", "path", root).getInt("code"));

		request("login.html", "application/x-www-form-urlencoded", "action=login&password=bad".getBytes());
		JSONObject json = new JSONObject(text());
		assertFalse(json.getBoolean("success"));
		assertEquals("Invalid password", json.getString("msg"));

		login();
		// The session key is ten lowercase letters or digits.
		assertTrue(cookie.matches("wa_key=[a-z0-9]{10}"));
		// A Wi-Fi change stops and starts the same server
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
		// idle runs the queued broadcast on the main looper so the restart is done before the next
		// request; the old cookie still works afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(200, request("", null, null));
		assertTrue(conn.getContentType().startsWith("text/html"));
		assertTrue(text().contains("<html lang=\"en\">"));
		assertTrue(text().contains("<title>WiFi Archive</title>"));
		assertTrue(text().contains("Loading..."));
		assertFalse(text().contains("<%"));
		// An unknown page gives 404 even after login.
		assertEquals(404, request("nothing.html", null, null));
	}

	@Test
	public void fileActions() throws Exception {
		login();
		assertFalse(act("action", "create_folder", "path", root, "name", "docs").getBoolean("error"));
		String docs = file("docs").getPath();
		assertEquals("note.txt", act("action", "create_file", "path", docs, "name", "note", "ext", "txt").getString("filename"));
		// A second file with the same name gets " (1)" before the extension.
		assertEquals("note (1).txt", act("action", "create_file", "path", docs, "name", "note", "ext", "txt").getString("filename"));
		// Non-ASCII text and '&' survive form encoding and the round trip through the file.
		act("action", "save_file_content", "path", docs + "/note.txt", "content", "héllo & bye");
		assertEquals("héllo & bye", act("action", "get_file_content", "path", docs + "/note.txt").getString("content"));

		JSONArray dirs = act("action", "load_dirs").getJSONArray("dirs");
		// The first load_dirs entry is the storage root with a trailing slash, and its children
		// are the folders under it; the second entry carries the image folder icon.
		assertEquals(root + "/", dirs.getJSONObject(0).getString("value"));
		assertEquals("docs", dirs.getJSONObject(0).getJSONArray("children").getJSONObject(0).getString("text"));
		assertEquals("imgs/icon_dir_image.png", dirs.getJSONObject(1).getString("icon"));
		// Given "value", load_dirs returns the folders directly under that path.
		assertEquals(docs, act("action", "load_dirs", "value", root).getJSONArray("dirs").getJSONObject(0).getString("value"));
		assertEquals("[docs]", names(act("action", "read_dir", "path", root, "filter_type", "ftFolder")));
		// text_match ignores case; names() sorts, so order does not matter.
		assertEquals("[note (1).txt, note.txt]", names(act("action", "read_dir", "path", root, "text_match", "NOTE")));

		// new_name has no extension and the old ".txt" is kept.
		act("action", "rename", "path", docs, "old_name", "note.txt", "new_name", "memo");
		assertTrue(file("docs/memo.txt").isFile());
		act("action", "create_folder", "path", root, "name", "copy");
		// A copy leaves the source in place, while a cut moves it.
		act("action", "paste", "to", file("copy").getPath(), "type", "copy", "paths", docs + "/memo.txt");
		act("action", "paste", "to", file("copy").getPath(), "type", "cut", "paths", docs + "/note (1).txt");
		assertTrue(file("copy/memo.txt").isFile() && file("docs/memo.txt").isFile());
		assertTrue(file("copy/note (1).txt").isFile() && !file("docs/note (1).txt").exists());
		// 12 bytes: "héllo & bye" is 11 characters, but é takes two bytes in UTF-8; note (1).txt
		// was created empty.
		assertEquals(12, act("action", "get_dir_size", "path", file("copy").getPath()).getLong("size"));

		// paths are separated by commas. Decompressing into a folder named after the archive shows
		// the zip holds docs with its files, and memo.txt at top level.
		act("action", "compress", "path", root, "paths", docs + "," + file("copy/memo.txt"), "name", "arch");
		act("action", "decompress", "path", root, "name", "arch.zip");
		assertEquals("héllo & bye", new String(Files.readAllBytes(file("arch/docs/memo.txt").toPath()), "UTF-8"));
		assertTrue(file("arch/memo.txt").isFile());
		act("action", "delete", "paths", file("arch") + "," + file("arch.zip"));
		assertFalse(file("arch").exists() || file("arch.zip").exists());

		// a folder is cut with all it holds; a name with a comma stays one path
		act("action", "paste", "to", docs, "type", "cut", "paths", file("copy").getPath());
		assertTrue(file("docs/copy/memo.txt").isFile() && !file("copy").exists());
		act("action", "create_folder", "path", docs, "name", "copy,2");
		act("action", "delete", "paths", file("docs/copy,2").getPath());
		assertTrue(file("docs/copy/memo.txt").isFile() && !file("docs/copy,2").exists());

		// The image field is base64; "AAEC/w==" decodes to the bytes 0, 1, 2, 255, and they are
		// written unchanged.
		act("action", "save_rotated_image", "path", file("r.png").getPath(), "image", "AAEC/w==");
		assertArrayEquals(new byte[]{0, 1, 2, -1}, Files.readAllBytes(file("r.png").toPath()));
		assertEquals(42, act("action", "get_battery_level").getInt("level"));
		// The first storage unit is the internal storage, with a nonzero total size.
		JSONObject unit = act("action", "get_storage_units").getJSONArray("data").getJSONObject(0);
		assertEquals("Internal storage", unit.getString("name"));
		assertTrue(unit.getLong("total_space") > 0);
	}

	/**
	 * Sorted file names as a list string, such as "[docs]".
	 */
	private String names(JSONObject json) throws Exception {
		JSONArray files = json.getJSONArray("files");
		ArrayList<String> names = new ArrayList<>();
		for (int i = 0; i < files.length(); i++) names.add(files.getJSONObject(i).getString("name"));
		Collections.sort(names);
		return names.toString();
	}

	@Test
	public void transfersAndErrorCodes() throws Exception {
		login();
		file("docs").mkdir();
		byte[] data = new byte[100000];
		new Random(1).nextBytes(data);
		// Puts "\r\n--Xy", a prefix of the boundary line, into the data at offset 500, so the
		// upload parser must not end the part there.
		System.arraycopy("\r\n--Xy".getBytes(), 0, data, 500, 6);
		assertFalse(upload(file("docs").getPath(), "up.bin", data).getBoolean("error"));
		assertArrayEquals(data, Files.readAllBytes(file("docs/up.bin").toPath()));

		// A folder downloads as a zip whose entry names keep the folder, such as "docs/up.bin".
		assertEquals(200, request("actions.php?" + query("action", "download", "paths", file("docs").getPath()), null, null));
		assertEquals("application/zip", conn.getContentType());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(body));
		HashMap<String, byte[]> entries = new HashMap<>();
		for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			for (int b; (b = zip.read()) != -1; out.write(b));
			entries.put(entry.getName(), out.toByteArray());
		}
		assertArrayEquals(data, entries.get("docs/up.bin"));
		// A single file is sent as is, with an attachment header that names it.
		request("actions.php?" + query("action", "download", "paths", file("docs/up.bin").getPath()), null, null);
		assertEquals("attachment; filename=\"up.bin\"", conn.getHeaderField("Content-disposition"));
		assertArrayEquals(data, body);

		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		ImageIO.write(image, "png", file("pic.png"));
		ImageIO.write(image, "png", file(".hidden.png"));
		// "?media=Images" lists images from the media store, which Phone's provider answers by
		// walking the storage; the hidden file is not listed.
		assertEquals("[pic.png]", names(act("action", "read_dir", "path", "?media=Images")));
		// resize "t" with size 50 scales the 200 by 100 image to width 50, keeping its 2:1 ratio,
		// so the height is 25.
		request("actions.php?" + query("action", "load_image", "path", file("pic.png").getPath(), "resize", "t", "size", "50"), null, null);
		assertEquals("image/png", conn.getContentType());
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes only the image bounds, without pixels.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(body, 0, body.length, options);
		assertEquals(50, options.outWidth);
		assertEquals(25, options.outHeight);
		// A nonexistent image is answered with the file manager's error icon from the assets.
		request("actions.php?" + query("action", "load_image", "path", file("nothing.png").getPath()), null, null);
		InputStream icon = RuntimeEnvironment.getApplication().getAssets().open(SimpleWebServer.assetRootDir + "/javascript/corewidgets/widget/filemanager/imgs/icon_file_error.png");
		ByteArrayOutputStream iconBytes = new ByteArrayOutputStream();
		for (int b; (b = icon.read()) != -1; iconBytes.write(b));
		assertArrayEquals(iconBytes.toByteArray(), body);

		String missing = file("missing").getPath();
		// Each action aimed at the nonexistent folder returns its own code from 108 to 114, and
		// none of them creates the folder. save_rotated_image with no image field gives 115.
		assertEquals(108, act("action", "create_folder", "path", missing, "name", "a").getInt("code"));
		assertEquals(109, upload(missing, "up.bin", data).getInt("code"));
		assertEquals(110, act("action", "paste", "to", missing, "type", "copy", "paths", file("docs/up.bin").getPath()).getInt("code"));
		assertEquals(112, act("action", "create_file", "path", missing, "name", "a", "ext", "txt").getInt("code"));
		assertEquals(113, act("action", "compress", "path", missing, "paths", file("docs").getPath(), "name", "a").getInt("code"));
		assertEquals(114, act("action", "decompress", "path", missing, "name", "a.zip").getInt("code"));
		assertEquals(115, act("action", "save_rotated_image", "path", file("pic.png").getPath()).getInt("code"));
		assertFalse(file("missing").exists());
	}
}

/*
 * Serves HTTP/1.1 over a plain ServerSocket. start() binds the port and runs an accept loop on its
 * own thread, and each accepted connection is handled on a further thread. handle() parses the
 * request into an HTTPRequest (URI, query and form parameters, multipart uploads, cookies),
 * preloads an HTTPResponse from the app's assets under assetRootDir, lets the OnServerListener
 * change it, then writes it and closes the socket. Cookies set through the request's session go
 * out as Set-Cookie headers in that same response. stop() closes the server socket, which ends the
 * accept loop.
 */
package com.pelmerio.wifiarchive.webserver;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SimpleWebServer {
	/**
	 * Prefixed straight onto the request URI, which starts with "/", so "/index.html" opens the
	 * asset "site/index.html". It is static and mutable, so every server instance shares it.
	 */
	public static String assetRootDir = "site";
	/**
	 * Keys are lowercase extensions without the dot, because getMimeTypeForFile lowercases before
	 * the lookup. The double-brace initialiser builds an anonymous HashMap subclass.
	 */
	public static final HashMap<String, String> MIME_TYPES = new HashMap<String, String>() {{
		put("html", "text/html; charset=utf-8");
		put("htm", "text/html; charset=utf-8");
		put("css", "text/css");
		put("js", "application/javascript");
		put("json", "application/json; charset=utf-8");
		put("txt", "text/plain; charset=utf-8");
		put("xml", "text/xml");
		put("png", "image/png");
		put("jpg", "image/jpeg");
		put("jpeg", "image/jpeg");
		put("gif", "image/gif");
		put("bmp", "image/bmp");
		put("svg", "image/svg+xml");
		put("ico", "image/x-icon");
		put("pdf", "application/pdf");
		put("zip", "application/zip");
		put("mp3", "audio/mpeg");
		put("mp4", "video/mp4");
	}};

	private Context context;
	/**
	 * Read only by start(), so a new port takes effect on the next start.
	 */
	private int port = 8000;
	/**
	 * Null while stopped or after a failed bind; wasStarted() and stop() both test it.
	 */
	private ServerSocket serverSocket;
	/**
	 * May stay null, and then only assets are served.
	 */
	private OnServerListener onServerListener;

	public interface OnServerListener {
		/**
		 * Runs on the connection's own thread, after any matching asset has already been put into
		 * the response. Concurrent connections can call it at the same time.
		 */
		void onResponse(HTTPRequest httpRequest, HTTPResponse httpResponse);
	}

	public SimpleWebServer(Context context) {
		this.context = context;
	}

	public void setOnServerListener(OnServerListener onServerListener) {
		this.onServerListener = onServerListener;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Synchronized with stop() so the two never interleave their reads and writes of serverSocket.
	 */
	public synchronized void start() {
		// A second call while the socket is bound and open does nothing.
		if (wasStarted()) return;

		try {
			serverSocket = new ServerSocket();
			// Must be set before bind; it lets a restart take the port while connections of the
			// previous socket are still in TIME_WAIT.
			serverSocket.setReuseAddress(true);
			// Binds every local address. On failure the field goes back to null, so wasStarted()
			// stays false and start() can be tried again.
			serverSocket.bind(new InetSocketAddress(port));
		} catch (IOException e) {
			e.printStackTrace();
			serverSocket = null;
			return;
		}

		// The loop keeps its own reference because stop() nulls the field; this copy still sees
		// isClosed() become true.
		final ServerSocket ss = serverSocket;
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Closing the socket in stop() ends this loop
				while (!ss.isClosed()) {
					try {
						// Blocks until a client connects. After stop() closes the socket it
						// throws, and the loop condition then ends the thread.
						final Socket socket = ss.accept();
						// Each connection gets its own thread, with no limit on how many run at
						// once.
						new Thread(new Runnable() {
							@Override
							public void run() {
								handle(socket);
							}
						}).start();
					} catch (IOException e) {
						// Socket closed
					}
				}
			}
		}).start();
	}

	public synchronized void stop() {
		if (serverSocket == null) return;
		try {
			serverSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reset even when close threw, so wasStarted() reports false afterwards.
		serverSocket = null;
	}

	public boolean wasStarted() {
		// An unbound socket counts as not started.
		return serverSocket != null && serverSocket.isBound() && !serverSocket.isClosed();
	}

	/**
	 * The extension is everything after the last dot. With no dot, lastIndexOf gives -1, so the
	 * whole path becomes the key. For example "/readme" looks up "/readme" and falls back to
	 * application/octet-stream.
	 */
	public String getMimeTypeForFile(String path) {
		String ext = path.substring(path.lastIndexOf(".") + 1).toLowerCase();
		String mimeType = MIME_TYPES.get(ext);
		return mimeType == null ? "application/octet-stream" : mimeType;
	}

	/**
	 * Any exception, such as an unreadable request line or a bad Content-Length, skips sending.
	 * The socket is still closed in finally.
	 */
	private void handle(Socket socket) {
		try {
			HTTPRequest httpRequest = new HTTPRequest(socket.getInputStream());
			HTTPResponse httpResponse = new HTTPResponse();

			// The site in assets answers first, the listener may change or replace it
			try {
				// open throws IOException when no asset exists at that path, so data stays null.
				// Unless the listener supplies data, send() then turns the 200 into a 404.
				httpResponse.setData(context.getAssets().open(assetRootDir + httpRequest.getUri()));
				httpResponse.setMimeType(getMimeTypeForFile(httpRequest.getUri()));
			} catch (IOException e) {
				// Not an asset
			}

			if (onServerListener != null) {
				onServerListener.onResponse(httpRequest, httpResponse);
			}
			// The request's cookies are passed so that values the listener set with Cookies.set()
			// are written as Set-Cookie headers.
			httpResponse.send(socket.getOutputStream(), httpRequest.getSession().getCookies());
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Every response also says Connection: close, so each connection serves exactly one
			// request.
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Splits on "&", then at the first "=". For example "a=1&b&&c=x%20y" gives a→"1", b→"" and
	 * c→"x y", and the empty piece is skipped. URLDecoder also turns "+" into a space. A later
	 * duplicate name overwrites an earlier one. A pair that fails to decode is printed and
	 * skipped. Returns the same map it was given.
	 */
	private static HashMap<String, String> parseParameters(String text, HashMap<String, String> parameters) {
		for (String pair : text.split("&")) {
			if (pair.equals("")) continue;
			int eqPos = pair.indexOf("=");
			String name = eqPos == -1 ? pair : pair.substring(0, eqPos);
			String value = eqPos == -1 ? "" : pair.substring(eqPos + 1);
			try {
				parameters.put(URLDecoder.decode(name, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return parameters;
	}

	/**
	 * Plain byte search that returns the first index at or after from where the whole pattern
	 * matches, or -1. When the pattern is longer than the rest of the data, the loop never runs.
	 */
	private static int indexOf(byte[] data, byte[] pattern, int from) {
		for (int i = from; i <= data.length - pattern.length; i++) {
			int j = 0;
			while (j < pattern.length && data[i + j] == pattern[j]) j++;
			if (j == pattern.length) return i;
		}
		return -1;
	}

	// Value such as name="field" from a Content-Disposition line
	private static String getHeaderAttribute(String header, String name) {
		// The attribute must follow ";" or a space and have a quoted value. Searching "name" in
		// 'form-data; name="f"; filename="a.png"' therefore yields "f", because the "name=" inside
		// "filename=" is preceded by "e".
		Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
		return matcher.find() ? matcher.group(1) : null;
	}

	public static class HTTPRequest {
		private String uri;
		private HashMap<String, String> headers = new HashMap<>();
		private HashMap<String, String> parameters = new HashMap<>();
		private HashMap<String, byte[]> uploadedFiles = new HashMap<>();
		private HTTPSession session;

		/**
		 * The headers are read byte by byte and the body is read through the same buffered stream,
		 * so body bytes already buffered past the blank line are not lost.
		 */
		public HTTPRequest(InputStream inputStream) throws IOException {
			InputStream in = new BufferedInputStream(inputStream);

			// Request line: METHOD /path?query HTTP/1.1
			String[] requestLine = readLine(in).split(" ");
			if (requestLine.length < 2) throw new IOException("Bad request");
			// For "GET /a%20b.html?x=1 HTTP/1.1" the target is "/a%20b.html?x=1" and the uri
			// becomes "/a b.html". The method token is never used.
			String target = requestLine[1];
			int queryPos = target.indexOf("?");
			uri = URLDecoder.decode(queryPos == -1 ? target : target.substring(0, queryPos), "UTF-8");
			// A directory path maps to its index: "/" becomes "/index.html" and "/docs/" becomes
			// "/docs/index.html".
			if (uri.endsWith("/")) uri += "index.html";
			if (queryPos != -1) parseParameters(target.substring(queryPos + 1), parameters);

			// readLine returns "" both for the blank line and at end of stream, so the loop ends
			// in both cases. Names are lowercased, so lookups below use lowercase keys, and a
			// repeated header keeps its last value.
			for (String line = readLine(in); !line.equals(""); line = readLine(in)) {
				int colonPos = line.indexOf(":");
				if (colonPos != -1) {
					headers.put(line.substring(0, colonPos).trim().toLowerCase(), line.substring(colonPos + 1).trim());
				}
			}
			// Built even without a Cookie header; a null header gives empty cookies.
			session = new HTTPSession(headers.get("cookie"));

			// Body
			String contentLength = headers.get("content-length");
			if (contentLength == null) return;
			// parseInt throws NumberFormatException on a non-numeric length, and handle() catches
			// it.
			byte[] body = new byte[Integer.parseInt(contentLength)];
			int read = 0;
			// If the stream ends early, read stays below body.length. The url-encoded branch
			// decodes only those read bytes.
			while (read < body.length) {
				int n = in.read(body, read, body.length - read);
				if (n == -1) break;
				read += n;
			}

			String contentType = headers.get("content-type");
			if (contentType == null) return;
			if (contentType.startsWith("application/x-www-form-urlencoded")) {
				parseParameters(new String(body, 0, read, StandardCharsets.UTF_8), parameters);
			} else if (contentType.startsWith("multipart/form-data")) {
				// The boundary is the text after "boundary=" with quotes removed, so
				// 'multipart/form-data; boundary="xyz"' gives xyz.
				parseMultipart(body, contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", ""));
			}
		}

		/**
		 * Collects bytes up to "\n", drops every "\r", and decodes the result as UTF-8.
		 */
		private static String readLine(InputStream in) throws IOException {
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1 && c != '\n') {
				if (c != '\r') line.write(c);
			}
			return new String(line.toByteArray(), StandardCharsets.UTF_8);
		}

		// Parts are separated by --boundary; each has its headers, a blank line and its content
		private void parseMultipart(byte[] body, String boundary) {
			// ISO-8859-1 maps each boundary character to exactly one byte, matching the raw body
			// bytes.
			byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
			byte[] headersEnd = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
			int pos = indexOf(body, ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1), 0);
			while (pos != -1) {
				int partStart = indexOf(body, headersEnd, pos);
				if (partStart == -1) break;
				String partHeaders = new String(body, pos, partStart - pos, StandardCharsets.UTF_8);
				partStart += headersEnd.length;
				int partEnd = indexOf(body, delimiter, partStart);
				if (partEnd == -1) break;

				String name = getHeaderAttribute(partHeaders, "name");
				if (name != null) {
					byte[] content = new byte[partEnd - partStart];
					System.arraycopy(body, partStart, content, 0, content.length);
					// A part with a filename attribute is kept as raw bytes for saveUploadedFile.
					// Any other part becomes a UTF-8 text parameter and overwrites a query
					// parameter of the same name.
					if (getHeaderAttribute(partHeaders, "filename") != null) {
						uploadedFiles.put(name, content);
					} else {
						parameters.put(name, new String(content, StandardCharsets.UTF_8));
					}
				}
				// Adding 2 skips the "\r\n" that opens the delimiter, so pos lands on the next
				// "--boundary".
				pos = partEnd + 2;
			}
		}

		public String getUri() {
			return uri;
		}

		/**
		 * Returns the live map, which merges query, url-encoded body and multipart text fields; a
		 * later source wins on a shared name.
		 */
		public HashMap<String, String> getParameters() {
			return parameters;
		}

		public HTTPSession getSession() {
			return session;
		}

		/**
		 * Does nothing if the field had no upload; otherwise it overwrites the file with the
		 * part's exact bytes.
		 */
		public void saveUploadedFile(String field, File file) throws IOException {
			byte[] content = uploadedFiles.get(field);
			if (content == null) return;
			OutputStream out = new FileOutputStream(file);
			out.write(content);
			out.close();
		}
	}

	public static class HTTPSession {
		private Cookies cookies;

		public HTTPSession(String cookieHeader) {
			cookies = new Cookies(cookieHeader);
		}

		public Cookies getCookies() {
			return cookies;
		}
	}

	/**
	 * values holds the request's cookies plus any set since. setCookieHeaders holds only the
	 * cookies set during this request, which send() writes out.
	 */
	public static class Cookies {
		private HashMap<String, String> values = new HashMap<>();
		private ArrayList<String> setCookieHeaders = new ArrayList<>();

		/**
		 * "a=1; b=2" gives a→"1" and b→"2". Pieces without "=" are dropped, and values are kept
		 * undecoded.
		 */
		public Cookies(String cookieHeader) {
			if (cookieHeader == null) return;
			for (String cookie : cookieHeader.split(";")) {
				int eqPos = cookie.indexOf("=");
				if (eqPos != -1) {
					values.put(cookie.substring(0, eqPos).trim(), cookie.substring(eqPos + 1).trim());
				}
			}
		}

		public String read(String name) {
			return values.get(name);
		}

		/**
		 * The long literal keeps the product from overflowing int: 25 days is 2,160,000,000 ms,
		 * past the int maximum of 2,147,483,647. The expiry is formatted in GMT, and the new value
		 * is visible to read() at once.
		 */
		public void set(String name, String value, int days) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
			dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
			String expires = dateFormat.format(new Date(System.currentTimeMillis() + days * 86400000L));
			values.put(name, value);
			setCookieHeaders.add(name + "=" + value + "; Expires=" + expires + "; Path=/");
		}
	}

	public static class HTTPResponse {
		/**
		 * By default a response is a 200 HTML page; it becomes a 404 in send() if nothing sets
		 * data.
		 */
		private int status = 200;
		private String mimeType = MIME_TYPES.get("html");
		private ArrayList<String[]> headers = new ArrayList<>();
		private InputStream data;

		public void addNoCacheHeaders() {
			addHeader("Cache-Control", "no-cache, no-store, must-revalidate");
			addHeader("Pragma", "no-cache");
			addHeader("Expires", "0");
		}

		/**
		 * Clearing data makes send() write no body and a Content-Length of 0 instead of a 404.
		 */
		public void redirectTo(String url) {
			status = 302;
			addHeader("Location", url);
			data = null;
		}

		public void setMimeType(String mimeType) {
			this.mimeType = mimeType;
		}

		public void setContent(String content) {
			setData(content);
		}

		public void addHeader(String name, String value) {
			headers.add(new String[]{name, value});
		}

		public void setData(InputStream data) {
			this.data = data;
		}

		/**
		 * Copies the bytes written so far; later writes to the stream are not sent.
		 */
		public void setData(ByteArrayOutputStream data) {
			setData(new ByteArrayInputStream(data.toByteArray()));
		}

		public void setData(String data) {
			setData(new ByteArrayInputStream(data.getBytes(StandardCharsets.UTF_8)));
		}

		public InputStream getData() {
			return data;
		}

		private void send(OutputStream outputStream, Cookies cookies) throws IOException {
			OutputStream out = new BufferedOutputStream(outputStream);
			// Only a 200 with no data becomes a 404 text response; a redirect keeps its null body.
			if (status == 200 && data == null) {
				// Nothing answered this request
				status = 404;
				mimeType = MIME_TYPES.get("txt");
				data = new ByteArrayInputStream("404 Not Found".getBytes(StandardCharsets.UTF_8));
			}

			// Only 200 and 302 get their own reason phrase; every other status is labelled "Not
			// Found".
			StringBuilder head = new StringBuilder("HTTP/1.1 " + status + (status == 200 ? " OK" : status == 302 ? " Found" : " Not Found") + "\r\n");
			head.append("Connection: close\r\n");
			// A body is sent without Content-Length, so the client reads it until the connection
			// closes, which the Connection: close header announces.
			if (data != null) head.append("Content-Type: ").append(mimeType).append("\r\n");
			else head.append("Content-Length: 0\r\n");
			for (String[] header : headers) {
				head.append(header[0]).append(": ").append(header[1]).append("\r\n");
			}
			// Reads Cookies' private list directly, which Java allows because both classes are
			// nested in SimpleWebServer.
			for (String cookie : cookies.setCookieHeaders) {
				head.append("Set-Cookie: ").append(cookie).append("\r\n");
			}
			head.append("\r\n");
			out.write(head.toString().getBytes(StandardCharsets.UTF_8));

			if (data != null) {
				byte[] buffer = new byte[8192];
				// Copies in 8 KB chunks until end of stream, then closes the source stream, which
				// may be an asset.
				for (int read; (read = data.read(buffer)) != -1; out.write(buffer, 0, read));
				data.close();
			}
			// The BufferedOutputStream keeps whatever has not filled its buffer until this flush;
			// handle() closes the socket afterwards.
			out.flush();
		}
	}
}

/*
 * Starts a real FTPServer on an OS-chosen port, rooted at a temporary folder that holds "sub" and
 * "del.txt". "secret.txt" lies one level above, outside the root. Each test speaks over a plain
 * control socket: cmd sends lines and reads the replies, and transfer opens a passive data
 * connection for LIST, RETR and STOR. Together the tests check login, navigation, transfers,
 * confinement to the root, reply codes for unknown commands and nonexistent paths, and that stop
 * ends sessions and frees the port so it can be bound again.
 */
package com.pelmerio.wifiarchive.ftpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The FTP server over real sockets, spoken to as an FTP client does. */
@RunWith(RobolectricTestRunner.class)
public class FTPServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private FTPServer server;
    private File root;
    /**
     * The control connection; tearDown closes it before stopping the server.
     */
    private Socket ctl;
    /**
     * Decodes the control replies as UTF-8; cmd, connect and transfer all read through it.
     */
    private BufferedReader in;

    @Before
    public void setUp() throws Exception {
        // The folder the server must keep every path inside.
        root = tmp.newFolder("root");
        new File(root, "sub").mkdir();
        Files.write(new File(root, "del.txt").toPath(), "x".getBytes());
        // Placed in the folder above root, so any command that reaches it has left the root.
        Files.write(tmp.newFile("secret.txt").toPath(), "s".getBytes());
        server = new FTPServer(RuntimeEnvironment.getApplication());
        // Port 0 lets the OS pick a free port; the bound one is read back from getSocket after
        // start.
        server.setPort(0);
        server.setUsername("android");
        server.setPassword("pw");
        server.setRootDir(root);
        server.start();
        // start must have bound the socket before connect reads its local port.
        assertTrue(server.wasStarted());
        connect(server.getSocket().getLocalPort());
    }

    @After
    public void tearDown() throws Exception {
        ctl.close();
        server.stop();
    }

    @Test
    public void clientWorksInsideRoot() throws Exception {
        // 200000 random bytes, larger than typical socket buffers; seed 1 makes the data the same
        // on every run.
        byte[] data = new byte[200000];
        new Random(1).nextBytes(data);
        Files.write(new File(root, "data.bin").toPath(), data);

        // A wrong password gives 530, and a fresh USER/PASS pair then logs in on the same
        // connection.
        assertEquals("530", cmd("USER android", "PASS wrong").substring(0, 3));
        assertEquals("230", cmd("USER android", "PASS pw").substring(0, 3));
        assertEquals("257 \"/\" is current directory", cmd("PWD"));
        assertEquals("250", cmd("CWD sub").substring(0, 3));
        assertTrue(cmd("PWD").startsWith("257 \"/sub\""));
        assertEquals("200", cmd("CDUP").substring(0, 3));
        assertTrue(cmd("PWD").startsWith("257 \"/\""));
        // LIST is in the Unix ls -l style. The date column may end in a time of day or a year, as
        // ls prints for recent and older files.
        String list = new String(transfer("LIST", null), "UTF-8");
        assertTrue(list, Pattern.compile("^-rw-r--r-- 1 \\S+ \\S+ +200000 \\w{3} \\d\\d (\\d\\d:\\d\\d| \\d{4}) data\\.bin$",
                Pattern.MULTILINE).matcher(list).find());
        assertTrue(list, Pattern.compile("^d[rwx-]{9} .* sub$", Pattern.MULTILINE).matcher(list).find());
        // The download must match byte for byte.
        assertArrayEquals(data, transfer("RETR data.bin", null));
        // STOR accepts a path relative to the current folder that points into a subfolder.
        transfer("STOR sub/up.bin", "uploaded".getBytes());
        assertEquals("uploaded", new String(Files.readAllBytes(new File(root, "sub/up.bin").toPath())));
        assertEquals("250", cmd("MKD newdir").substring(0, 3));
        assertTrue(new File(root, "newdir").isDirectory());
        assertEquals("250", cmd("DELE del.txt").substring(0, 3));
        assertFalse(new File(root, "del.txt").exists());
        // FEAT's three-line reply, joined by cmd.
        assertEquals("211-Features supported\n UTF8\n211 End", cmd("FEAT"));
        assertEquals("221", cmd("QUIT").substring(0, 3));

        // The last broadcast sent is a media scan intent carrying the deleted file's URI.
        List<Intent> sent = shadowOf((Application) RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(root, "del.txt")), scan.getData());
    }

    @Test
    public void loginChrootAndMissingFiles() throws Exception {
        // Before login, every file command is refused with 530, while an unknown command gets 502
        // even without login.
        for (String c : new String[]{"PWD", "CWD sub", "LIST", "RETR del.txt", "MKD d", "DELE del.txt"}) {
            assertEquals(c, "530", cmd(c).substring(0, 3));
        }
        assertEquals("502", cmd("XYZ").substring(0, 3));
        cmd("USER android", "PASS pw");
        // Each path that resolves above the root is refused with 550, whether through "..", CDUP
        // at the root or an absolute "/../". The checks after the loop confirm nothing outside was
        // deleted or created.
        for (String c : new String[]{"CWD ..", "CDUP", "CWD /../", "RETR ../secret.txt",
                "RETR /../secret.txt", "DELE ../secret.txt", "MKD ../made", "STOR ../up", "LIST .."}) {
            assertEquals(c, "550", cmd(c).substring(0, 3));
        }
        assertTrue(new File(tmp.getRoot(), "secret.txt").exists());
        assertFalse(new File(tmp.getRoot(), "made").exists());
        // A nonexistent target gives 550 for RETR, CWD and LIST, but DELE answers 450.
        assertEquals("550", cmd("RETR nothing.bin").substring(0, 3));
        assertEquals("550", cmd("CWD nothing").substring(0, 3));
        assertEquals("550", cmd("LIST nothing").substring(0, 3));
        assertEquals("450", cmd("DELE nothing.bin").substring(0, 3));
    }

    @Test
    public void stopEndsSessionsAndStartServesAgain() throws Exception {
        // Saved so the same port can be bound again after stop.
        int port = server.getSocket().getLocalPort();
        server.stop();
        assertFalse(server.wasStarted());
        // Stopping closes the open control session, so the reader gets end of stream.
        assertNull(in.readLine());
        // Binding the same port again shows that stop released it.
        server.setPort(port);
        server.start();
        connect(port);
        assertEquals("230", cmd("USER android", "PASS pw").substring(0, 3));
    }

    private void connect(int port) throws Exception {
        // The 10 second read timeout turns a reply that never comes into a failure instead of a
        // hang.
        ctl = new Socket(InetAddress.getLoopbackAddress(), port);
        ctl.setSoTimeout(10000);
        in = new BufferedReader(new InputStreamReader(ctl.getInputStream(), "UTF-8"));
        // The server greets each new connection with a 220 line.
        assertTrue(in.readLine().startsWith("220 "));
    }

    /** Sends each line and returns the last reply; a multi-line reply is joined with "\n". */
    private String cmd(String... lines) throws Exception {
        String reply = null;
        for (String line : lines) {
            ctl.getOutputStream().write((line + "\r\n").getBytes("UTF-8"));
            String next = reply = in.readLine();
            // Reading continues while a line has '-' after its code or does not begin with the
            // first line's code and a space. For FEAT, "211-Features supported" and " UTF8" are
            // read on until "211 End".
            while (next.charAt(3) == '-' || !next.startsWith(reply.substring(0, 3) + " ")) {
                reply += "\n" + (next = in.readLine());
            }
        }
        return reply;
    }

    /** A passive transfer: sends upload when not null, else returns what the server sends. */
    private byte[] transfer(String command, byte[] upload) throws Exception {
        // The PASV reply carries h1,h2,h3,h4,p1,p2, and the data port is p1*256+p2;
        // (127,0,0,1,195,80), for example, gives 195*256+80 = 50000.
        Matcher m = Pattern.compile("227 .*\\((\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)\\)").matcher(cmd("PASV"));
        assertTrue(m.matches());
        String host = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
        ByteArrayOutputStream got = new ByteArrayOutputStream();
        // The data socket connects before the command is sent, since in passive mode the server
        // waits for the client.
        try (Socket data = new Socket(host, Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6)))) {
            // 150 means the server has opened the transfer.
            assertEquals("150", cmd(command).substring(0, 3));
            if (upload != null) {
                OutputStream out = data.getOutputStream();
                out.write(upload);
                // Closing the stream ends the upload, so the server reads end of file.
                out.close();
            } else {
                InputStream dataIn = data.getInputStream();
                byte[] buffer = new byte[8192];
                // Reads until the server closes the data connection.
                for (int n; (n = dataIn.read(buffer)) != -1; ) {
                    got.write(buffer, 0, n);
                }
            }
        }
        // The 226 completion arrives on the control connection after the data socket closes, and
        // is read directly rather than through cmd.
        assertEquals("226", in.readLine().substring(0, 3));
        return got.toByteArray();
    }
}

/*
 * Runs HttpFtpConnection against an FtpServletStub started in-process on a free port, serving a
 * fresh temporary folder named root. Before each test the stub is started and one connection logs
 * in, and after each test the stub is stopped. Tests check the connection's replies through
 * getResponse, read its streams with read, and verify the effects on disk under root. Several
 * tests stop the stub and restart it with another version, HTTPS or other credentials, then log in
 * again.
 */
package unlimited.ftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;

import javax.net.ssl.SSLException;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.FtpServletStub;
import unlimited.net.cookie.CookieStore;

/**
 * HttpFtpConnection's jobs against the servlet stand-in, over a temporary folder.
 */
public class HttpFtpConnectionTest {

    /**
     * The stub unscrambles the u and p query parameters on every command except SERVLETVERSION and
     * CERTINFO, and answers 530 when they differ from these.
     */
    static final String USER = "alice";
    static final String PASSWORD = "Secret~42";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * root is the folder the stub serves; its parent also receives the root.servlet folder that
     * the stub's SAVELOCAL writes into.
     */
    File root;
    /**
     * Tests that restart the servlet reassign this field, so stopServlet always stops the servlet
     * that is currently running.
     */
    FtpServletStub stub;
    HttpFtpConnection ftp;

    @Before
    public void startServlet() throws Exception {
        root = folder.newFolder("root");
        // The file is 18 bytes, 9 per line; the listing test and the resume offset rely on that
        // size.
        write("a.txt", "line one\nline two\n");
        new File(root, "dest").mkdir();
        // Port 0 picks a free port, "2.8" is the version the stub reports, and false serves plain
        // HTTP; login must follow because it needs stub.getUrl().
        stub = FtpServletStub.start(root, USER, PASSWORD, 0, "2.8", false);
        ftp = login();
    }

    @After
    public void stopServlet() {
        stub.stop();
    }

    HttpFtpConnection login() throws IOException {
        // The two-argument constructor takes a host name and the servlet URL.
        HttpFtpConnection connection = new HttpFtpConnection("localhost", stub.getUrl());
        connection.login(USER, PASSWORD);
        return connection;
    }

    void write(String name, String text) throws IOException {
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Drains the stream into memory and closes it, so each stream can be read once; the bytes are
     * decoded as UTF-8.
     */
    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    @Test
    public void connectsWithSaltedKeyAndSendsStoredCookies() throws IOException {
        // After login against a version 2.8 servlet, the request query carries an r2 parameter,
        // which the stub uses to build its key.
        assertTrue(ftp.getRequestUrl().getQuery().contains("&r2="));
        URLConnection request = new URL(stub.getUrl()).openConnection();
        // The shared CookieStore must already hold the JSESSIONID cookie from login, so a fresh
        // request to the same URL receives exactly that cookie.
        CookieStore.getInstance().addCookies(request);
        assertEquals("JSESSIONID=" + ftp.getSessionId(), request.getRequestProperty("Cookie"));
    }

    @Test
    public void olderServletGetsUnsaltedKey() throws Exception {
        stub.stop();
        // With version 2.7 no r2 parameter is sent, and the stub falls back to r as the key;
        // listing a.txt proves the credentials still unscramble.
        stub = FtpServletStub.start(root, USER, PASSWORD, 0, "2.7", false);
        ftp = login();
        assertFalse(ftp.getRequestUrl().getQuery().contains("r2="));
        assertTrue(read(ftp.listFiles()).contains("a.txt"));
    }

    @Test
    public void trustsUnsignedHttpsServlet() throws Exception {
        stub.stop();
        // true makes the stub serve HTTPS with a certificate generated by keytool for
        // CN=localhost.
        stub = FtpServletStub.start(root, USER, PASSWORD, 0, "2.8", true);
        HttpFtpConnection secure = new HttpFtpConnection("localhost", 21, stub.getUrl());
        secure.login(USER, PASSWORD);
        assertTrue(read(secure.listFiles()).contains("a.txt"));
        // The certificate text comes from the stub's CERTINFO reply, which includes the subject
        // principal.
        assertTrue(secure.getCertificateInfo().contains("CN=localhost"));
        secure.startStore("up.txt");
        // A raw post to the connection's request URL must succeed, while a URL built only from the
        // servlet string below must fail.
        post(secure.getRequestUrl(), "hello");
        // the JVM's own requests still check certificates
        try {
            new URL(stub.getUrl()).openStream();
            fail("an unsigned certificate was trusted outside the connection");
        } catch (SSLException expected) {
        }
    }

    @Test
    public void loginOpensSessionAndWrongPasswordFails() throws IOException {
        assertTrue(ftp.isLoggedIn());
        assertFalse(ftp.getSessionId().isEmpty());
        // The stub's LOGIN reply starts with a 220 line, which the connection keeps as its banner.
        assertTrue(ftp.getServerBanner().startsWith("220"));
        ftp.startStore("x");
        // After a fresh login, the working directory "/" travels URL-encoded as d=%2F.
        assertTrue(ftp.getRequestUrl().getQuery().contains("&d=%2F&"));
        try {
            // Without a password, the stub unscrambles an empty p, answers 530, and the connection
            // must throw FtpLoginException.
            new HttpFtpConnection("localhost", stub.getUrl()).loginUser(USER);
            fail("an empty password logged in");
        } catch (FtpLoginException expected) {
        }
    }

    @Test
    public void changesDirectories() throws IOException {
        ftp.changeDirectory("dest");
        ftp.printWorkingDirectory();
        // A relative name is resolved against "/", giving "/dest".
        assertTrue(ftp.getResponse().startsWith("257 \"/dest\""));
        ftp.changeToParent();
        ftp.printWorkingDirectory();
        assertTrue(ftp.getResponse().startsWith("257 \"/\""));
        ftp.changeDirectory("/dest");
        ftp.changeToParent();
        ftp.startStore("x");
        // Going up from the absolute "/dest" leaves d empty in the request, whereas a fresh login
        // sends %2F.
        assertTrue(ftp.getRequestUrl().getQuery().contains("&d=&"));
        try {
            // The stub answers 550 for a folder that does not exist, and the connection must turn
            // that into FtpReplyException.
            ftp.changeDirectory("missing");
            fail("changed into a missing folder");
        } catch (FtpReplyException expected) {
        }
    }

    @Test
    public void listsPlainAndGzipped() throws IOException {
        String listing = read(ftp.listFiles());
        // One line per entry: permissions starting "-rw", link count 1, alice as owner and group,
        // size 18, an "MMM dd HH:mm" date and the name. The stub sorts names, so a.txt comes
        // before dest.
        assertTrue(listing, listing.matches("(?s)-rw\\S+ 1 alice alice 18 \\w{3} \\d\\d \\d\\d:\\d\\d a\\.txt\nd\\S+ .* dest\n"));
        assertEquals("a.txt\ndest\n", read(ftp.retrieveNameList()));
        // With gzip on, the stub compresses each body, so identical text here shows that the
        // connection decompresses it.
        ftp.setGzip(true);
        assertEquals(listing, read(ftp.listDirectory("")));
        assertEquals("a.txt\ndest\n", read(ftp.retrieveNameList()));
    }

    @Test
    public void downloadsWholeAndResumed() throws IOException {
        assertEquals("line one\nline two\n", read(ftp.retrieveBinary("a.txt")));
        // readLine strips the newline, so only the first line's text remains.
        assertEquals("line one", ftp.retrieveAscii("a.txt").readLine());
        // Offset 14 skips "line one\n" (9 bytes) and "line " (5 bytes), leaving "two\n".
        assertEquals("two\n", read(ftp.resumeRetrieve("a.txt", 14)));
        try {
            // The stub answers a missing file with HTTP 404, which must reach the caller as an
            // IOException.
            read(ftp.retrieveBinary("missing.txt"));
            fail("downloaded a missing file");
        } catch (IOException expected) {
        }
    }

    void post(URL url, String body) throws IOException {
        HttpURLConnection request = (HttpURLConnection) url.openConnection();
        // setDoOutput turns the HttpURLConnection's request into a POST; the body becomes the
        // uploaded bytes, and the stub's reply must start with 226.
        request.setDoOutput(true);
        try (OutputStream out = request.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(read(request.getInputStream()).startsWith("226"));
    }

    @Test
    public void uploadsAndAppendsThroughRequestUrl() throws IOException {
        ftp.startStore("up.txt");
        post(ftp.getRequestUrl(), "hello");
        // Appending to the same name adds to the file instead of replacing it, so the two posts
        // join into "hello world".
        ftp.startAppend("up.txt");
        post(ftp.getRequestUrl(), " world");
        assertEquals("hello world", new String(Files.readAllBytes(new File(root, "up.txt").toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void managesFilesAndFolders() throws IOException {
        ftp.makeDirectory("new");
        assertTrue(new File(root, "new").isDirectory());
        ftp.removeDirectory("new");
        assertFalse(new File(root, "new").exists());
        ftp.renameFile("a.txt", "b.txt");
        assertTrue(new File(root, "b.txt").isFile());
        // An absolute path is accepted as well as a relative one.
        ftp.deleteFile("/b.txt");
        assertFalse(new File(root, "b.txt").exists());
        try {
            // The file is already gone, so the stub's 550 must surface as FtpReplyException.
            ftp.deleteFile("b.txt");
            fail("deleted a missing file");
        } catch (FtpReplyException expected) {
        }
    }

    @Test
    public void sendsServerCommands() throws IOException {
        ftp.siteCommand("CHMOD 600 a.txt");
        // Mode 600 maps digit 6 (4+2) to "rw-" and each 0 to "---"; reading the mode back needs a
        // file system with POSIX permissions.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(new File(root, "a.txt").toPath())));
        ftp.allocate(100);
        assertTrue(ftp.getResponse().startsWith("202"));
        // The stub maps the quoted MKD onto its own directory command, so the folder appears on
        // disk.
        ftp.sendQuote("MKD quoted");
        assertTrue(new File(root, "quoted").isDirectory());
        ftp.getSystemType();
        // The stub appends a newline to every text reply, and getResponse keeps it.
        assertEquals("215 UNIX Type: L8\n", ftp.getResponse());
        ftp.sendNoop();
        assertTrue(ftp.getCertificateInfo().contains("plain HTTP"));
        ftp.checkResumeSupport();
        assertTrue(ftp.isResumeSupported());
        try {
            // STAT is not in the stub's quote table, so the stub answers 500.
            ftp.sendQuote("STAT");
            fail("an unknown command passed");
        } catch (FtpReplyException expected) {
        }
    }

    @Test
    public void transfersBetweenSessions() throws IOException {
        HttpFtpConnection other = login();
        // The second session's working directory is dest, so its copies land in root/dest.
        other.changeDirectory("dest");
        ftp.fxpTransfer(other.getSessionId(), "a.txt", "fxp.txt", false);
        ftp.fxpTransfer(other.getSessionId(), "a.txt", "triangle.txt", true);
        assertTrue(new File(root, "dest/fxp.txt").isFile());
        assertTrue(new File(root, "dest/triangle.txt").isFile());
        try {
            // An unknown session id makes the stub answer 550.
            ftp.fxpTransfer("no-such-session", "a.txt", "x.txt", false);
            fail("transferred to an unknown session");
        } catch (FtpReplyException expected) {
        }
    }

    @Test
    public void keepsServletCopy() throws IOException {
        // The stub keeps its copies in root.servlet beside root, named after the last file the
        // session transferred.
        File copy = new File(root.getParentFile(), "root.servlet/a.txt");
        // The retrieve must come first, because the stub only saves the session's last transferred
        // file.
        read(ftp.retrieveBinary("a.txt"));
        ftp.saveLocal();
        assertTrue(copy.isFile());
        ftp.deleteLocal();
        assertFalse(copy.exists());
        ftp.saveLocal();
        ftp.changeDirectory("dest");
        // The move places the saved copy in the current directory, dest, and removes it from
        // root.servlet.
        ftp.moveFile();
        assertFalse(copy.exists());
        assertTrue(new File(root, "dest/a.txt").isFile());
    }

    @Test
    public void quitEndsSession() throws IOException {
        ftp.disconnect();
        assertFalse(ftp.isLoggedIn());
        // The reply keeps the stub's trailing newline.
        assertEquals("221 Goodbye.\n", ftp.getResponse());
    }

    @Test
    public void mainRequestReachesServletThroughProxy() throws Exception {
        stub.stop();
        // main is expected to log in as demo-login with password demo-login, so the stub accepts
        // exactly that pair.
        stub = FtpServletStub.start(root, "demo-login", "demo-login", 0, "2.8", false);
        System.setProperty("http.proxyHost", "localhost");
        // These properties send the JVM's plain HTTP requests through the stub's port, and the
        // stub answers any path.
        System.setProperty("http.proxyPort", "" + stub.getPort());
        try {
            try {
                // The first run must fail with IOException because the file it fetches does not
                // exist yet; writing it lets the second run pass.
                HttpFtpConnection.main(new String[0]);
                fail("a missing file was served");
            } catch (IOException expected) {
            }
            write("filesdfgsdfg.wav", "wave");
            HttpFtpConnection.main(new String[0]);
        } finally {
            // Clearing the properties in finally keeps later tests from going through the proxy.
            System.clearProperty("http.proxyHost");
            System.clearProperty("http.proxyPort");
        }
    }
}

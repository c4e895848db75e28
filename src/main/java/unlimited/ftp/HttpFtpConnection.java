/*
 * Implements an FTP client in which each operation is an HTTP GET to a servlet; the servlet does
 * the FTP work and sends back text reply lines or file data. Most command methods take the shared
 * query prefix from buildCommandUrl or buildUrl (timestamp, session id, gzip and binary flags,
 * scrambled user, host and password, transfer mode, port, working directory). They add their own
 * parameters, open the URL through the optional handler, set the PS and IP headers and read the
 * reply into the shared response field. A reply line starting with "5" makes the method throw
 * FtpReplyException; depending on the method, either the last line or any line decides. The
 * constructors query the servlet version first, which decides the scramble key, and login stores
 * the credentials and session id that later URLs carry. Retrieval methods hand back the open
 * stream, while startStore and startAppend only prepare requestUrl for the caller to open.
 */
package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.util.Date;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import unlimited.crypto.ByteDigest;
import unlimited.net.cookie.CookieStore;
import unlimited.net.security.ssl.AllowAllHostnameVerifier;
import unlimited.net.security.ssl.SslContextFactory;
import unlimited.net.security.ssl.TrustAllManager;

/**
 * FTP connection that sends every command as an HTTP request to a servlet,
 * which performs the actual FTP work.
 */
public class HttpFtpConnection implements FtpProtocol {

    // debug output
    boolean debug = false;
    /**
     * servlet base url, ends with "?"
     */
    public String baseUrl = "";
    /**
     * is the user logged in?
     */
    private boolean loggedIn = false;
    /**
     * Server name; it is never sent in clear but scrambled into the "h" parameter of every request
     * URL.
     */
    private String host;
    /**
     * Sent as the "prt" parameter; it stays 0 when the two-argument constructor is used, and
     * setPort does not change it.
     */
    private int port;
    /**
     * Sent as the "d" parameter of every command URL; login, changeDirectory, changeToParent and
     * printWorkingDirectory update it, and it starts empty.
     */
    private String workingDirectory = "";
    /**
     * Reply text of the latest request, one line per reply line with a trailing newline; each
     * request resets it, and stream methods put a fixed "150" line here instead of a server reply.
     */
    private String response = "Connection established.\n";
    /**
     * Human-readable label of the last command, used as the FtpReplyException message; some
     * methods set it without sending anything.
     */
    public String lastCommand;
    /**
     * Chosen at login from the reported directory: a backslash in it selects "\\", otherwise "/";
     * changeToParent and printWorkingDirectory split and trim paths with it.
     */
    String pathSeparator = "/";
    /**
     * Set by buildUrl, startStore and startAppend; for uploads the caller reads it back through
     * getRequestUrl and opens it itself.
     */
    private URL requestUrl = null;
    private URLConnection connection = null;
    /**
     * user login info
     */
    private String user = "";
    /**
     * Scrambled into the "p" parameter of each request; it is stored by login before the servlet
     * answers, so it stays set even when login fails.
     */
    private String password = "";
    private String extraInfo = "";
    /**
     * Value of the "psv" parameter: "1" after setTransferMode(true), "0" after
     * setTransferMode(false); it is separate from passiveMode, which goes into the PS header.
     */
    private String transferMode = "1";
    /**
     * binary/ascii encoding
     */
    private boolean binaryMode = true;
    /**
     * session id returned by the servlet at login
     */
    private String sessionId = "";
    /**
     * is gzip enabled?
     */
    boolean gzipEnabled = false;
    /**
     * is resume supported? default yes
     */
    boolean resumeSupported = true;
    /**
     * server banner
     */
    private String serverBanner = "";
    /**
     * passive mode flag sent to the servlet in the "PS" header
     */
    boolean passiveMode = false;
    /**
     * Hashed local ip address, sent in the "IP" header.
     */
    String localIp = "";
    /**
     * quiet mode flag
     */
    private boolean quietMode = false;
    /**
     * may resume be used at all
     */
    private boolean resumeAllowed = true;
    /**
     * has resume been tested ok and enabled
     */
    private boolean resumeTested = false;
    /**
     * disconnect the http connection after each response has been read
     */
    private boolean closeAfterRead;
    /**
     * true if the servlet is version 2.8 or later; the scramble key then gets
     * an extra prefix
     */
    private boolean saltEnabled = false;
    /**
     * opens the requests of this connection, and of getRequestUrl; set for an
     * https servlet, null for the JVM's own handler
     */
    private URLStreamHandler handler = null;

    /**
     * Label that identifies this connection type.
     */
    @Override
    public String toString() {
        return "HTTP";
    }

    /**
     * @return the url of the last prepared request
     */
    public URL getRequestUrl() {
        return requestUrl;
    }

    /**
     *
     * @param server
     * @param servlet
     */
    public HttpFtpConnection(String server, String servlet) {
        // The trailing "?" lets the URL builders append "name=value" pairs directly; this
        // constructor leaves port at 0.
        baseUrl = servlet + "?";
        host = server;
        try {
            // Resolves the local host name, takes its first address, digests the textual address
            // and hex-encodes it; the result is what every request sends in the IP header. Any
            // failure here, such as an unresolvable host name, leaves "unknown" instead.
            localIp = InetAddress.getAllByName(
                    InetAddress.getLocalHost().getHostName())[0].getHostAddress();
            ByteDigest byteDigest = new ByteDigest();
            // The byte count passed is the string length, which equals the byte count for a plain
            // dotted or colon address.
            byteDigest.update(localIp.getBytes(), 0, localIp.length());
            localIp = ByteDigest.toHex(byteDigest.digest());
        } catch (Exception e) {
            localIp = "unknown";
            e.printStackTrace();
        }

        try {
            // A network request is made during construction; if it fails with an IOException the
            // scramble key is used without the extra prefix.
            saltEnabled = checkServerVersion();
        } catch (IOException e) {
            if (debug) {
                System.out.println("SERVLETVERSION");
                System.out.println(response);
            }
            saltEnabled = false;
        }
    }

    /**
     *
     * @param server
     * @param port
     * @param servlet
     */
    public HttpFtpConnection(String server, int port, String servlet) {
        //Configure SSL to trust all certificates on this connection's requests
        if (servlet.startsWith("https")) {
            // Only servlet URLs that begin with "https" get a custom handler; plain http keeps
            // handler null, so URLs fall back to the JVM's own handler.
            try {
                //Creating context
                SSLContext trustAllContext = SslContextFactory.createContext(null,
                        new TrustManager[]{new TrustAllManager()}, null);
                final SSLSocketFactory trustAllFactory = SslContextFactory.getSocketFactory(trustAllContext);
                // Each URL opened through this handler is reopened from its external form, then
                // given the socket factory built above, which uses TrustAllManager, and
                // AllowAllHostnameVerifier as its hostname verifier.
                handler = new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL url) throws IOException {
                        // Building the URL from text without a handler uses the JVM's default
                        // https handler, so this does not call back into this handler; the cast
                        // relies on the servlet URL being https.
                        HttpsURLConnection connection = (HttpsURLConnection) new URL(url.toExternalForm()).openConnection();
                        connection.setSSLSocketFactory(trustAllFactory);
                        connection.setHostnameVerifier(new AllowAllHostnameVerifier());
                        return connection;
                    }
                };

            } catch (KeyManagementException kme) {
            }

        }
        // If the SSL setup above threw KeyManagementException, handler is still null and the rest
        // of construction proceeds with default URL handling.
        baseUrl = servlet+"?";
        host = server;
        this.port = port;

        try {
            // Same hashed local address as in the other constructor, with "unknown" on any
            // failure.
            localIp = InetAddress.getAllByName(
                    InetAddress.getLocalHost().getHostName())[0].getHostAddress();
            ByteDigest byteDigest = new ByteDigest();
            byteDigest.update(localIp.getBytes(), 0, localIp.length());
            localIp = ByteDigest.toHex(byteDigest.digest());
        } catch (Exception e) {
            localIp = "unknown";
            e.printStackTrace();
        }

        try {
            // The version check uses handler, so for https it already goes through the handler
            // built above.
            saltEnabled = checkServerVersion();
        } catch (IOException e) {
            if (debug) {
                System.out.println("SERVLETVERSION");
                System.out.println(e.getMessage());
            }
            saltEnabled = false;
        }
    }

    /**
     * Sends c=SERVLETVERSION on the bare base URL, with no session id or credentials, and decides
     * from the body whether the key prefix is used in buildUrl and buildCommandUrl.
     */
    private boolean checkServerVersion() throws IOException {
        // true if the servlet version is 2.8 or later
        String ftpUrl = baseUrl;
        ftpUrl += "c=SERVLETVERSION";
        URL url;

        if (debug) {
            System.out.println("SERVLETVERSION");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        //send stored cookies
        if (debug) {
            System.out.println("OP: Setting cookie");
        }
        // Of the requests in this class, only this one attaches cookies from the shared
        // CookieStore before the request is sent.
        CookieStore.getInstance().addCookies(connection);
        if (debug) {
            System.out.println("OP: Cookies set " + connection.getRequestProperty("Cookie"));
        }

        // The body is read as UTF-8, each line is re-joined with "\n", and the result replaces
        // response.
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            response += inputLine + "\n";
        }
        // The disconnect cast requires the connection to be an HttpURLConnection, which holds for
        // http and https servlet URLs.
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }

        if (debug) {
            System.out.println("VERSION");
            System.out.println(response);
        }
        // The comparison is by characters on the whole body, trailing newline included: "2.9\n"
        // and "2.8\n" compare at or above "2.8" and give true, while "2.7\n" gives false.
        if (response.compareTo("2.8") >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the quietMode attribute of the HttpFtpConnection object
     *
     */
    public void setQuietMode(boolean mode) {
        quietMode = mode;
    }

    /**
     * Gets the quietMode attribute of the HttpFtpConnection object
     *
     */
    public boolean isQuietMode() {
        return this.quietMode;
    }

    /**
     * Sets the transferMode attribute of the HttpFtpConnection object
     *
     */
    public void setTransferMode(boolean mode) {
        // Changes only the local value sent as "psv" with the next request; no request is made,
        // though lastCommand is set to PASSIVE or PORT.
        if (mode == true) {
            transferMode = "1";
            lastCommand = "PASSIVE";
        } else {
            transferMode = "0";
            lastCommand = "PORT";
        }
    }

    /**
     * return if the session has been logged in already
     *
     * @return true if logged in
     */
    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * Reply codes are not tracked by this connection type.
     *
     * @return always 0
     */
    public int getReplyCode() throws IOException {
        return 0;
    }

    /**
     * Not supported; does nothing.
     *
     * @param info
     */
    public void setAccountInfo(String info) {
    }

    /**
     * @return true if logged in
     */
    public boolean isSessionOpen() {
        return loggedIn;
    }

    /**
     * @return the last protocol ftp server command
     */
    public String getLastCommand() {
        return lastCommand;
    }

    /**
     * Returns the last response and clears it.
     */
    public String readResponse() {
        String t = response;
        response = "";
        return t;
    }

    /**
     * @return the feature level of this connection type
     */
    public int getFeatureLevel() {
        return 1;
    }

    /**
     * Gets the last servlet response without clearing it.
     *
     * @return servlet response
     */
    public String getResponse() {
        return response;
    }

    /**
     * Sends c=QUIT with the current credentials, then forgets the session id and login state; the
     * reply is stored but not checked for "5" lines.
     */
    public void quit() throws IOException {
        if (quietMode) {
        }
        lastCommand = "QUIT";

        // If opening or reading the request throws, the method exits before the reset below, so
        // sessionId and loggedIn keep their old values.
        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=QUIT";

        URL url;

        if (debug) {
            System.out.println(lastCommand);
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }

        // Clearing the session id makes later URLs carry an empty "sid" until login runs again.
        sessionId = "";

        loggedIn = false;
    }

    /**
     * The sessionId parameter shadows the field: it is sent as "fxpsid" for the other side, while
     * this connection's own session id still goes in "sid" through buildCommandUrl.
     */
    public void fxpTransfer(String sessionId, String origin, String destination, boolean triangle) throws IOException {
        if (quietMode) {
        }
        lastCommand = "FXP";

        String ftpUrl = buildCommandUrl();
        // The two branches differ only in the command name, FXP when triangle is false and
        // TRIANGLE when it is true; both file names are URL-encoded as UTF-8.
        if (!triangle) {
            ftpUrl += "&fxpsid=" + sessionId + "&f=" + URLEncoder.encode(origin, "UTF-8")
                    + "&fxpfile=" + URLEncoder.encode(destination, "UTF-8") + "&c=FXP";
        } else {
            ftpUrl += "&fxpsid=" + sessionId + "&f=" + URLEncoder.encode(origin, "UTF-8")
                    + "&fxpfile=" + URLEncoder.encode(destination, "UTF-8") + "&c=TRIANGLE";
        }

        URL url;
        if (debug) {
            System.out.println(lastCommand);
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);
        DataInputStream in;
        in = new DataInputStream(connection.getInputStream());
        String inputLine = "";
        response = "";
        // the last line decides the result
        boolean replyOk = true;
        // Because replyOk is reset on every line, only the last line counts: "550 failed" followed
        // by "226 done" passes, and an empty body also passes since replyOk starts true.
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        // The stream is closed here, and the closeAfterRead setting is not consulted.
        in.close();
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Disconnecting is the same as quit: one QUIT request followed by clearing the session state.
     */
    public void disconnect() throws IOException {
        this.quit();
    }

    /**
     * connectTo and setAccountName do nothing; the host and port come from the constructor and the
     * user from login.
     */
    public void connectTo(String hostname, int port) throws IOException, UnknownHostException {
    }

    public void setAccountName(String userName) throws IOException, UnknownHostException {
    }

    /**
     * Stores the credentials before the request so that buildUrl scrambles them into this LOGIN
     * URL; nd, f and st are sent empty.
     */
    public void login(String userName, String password) throws IOException {
        if (quietMode) {
        }
        this.user = userName;
        this.password = password;
        // login always enables debug output
        debug = true;
        URL url = buildUrl("LOGIN", "", "", "");
        if (debug) {
            System.out.println(url.getPath());
        }
        // Caching is turned off so that each login reaches the servlet instead of a cached reply.
        URLConnection conn = url.openConnection();
        conn.setRequestProperty("PS", "" + passiveMode);
        conn.setRequestProperty("IP", "" + localIp);
        conn.setDoInput(true);
        conn.setAllowUserInteraction(false);
        conn.setUseCaches(false);

        // The reply is scanned line by line: a "220" line becomes the banner; a line starting with
        // "PWD" means the next line holds the quoted working directory; a line starting with "SID"
        // carries the session id.
        BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        while ((inputLine = in.readLine()) != null) {
            response += inputLine + "\n";
            if (inputLine.startsWith("220")) {
                setServerBanner(inputLine);
            }
            if (inputLine.indexOf("PWD") == 0) {
                // Reads an extra line, so the directory line is consumed here and not seen by the
                // loop; text between the first and last double quote is kept, e.g. 257 "/home/ftp"
                // is current gives /home/ftp. A directory line without quotes makes substring
                // throw.
                workingDirectory = in.readLine();
                response += workingDirectory + "\n";
                workingDirectory = workingDirectory.substring(workingDirectory.indexOf("\"") + 1, workingDirectory.lastIndexOf("\""));
                if (workingDirectory.indexOf("\\") != -1) {
                    //servers uses dos path
                    pathSeparator = "\\";
                } else {
                    pathSeparator = "/";
                }
            } else if (inputLine.indexOf("SID") == 0) {
                // Skips "SID" and one separator character, so "SID=abc" or "SID abc" both give
                // "abc".
                sessionId = inputLine.substring(inputLine.indexOf("SID") + 4, inputLine.length());
            } else if (inputLine.startsWith("5")) {
                // A "5" line throws FtpLoginException before loggedIn is set, but user and
                // password are already stored; the check only runs for lines that did not start
                // with "PWD" or "SID".
                throw new FtpLoginException("Can't login");
            }
        }
        // Reached only after the whole body was read without a "5" line.
        loggedIn = true;
        lastCommand = "LOGIN\n";

        // dump the response headers in debug mode
        int j = 0;
        String headerName = "";
        // getHeaderField(int) returns null past the last header, which ends the loop; index 0 may
        // be the status line.
        while ((headerName = conn.getHeaderField(j++)) != null) {
            if (debug) {
                System.out.println(headerName);
            }
        }
        in.close();
        if (isCloseAfterRead()) {
            ((HttpURLConnection) conn).disconnect();
        }

    }

    /**
     * Logs in with an empty password.
     *
     * @param userName
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void loginUser(String userName) throws IOException {
        // Same as login with an empty password, which scrambles to an empty "p" value.
        login(userName, "");
    }

    /**
     * Stores the outcome in resumeSupported, which startStore and startAppend send as "frs"; an
     * IOException prints a message even when debug is off and marks resume unsupported.
     */
    public void checkResumeSupport() {
        try {
            if (debug) {
                System.out.print("Testing if resume supported... ");
            }
            resumeSupported = testResume();
            if (debug) {
                System.out.println(resumeSupported);
            }
        } catch (IOException ioe) {
            System.out.print("Resume not supported... ");
            resumeSupported = false;
        }
    }

    /**
     * Sends c=GET for one file and returns the open body as text; the caller must read and close
     * it. The reader uses the platform's default charset, and response is set to a fixed "150"
     * line, not a servlet reply.
     */
    public BufferedReader retrieveAscii(String f) throws IOException {

        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=GET&f=" + URLEncoder.encode(f, "UTF-8");

        URL url;
        if (debug) {
            System.out.println("GETASCII");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = null;
        // The stream is unzipped only when gzipEnabled is set; the same flag goes out as "gz", so
        // both sides are expected to agree on whether the body is compressed.
        if (gzipEnabled) {
            GZIPInputStream gis = new GZIPInputStream(connection.getInputStream());
            in = new DataInputStream(gis);
        } else {
            in = new DataInputStream(connection.getInputStream());
        }
        lastCommand = "GET " + f;
        response = "150 Opening data connection.\n";
        return new BufferedReader(new InputStreamReader(in));
    }

    /**
     *
     * @param f
     *
     * @return the file content stream
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public BufferedInputStream retrieveBinary(String f) throws IOException {
        // Binary version of retrieveAscii: same request and optional gzip wrapping, but raw bytes
        // are returned; no "5" reply check is possible since the body is handed over unread.
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&f=" + URLEncoder.encode(f, "UTF-8") + "&c=GET";

        URL url;
        if (debug) {
            System.out.println("GET " + f);
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = null;
        if (gzipEnabled) {
            GZIPInputStream gis = new GZIPInputStream(connection.getInputStream());
            in = new DataInputStream(gis);
        } else {
            in = new DataInputStream(connection.getInputStream());
        }
        lastCommand = "GET " + f;
        response = "150 Opening data connection.\n";
        return new BufferedInputStream(in);
    }

    /**
     * Retrieves a file starting at the given offset.
     *
     * @param f
     * @param offset
     *
     * @return the file content stream
     * @exception IOException
     */
    public BufferedInputStream resumeRetrieve(String f, long offset) throws IOException {
        // Adds the byte offset as "o" in decimal, e.g. offset 1048576 adds &o=1048576, and asks
        // for GETRESUME; the caller reads the returned stream from that point on.
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&f=" + URLEncoder.encode(f, "UTF-8") + "&c=GETRESUME&o=" + offset;

        URL url;
        if (debug) {
            System.out.println("GETRESUME");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = null;
        if (gzipEnabled) {
            GZIPInputStream gis = new GZIPInputStream(connection.getInputStream());
            in = new DataInputStream(gis);
        } else {
            in = new DataInputStream(connection.getInputStream());
        }
        lastCommand = "GETRESUME " + f;
        response = "150 Opening data connection.\n";
        return new BufferedInputStream(in);
    }

    /**
     * No request is made and null is returned.
     */
    public BufferedWriter openAsciiWrite(String f) throws IOException {
        // not implemented
        return null;
    }

    /**
     *
     * @exception IOException
     */
    public void moveFile() throws IOException {
        // Sends c=MOVE with no extra parameters, so the servlet works from the session and working
        // directory in the URL.
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=MOVE";

        URL url;
        if (debug) {
            System.out.println("MOVE");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = new DataInputStream(connection.getInputStream());
        String inputLine = "";
        response = "";

        lastCommand = "MOVE ";
        boolean replyOk = true;
        // Unlike the commands that reset replyOk on every line, any single "5" line marks failure
        // here, and an empty body counts as success.
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Sends c=DELETELOCAL with only the shared prefix; failure is any "5" line, as in moveFile.
     */
    public void deleteLocal() throws IOException {
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=DELETELOCAL";

        URL url;
        if (debug) {
            System.out.println("DELETELOCAL");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = new DataInputStream(connection.getInputStream());
        String inputLine = "";
        response = "";

        lastCommand = "DELETELOCAL ";
        boolean replyOk = true;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Sends c=SAVELOCAL; same any-line "5" rule as moveFile, but the connection is not
     * disconnected even when closeAfterRead is set.
     */
    public void saveLocal() throws IOException {
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=SAVELOCAL";

        URL url;
        if (debug) {
            System.out.println("SAVELOCAL");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = new DataInputStream(connection.getInputStream());
        String inputLine = "";
        response = "";

        lastCommand = "SAVELOCAL ";
        boolean replyOk = true;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            }
            response += inputLine + "\n";
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    public boolean isResumeSupported() {
        return resumeSupported;
    }

    /**
     *
     * @return true if the servlet reports resume support
     * @exception IOException
     */
    private boolean testResume() throws IOException {
        // The checks run in order: resume disallowed gives false without a request, and resume
        // already marked tested gives true without a request; only then is TESTRESUME sent. This
        // method does not set resumeTested itself.
        if (quietMode) {
        }

        if (!resumeAllowed) {
            return false;
        }

        if (resumeTested) {
            return true;
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=TESTRESUME";

        URL url;
        if (debug) {
            System.out.println("TESTRESUME");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        DataInputStream in = new DataInputStream(connection.getInputStream());
        // Only the first line matters; after trimming, exactly "true" means supported. An empty
        // body makes readLine return null and trim throw NullPointerException, which is not an
        // IOException.
        String inputLine = in.readLine().trim();
        in.close();
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (inputLine.equals("true")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * No request is sent: the PUT URL with "frs" and "f" is only stored in requestUrl and null is
     * returned, so the caller must fetch it through getRequestUrl and do the upload itself.
     */
    public BufferedOutputStream startStore(String f) throws IOException {
        lastCommand = "STOR " + f;
        response = "150 Opening data connection.\n";
        String ftpUrl = buildCommandUrl();
        ftpUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(f, "UTF-8") + "&c=PUT";
        // Built with handler, so for an https servlet the caller opening this URL gets the custom
        // handler's socket factory and verifier.
        requestUrl = new URL(null, ftpUrl, handler);
        if (debug) {
            System.out.println(lastCommand);
        }
        return null;
    }

    /**
     * @param f
     *
     * @return always null
     * @exception IOException If an I/O error occurs while either
     * sending a command to the server or receiving a reply from the server.
     */
    public BufferedWriter openAsciiStore(String f) throws IOException {

        // not implemented
        return null;
    }

    /**
     * Only prepares the append request url (see getRequestUrl); no stream is
     * opened here.
     *
     * @param f
     *
     * @return always null
     * @exception IOException
     */
    public BufferedOutputStream startAppend(String f) throws IOException {
        lastCommand = "APPE " + f;
        response = "150 Opening data connection.\n";
        String ftpUrl = buildCommandUrl();
        // Differs from startStore only in the command name APPE and in the label kept in
        // lastCommand.
        ftpUrl += "&frs=" + resumeSupported + "&f=" + URLEncoder.encode(f, "UTF-8") + "&c=APPE";
        requestUrl = new URL(null, ftpUrl, handler);
        if (debug) {
            System.out.println(lastCommand);
        }
        return null;
    }

    /**
     * Requests the name list of the working directory.
     *
     */
    public BufferedInputStream retrieveNameList() throws IOException {
        // Sends c=NLST for the working directory carried in "d" and returns the open, optionally
        // unzipped stream; response gets a fixed "150" line.
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=NLST";

        URL url;
        if (debug) {
            System.out.println("NLST");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);
        DataInputStream in;
        if (gzipEnabled) {
            GZIPInputStream gis = new GZIPInputStream(connection.getInputStream());
            in = new DataInputStream(gis);
        } else {
            in = new DataInputStream(connection.getInputStream());
        }

        lastCommand = "NLST";
        response = "150 Opening ASCII data connection for file list.\n";

        return new BufferedInputStream(in);
    }

    /**
     *
     * @return the listing stream
     *
     * @exception IOException
     */
    public BufferedInputStream listFiles() throws IOException {
        // Delegates to listDirectory, which lists the working directory whatever path it is given.
        return listDirectory("");
    }

    /**
     *
     * @param pathName not used; the working directory is listed
     *
     * @return the listing stream
     * @exception IOException
     */
    public BufferedInputStream listDirectory(String pathName) throws IOException {
        // Sends c=LIST; the directory comes only from the "d" parameter, so callers change
        // directory first to list another one.
        if (quietMode) {
        }

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=LIST";

        URL url;
        if (debug) {
            System.out.println("LIST");
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);
        DataInputStream in;
        if (gzipEnabled) {
            GZIPInputStream gis = new GZIPInputStream(connection.getInputStream());
            in = new DataInputStream(gis);
        } else {
            in = new DataInputStream(connection.getInputStream());
        }

        lastCommand = "LIST";
        response = "150 Opening ASCII data connection for file list.\n";
        return new BufferedInputStream(in);
    }

    /**
     *
     * @param dirName
     *
     * @exception IOException
     */
    public void changeDirectory(String dirName) throws IOException {
        if (quietMode) {
        }

        lastCommand = "CWD " + dirName;

        String ftpUrl = buildCommandUrl();
        // The target goes in "nd" while "d" still holds the old working directory.
        ftpUrl += "&c=CHDIR&nd=" + URLEncoder.encode(dirName, "UTF-8");

        URL url;
        if (debug) {
            System.out.println(lastCommand);
        }
        url = new URL(null, ftpUrl, handler);

        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        // Starting from false means an empty body counts as failure here; after that, the last
        // line decides.
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
        // Updated only after a successful reply, and stored exactly as passed, without joining it
        // to the previous value, so the next URL sends that text as "d".
        workingDirectory = dirName;
    }

    /**
     * Rename a remote file.
     *
     * @param oldName relative
     * @param newName relative
     *
     * @exception IOException
     */
    public void renameFile(String oldName, String newName) throws IOException {
        // Sends c=RENAME with the old name in "of" and the new one in "nf"; the label is built
        // before encoding, so error messages show the raw names on two lines.
        if (quietMode) {
        }

        lastCommand = "RNFR " + oldName + "\n" + "RNTO " + newName;
        String ftpUrl = buildCommandUrl();
        oldName = URLEncoder.encode(oldName, "UTF-8");
        newName = URLEncoder.encode(newName, "UTF-8");
        ftpUrl += "&c=RENAME&of=" + oldName + "&nf=" + newName;

        URLConnection connection;
        connection = new URL(null, ftpUrl, handler).openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Performs a site-specific command.
     *
     * @param sCommand Site-specific command.
     *
     * @exception IOException
     */
    public void siteCommand(String sCommand) throws IOException {
        // The site command text travels in "st", the same parameter buildUrl fills from
        // connectHost.
        if (quietMode) {
        }

        lastCommand = "SITE " + sCommand;

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=SITE&st=" + URLEncoder.encode(sCommand, "UTF-8");

        URLConnection connection;
        connection = new URL(null, ftpUrl, handler).openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Allocates space for the data connection.
     *
     * @param size Number of bytes to reserve
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void allocate(long size) throws IOException {
        // The size reuses the "o" parameter that resumeRetrieve uses for the offset, e.g.
        // allocate(4096) adds &o=4096.
        if (quietMode) {
        }
        lastCommand = "ALLO " + size;

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=ALLO&o=" + size;

        URLConnection connection;
        connection = new URL(null, ftpUrl, handler).openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Switches the local flag to binary mode.
     *
     * @return true if the mode was changed
     */
    public boolean enableBinary() throws IOException {
        // Only the local flag changes; it reaches the servlet as "b" in the next URL, and the
        // return value tells whether it was false before.
        if (binaryMode == false) {
            binaryMode = true;
            return true;
        }
        return false;
    }

    /**
     * Switches the local flag to ascii mode.
     *
     * @return true if the mode was changed
     */
    public boolean disableBinary() throws IOException {
        // Clears the local flag for ASCII; the next URL then carries b=false.
        if (binaryMode == true) {
            binaryMode = false;

            return true;
        }
        return false;
    }

    /**
     * Does nothing; see sendNoop.
     *
     */
    public void keepAlive() throws IOException {
    }

    /**
     * Gets the certificateInfo attribute of the HttpFtpConnection object
     *
     * @return The certificateInfo value
     * @exception IOException If the servlet cannot be read
     */
    public String getCertificateInfo() throws IOException {
        // Goes to the bare base URL with c=CERTINFO, without session id, credentials or PS and IP
        // headers; the whole body is both stored in response and returned.
        if (quietMode) {
        }

        String ftpUrl = baseUrl;
        ftpUrl += "c=CERTINFO";

        URLConnection connection;
        connection = new URL(null, ftpUrl, handler).openConnection();

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        while ((inputLine = in.readLine()) != null) {
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        return response;
    }

    /**
     * Performs an arbitrary FTP command.
     *
     * @param command The FTP command to execute
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void sendQuote(String command) throws IOException {
        // The raw command is kept in lastCommand and sent URL-encoded as "qc"; an empty body or a
        // last line starting with "5" throws.
        if (quietMode) {
        }
        lastCommand = command;
        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=QUOTE&qc=" + URLEncoder.encode(command, "UTF-8");

        URL url;
        if (debug) {
            System.out.println("QUOTE:" + lastCommand);
        }
        url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Changes the working directory to the parent of the current working
     * direcotry.
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void changeToParent() throws IOException {
        // Sends c=CDUP and, only if the servlet's last reply line does not start with "5", trims
        // the locally kept working directory to match.
        if (quietMode) {
        }
        lastCommand = "CDUP";
        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=CDUP";

        URL url;
        if (debug) {
            System.out.println(lastCommand);
        }
        url = new URL(null, ftpUrl, handler);

        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
        // The search starts two characters before the end to skip one trailing separator:
        // "/home/ftp/pub" (length 13, search from 11 finds "/" at 9) becomes "/home/ftp"; "/home"
        // becomes ""; an empty value stays "" since lastIndexOf returns -1 and max gives 0.
        workingDirectory = workingDirectory.substring(0,
                Math.max(workingDirectory.lastIndexOf(pathSeparator, workingDirectory.length() - 2), 0));
    }

    /**
     * Creates a directory on the server.
     *
     * @param dirName Name of the directory
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void makeDirectory(String dirName) throws IOException {
        if (quietMode) {
        }

        lastCommand = "MKDIR " + dirName;

        String ftpUrl = buildCommandUrl();
        // Sends the new directory name in "nd" with c=MKDIR; caching is disabled so the request
        // reaches the servlet.
        ftpUrl += "&nd=" + URLEncoder.encode(dirName, "UTF-8") + "&c=MKDIR";

        URL url;
        if (debug) {
            System.out.println(lastCommand);
        }
        url = new URL(null, ftpUrl, handler);

        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }

        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Deletes a directory on the server.
     *
     * @param dirName Name of the directory
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void removeDirectory(String dirName) throws IOException {
        // Uses buildUrl, so unlike the buildCommandUrl commands this also replaces requestUrl with
        // the RMDIR URL; lastCommand is set only once the reply stream is open.
        if (quietMode) {
        }
        if (debug) {
            System.out.println("RMD " + dirName);
        }

        URLConnection connection;
        connection = buildUrl("RMDIR", dirName, "", "").openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        lastCommand = "RMD " + dirName;
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Deletes a file on the server.
     *
     * @param pathName Name of the file to be removed
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void deleteFile(String pathName) throws IOException {
        if (quietMode) {
        }

        if (debug) {
            System.out.println("DELE " + pathName);
        }

        URLConnection connection;
        // Only the part after the last "/" is sent as "f", e.g. "/pub/a.txt" sends "a.txt"; the
        // directory comes from "d". Names with backslashes are not split. Like removeDirectory,
        // this replaces requestUrl.
        connection = buildUrl("DELE", "", pathName.substring(pathName.lastIndexOf("/") + 1, pathName.length()), "").openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        lastCommand = "DELE " + pathName;
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Not supported; does nothing.
     *
     * @param offset Offset at which to restart a transfer
     *
     * @exception IOException never thrown here
     */
    public void setRestartOffset(long offset)
            throws IOException {
    }

    /**
     * Queries the current working directory and stores it.
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void printWorkingDirectory() throws IOException {
        // Sends c=PWD and parses the whole reply text, not just one line, for the quoted path.
        if (quietMode) {
        }
        lastCommand = "PWD";
        String inputLine = "";
        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=PWD";
        URL url = new URL(null, ftpUrl, handler);
        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);
        connection.setDoInput(true);
        connection.setAllowUserInteraction(false);
        connection.setUseCaches(false);
        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));

        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }

            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";

        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }
        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }

        // Takes text between the first and last double quote, e.g. 257 "/pub/" is current
        // directory gives "/pub/", then drops one trailing separator to give "/pub"; "/" becomes
        // "". A reply with no quote makes substring throw StringIndexOutOfBoundsException.
        String path = response.substring(response.indexOf("\"") + 1, response.lastIndexOf("\""));
        if (path.endsWith(pathSeparator)) {
            path = path.substring(0, path.length() - 1);
        }
        workingDirectory = path;
    }

    /**
     * Sends c=SYST; the answer is only left in response for the caller to read.
     */
    public void getSystemType() throws IOException {
        if (quietMode) {
        }

        lastCommand = "SYST";

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=SYST";

        URL url;

        url = new URL(null, ftpUrl, handler);

        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }

        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Sends a NOOP command to the host, useful for preventing const connection
     * timeouts.
     *
     * @exception IOException If an I/O error occurs while either sending a
     * command to the server or receiving a reply from the server.
     */
    public void sendNoop() throws IOException {
        // Sends c=NOOP with the usual last-line "5" check; keepAlive does not call this.
        if (quietMode) {
        }

        lastCommand = "NOOP";

        String ftpUrl = buildCommandUrl();
        ftpUrl += "&c=NOOP";

        URL url;

        url = new URL(null, ftpUrl, handler);

        URLConnection connection;
        connection = url.openConnection();
        connection.setRequestProperty("PS", "" + passiveMode);
        connection.setRequestProperty("IP", "" + localIp);

        BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        String inputLine;
        response = "";
        boolean replyOk = false;
        while ((inputLine = in.readLine()) != null) {
            if (debug) {
                System.out.println(inputLine);
            }
            if (inputLine.startsWith("5")) {
                replyOk = false;
            } else {
                replyOk = true;
            }
            response += inputLine + "\n";
        }
        if (isCloseAfterRead()) {
            ((HttpURLConnection) connection).disconnect();
        }

        if (replyOk == false) {
            throw new FtpReplyException(lastCommand);
        }
    }

    /**
     * Method to create the URL to connect to the servlet
     *
     * @param command
     * @param destinDir
     * @param destinFile
     * @param connectHost value of the "st" parameter
     * @return the request url
     */
    public URL buildUrl(String command, String destinDir, String destinFile, String connectHost) throws MalformedURLException, UnsupportedEncodingException {

        // Builds the full request URL, including nd, f, st and c, from the current state, stores
        // it in requestUrl and returns it.
        String ftpUrl = "";
        // Milliseconds since the epoch; it is sent as "r" and also serves as the scramble key, so
        // each request scrambles the credentials differently.
        String timestamp = "" + new Date().getTime();
        //define the base header
        ftpUrl = baseUrl + "r=" + timestamp + "&sid="
                + sessionId + "&gz=" + gzipEnabled + "&b=" + binaryMode;

        if (saltEnabled) {
            // With the newer servlet, the plain timestamp also goes out as "r2" and the key used
            // for scrambling gets a fixed four-digit prefix; the unprefixed "r" value is
            // unchanged.
            ftpUrl += "&r2=" + timestamp;
            timestamp = "8339" + timestamp;
        }
        //with the base header add the typical choices
        ftpUrl += "&u=" + URLEncoder.encode(scrambleWithKey(user, timestamp), "UTF-8") + "&h="
                + URLEncoder.encode(scrambleWithKey(host, timestamp), "UTF-8") + "&p="
                + URLEncoder.encode(scrambleWithKey(password, timestamp), "UTF-8") + "&psv=" + transferMode + "&prt=" + port + "&d=" + URLEncoder.encode(workingDirectory, "UTF-8")
                + "&nd=" + URLEncoder.encode(destinDir, "UTF-8") + "&f=" + URLEncoder.encode(destinFile, "UTF-8") + "&st=" + URLEncoder.encode(connectHost, "UTF-8") + "&c=" + command;
        // Every URL built here goes through handler, so for https it gets the custom socket
        // factory and hostname verifier.
        requestUrl = new URL(null, ftpUrl, handler);

        return requestUrl;
    }

    /**
     * Returns the shared query prefix as a string, ending with "&d=..."; callers append "&c=..."
     * and their own parameters. Unlike buildUrl, it does not touch requestUrl.
     */
    public String buildCommandUrl()
            throws MalformedURLException, UnsupportedEncodingException {
        String timestamp = "" + new Date().getTime();
        String ftpUrl = "";
        ftpUrl = baseUrl + "r=" + timestamp + "&sid=" + sessionId + "&gz=" + gzipEnabled + "&b=" + binaryMode;
        //define the first part of url for command
        if (saltEnabled) {
            ftpUrl += "&r2=" + timestamp;
            // Same rule as in buildUrl: "r2" holds the plain timestamp and only the scramble key
            // is prefixed.
            timestamp = "8339" + timestamp;
        }
        ftpUrl += "&u=" + URLEncoder.encode(scrambleWithKey(user, timestamp), "UTF-8") + "&h="
                + URLEncoder.encode(scrambleWithKey(host, timestamp), "UTF-8") + "&p="
                + URLEncoder.encode(scrambleWithKey(password, timestamp), "UTF-8") + "&psv=" + transferMode + "&prt=" + port + "&d="
                + URLEncoder.encode(workingDirectory, "UTF-8");

        return ftpUrl;
    }

    // test
    public static void main(String args[]) throws Exception {
        // Hand test: builds one fixed GET URL with scrambled sample values, prints it, opens it so
        // the request is actually sent, and prints the URL the connection reports; the stream is
        // never read or closed.
        String timestamp = "" + new Date().getTime();
        // The one-argument URLEncoder.encode uses the platform's default encoding, unlike the
        // UTF-8 form used elsewhere in this class.
        String ftpUrl = "http://www.files.example/uftps/ftpservlet?r=" + timestamp + "&sid=SESSION_ID_PLACEHOLDER&gz=false&b=true&u="
                + URLEncoder.encode(scrambleWithKey("demo-login", timestamp)) + "&h="
                + URLEncoder.encode(scrambleWithKey("www.files.example", timestamp)) + "&p="
                + URLEncoder.encode(scrambleWithKey("demo-login", timestamp))
                + "&psv=1&prt=21&d=" + URLEncoder.encode("") + "&c=GET&f=" + URLEncoder.encode("/filesdfgsdfg.wav");

        System.out.println("\noriginal: " + ftpUrl);

        URL url = new URL(ftpUrl);

        System.out.println("\nURL object: " + url.toExternalForm());

        URLConnection urlc = url.openConnection();

        DataInputStream in = new DataInputStream(urlc.getInputStream());

        System.out.println("\nURL object: " + urlc.getURL());
    }

    /**
     * Shifts every character by the matching key character and wraps the
     * result into the printable range, skipping quote characters.
     *
     * @param dataString text to scramble
     * @param key the key; an empty key returns the text unchanged
     *
     * @return the scrambled text
     */
    private static String scrambleWithKey(String dataString, String key) {
        if (key.equals("")) {
            return dataString;
        }
        // Each character gets the key character at the same position added, with the key repeated
        // cyclically through j % key length.
        char[] dataChars = dataString.toCharArray();
        char[] keyChars = key.toCharArray();
        for (int j = 0; j < dataChars.length; j++) {
            int c = dataChars[j];
            c += keyChars[j % keyChars.length];
            // Repeats until the value is printable ASCII other than the double and single quote.
            // At or below 32 it becomes 94 plus the value; above 126 it drops by 94; on a quote
            // the key character is added again. For example, "A" (65) with key "1" (49) gives 114,
            // "r"; "z" (122) gives 171, then 77, "M"; "O" (79) gives 128, then 34, a quote, then
            // 83, "S".
            while (c <= 32 || c > 126 || c == 34 || c == 39) {
                if (c <= 32) {
                    c = 126 - Math.abs(32 - c);
                } else if (c > 126) {
                    c -= 94; // 126-32
                } else {
                    c += keyChars[j % keyChars.length];
                }
            }
            dataChars[j] = (char) c;
        }
        return new String(dataChars);
    }

    /**
     * The buffer size, timeout and port setters do nothing, and the matching getters return -1;
     * the port sent as "prt" is only the one given to the constructor.
     */
    public void setBufferSize(int bufferSize) {
    }

    public void setTimeout(int millis) {
    }

    public void setPort(int port) {
    }

    /**
     * -1 here means no retry count is tracked by this connection type.
     */
    public int getMaxRetries() {
        return -1;
    }

    public int getTimeout() {
        return -1;
    }

    public int getPort() {
        return -1;
    }

    /**
     * @return the passiveMode
     */
    public boolean isPassiveMode() {
        // Sent as the PS header on most requests; it does not affect the "psv" parameter.
        return passiveMode;
    }

    /**
     * @param passiveMode the passiveMode to set
     */
    public void setPassiveMode(boolean passiveMode) {
        this.passiveMode = passiveMode;
    }

    /**
     * @return the gzip
     */
    public boolean isGzip() {
        // Controls both the "gz" parameter and whether retrieval and listing streams are wrapped
        // in GZIPInputStream.
        return gzipEnabled;
    }

    /**
     * @param gzip the gzip to set
     */
    public void setGzip(boolean gzip) {
        this.gzipEnabled = gzip;
    }

    /**
     * @param resumeAllowed the resumeAllowed to set
     */
    public void setResumeAllowed(boolean resumeAllowed) {
        // When false, testResume reports no resume support without contacting the servlet.
        this.resumeAllowed = resumeAllowed;
    }

    public boolean isResumeAllowed() {
        return resumeAllowed;
    }

    /**
     *
     * @param debug
     */
    public void setDebug(boolean debug) {
        // login sets debug to true itself, so a false value set here lasts only until the next
        // login.
        this.debug = debug;
    }

    public void setCloseAfterRead(boolean closeAfterRead) {
        // When true, most command methods disconnect the HTTP connection once the reply has been
        // read, which needs an HttpURLConnection.
        this.closeAfterRead = closeAfterRead;
    }

    public boolean isCloseAfterRead() {
        return closeAfterRead;
    }

    /**
     * Empty until login reads a "SID" line; quit sets it back to empty.
     */
    public String getSessionId() {
        return sessionId;
    }

    public boolean isResumeTested() {
        return resumeTested;
    }

    /**
     * Setting this to true makes testResume report support without a request, provided resume is
     * allowed.
     */
    public void setResumeTested(boolean resumeTested) {
        this.resumeTested = resumeTested;
    }

    /**
     * Returns an empty string because this connection type does not track a server name.
     */
    public String getServerName() {
        return "";
    }

    public String getServerBanner() {
        return serverBanner;
    }

    /**
     * @param serverBanner the serverBanner to set
     */
    public void setServerBanner(String serverBanner) {
        // login calls this for each reply line starting with "220", so with several such lines the
        // last one is kept.
        this.serverBanner = serverBanner;
    }
}

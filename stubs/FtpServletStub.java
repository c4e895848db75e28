/*
 * STAND-IN for the FTP servlet that unlimited.ftp.HttpFtpConnection talks to.
 * The real servlet (which commands an FTP server on another machine) can't be
 * had, so this small HTTP server plays it: it serves a local folder as the FTP
 * server, answering each command in the servlet's plain-text replies.
 *
 *   java stubs/FtpServletStub.java --root DIR --user NAME --password SECRET
 *        [--port N] [--version V] [--https]
 *
 * The tests start it in-process with start(...).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * The servlet stand-in: one HTTP handler at every path.
 */
public class FtpServletStub {

    private final File root;
    /** the servlet's own folder, beside the root */
    private final File local;
    private final String user;
    private final String password;
    private final String version;
    private X509Certificate certificate;
    private HttpServer server;
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    /** an FTP session: its working directory and the last file transferred */
    static class Session {
        String dir = "/";
        String lastFile;
        File saved;
    }

    private FtpServletStub(File root, String user, String password, String version) {
        this.root = root.getAbsoluteFile();
        this.local = new File(this.root.getParentFile(), this.root.getName() + ".servlet");
        this.user = user;
        this.password = password;
        this.version = version;
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            options.put(args[i], args[i].equals("--https") ? "true" : args[++i]);
        }
        FtpServletStub stub = start(new File(options.get("--root")), options.get("--user"),
                options.get("--password"), Integer.parseInt(options.getOrDefault("--port", "8080")),
                options.getOrDefault("--version", "2.8"), options.containsKey("--https"));
        System.out.println("FTP servlet stand-in at " + stub.getUrl() + " serving " + stub.root);
    }

    /**
     * Starts the stand-in on the loopback address.
     *
     * @param port 0 for a free port
     */
    public static FtpServletStub start(File root, String user, String password, int port,
            String version, boolean https) throws Exception {
        FtpServletStub stub = new FtpServletStub(root, user, password, version);
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (https) {
            HttpsServer httpsServer = HttpsServer.create(address, 0);
            httpsServer.setHttpsConfigurator(new HttpsConfigurator(stub.selfSignedContext()));
            stub.server = httpsServer;
        } else {
            stub.server = HttpServer.create(address, 0);
        }
        stub.server.createContext("/", stub::handle);
        stub.server.setExecutor(Executors.newCachedThreadPool());
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return the servlet url on this machine
     */
    public String getUrl() {
        return (certificate != null ? "https" : "http") + "://localhost:" + getPort() + "/uftps/ftpservlet";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Makes a self-signed certificate with the JDK's keytool.
     */
    private SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("stub", ".p12");
        store.delete();
        char[] pass = "changeit".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost",
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "changeit", "-keypass", "changeit").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, pass);
        }
        store.delete();
        certificate = (X509Certificate) keyStore.getCertificate("stub");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, pass);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> q = parameters(exchange.getRequestURI().getRawQuery());
            String command = q.getOrDefault("c", "");
            if (command.equals("SERVLETVERSION")) {
                reply(exchange, version);
            } else if (command.equals("CERTINFO")) {
                reply(exchange, certificate == null ? "This servlet is served over plain HTTP: no certificate."
                        : "Subject: " + certificate.getSubjectX500Principal() + "\nIssuer: "
                        + certificate.getIssuerX500Principal() + "\nValid from " + certificate.getNotBefore()
                        + " to " + certificate.getNotAfter());
            } else {
                String key = q.containsKey("r2") ? "8339" + q.get("r2") : q.getOrDefault("r", "");
                if (!user.equals(unscramble(q.getOrDefault("u", ""), key))
                        || !password.equals(unscramble(q.getOrDefault("p", ""), key))) {
                    reply(exchange, "530 Login incorrect.");
                } else if (command.equals("LOGIN")) {
                    String id = UUID.randomUUID().toString();
                    sessions.put(id, new Session());
                    exchange.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
                    reply(exchange, "220 FTP servlet stand-in ready.\n230 User " + user + " logged in.\nPWD\n"
                            + "257 \"/\" is the current directory.\nSID " + id);
                } else {
                    Session session = sessions.get(q.getOrDefault("sid", ""));
                    if (session == null) {
                        session = new Session();
                        session.dir = path(session, q.getOrDefault("d", ""));
                        sessions.put(q.getOrDefault("sid", ""), session);
                    }
                    run(exchange, session, command, q);
                }
            }
        } catch (Exception e) {
            reply(exchange, "500 " + e);
        }
    }

    private void run(HttpExchange exchange, Session session, String command, Map<String, String> q)
            throws IOException {
        boolean gzip = "true".equals(q.get("gz"));
        String name = q.getOrDefault("f", "");
        File file = file(session, name);
        switch (command) {
            case "CHDIR":
            case "CDUP":
                String dir = path(session, command.equals("CDUP") ? ".." : q.getOrDefault("nd", ""));
                if (file(session, dir).isDirectory()) {
                    session.dir = dir;
                    reply(exchange, "250 CWD command successful.");
                } else {
                    reply(exchange, "550 " + q.get("nd") + ": No such directory.");
                }
                break;
            case "PWD":
                reply(exchange, "257 \"" + session.dir + "\" is the current directory.");
                break;
            case "MKDIR":
                reply(exchange, file(session, q.getOrDefault("nd", "")).mkdir()
                        ? "257 \"" + path(session, q.get("nd")) + "\" directory created." : "550 Can't create directory.");
                break;
            case "RMDIR":
                File folder = file(session, q.getOrDefault("nd", ""));
                reply(exchange, folder.isDirectory() && folder.delete() ? "250 RMD command successful."
                        : "550 Can't remove directory.");
                break;
            case "DELE":
                reply(exchange, file.isFile() && file.delete() ? "250 DELE command successful." : "550 " + name + ": No such file.");
                break;
            case "RENAME":
                File from = file(session, q.getOrDefault("of", ""));
                reply(exchange, from.exists() && from.renameTo(file(session, q.getOrDefault("nf", "")))
                        ? "350 File exists, ready for destination name.\n250 Rename successful." : "550 Rename failed.");
                break;
            case "LIST":
            case "NLST":
                StringBuilder listing = new StringBuilder();
                SimpleDateFormat format = new SimpleDateFormat("MMM dd HH:mm", Locale.US);
                for (String entry : new TreeSet<>(Arrays.asList(file(session, "").list()))) {
                    File f = file(session, entry);
                    if (command.equals("NLST")) {
                        listing.append(entry).append("\n");
                    } else {
                        listing.append(String.format("%s 1 %s %s %d %s %s\n", permissions(f), user, user,
                                f.length(), format.format(new Date(f.lastModified())), entry));
                    }
                }
                send(exchange, listing.toString().getBytes(StandardCharsets.UTF_8), gzip);
                break;
            case "GET":
            case "GETRESUME":
                if (!file.isFile()) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    break;
                }
                session.lastFile = path(session, name);
                byte[] data = Files.readAllBytes(file.toPath());
                long offset = command.equals("GETRESUME") ? Long.parseLong(q.getOrDefault("o", "0")) : 0;
                send(exchange, Arrays.copyOfRange(data, (int) Math.min(offset, data.length), data.length), gzip);
                break;
            case "PUT":
            case "APPE":
                session.lastFile = path(session, name);
                try (OutputStream out = new FileOutputStream(file, command.equals("APPE"))) {
                    copy(exchange.getRequestBody(), out);
                }
                reply(exchange, "226 Transfer complete.");
                break;
            case "TESTRESUME":
                reply(exchange, "true");
                break;
            case "SITE":
                String[] site = q.getOrDefault("st", "").split(" ", 3);
                if (site.length == 3 && site[0].equalsIgnoreCase("CHMOD")) {
                    Files.setPosixFilePermissions(file(session, site[2]).toPath(), PosixFilePermissions.fromString(mode(site[1])));
                    reply(exchange, "200 CHMOD command successful.");
                } else {
                    reply(exchange, "500 '" + q.get("st") + "': command not understood.");
                }
                break;
            case "ALLO":
                reply(exchange, "202 ALLO command ignored.");
                break;
            case "SYST":
                reply(exchange, "215 UNIX Type: L8");
                break;
            case "NOOP":
                reply(exchange, "200 NOOP command successful.");
                break;
            case "QUOTE":
                quote(exchange, session, q.getOrDefault("qc", ""), q);
                break;
            case "FXP":
            case "TRIANGLE":
                Session other = sessions.get(q.getOrDefault("fxpsid", ""));
                if (other == null || !file.isFile()) {
                    reply(exchange, "550 " + command + " failed.");
                } else {
                    Files.copy(file.toPath(), file(other, q.getOrDefault("fxpfile", "")).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    reply(exchange, "226 Transfer complete.");
                }
                break;
            case "SAVELOCAL":
                File last = session.lastFile == null ? null : file(session, session.lastFile);
                if (last == null || !last.isFile()) {
                    reply(exchange, "550 Nothing to save.");
                } else {
                    local.mkdirs();
                    session.saved = new File(local, last.getName());
                    Files.copy(last.toPath(), session.saved.toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    reply(exchange, "200 Saved.");
                }
                break;
            case "MOVE":
            case "DELETELOCAL":
                if (session.saved == null || !session.saved.isFile()) {
                    reply(exchange, "550 No saved copy.");
                } else if (command.equals("MOVE")) {
                    Files.move(session.saved.toPath(), file(session, session.saved.getName()).toPath(),
                            StandardCopyOption.REPLACE_EXISTING);
                    reply(exchange, "250 Moved.");
                } else {
                    session.saved.delete();
                    reply(exchange, "250 Deleted.");
                }
                break;
            case "QUIT":
                sessions.values().remove(session);
                reply(exchange, "221 Goodbye.");
                break;
            default:
                reply(exchange, "500 " + command + ": command not understood.");
        }
    }

    /**
     * Runs a raw FTP command through the servlet's own commands.
     */
    private void quote(HttpExchange exchange, Session session, String line, Map<String, String> q)
            throws IOException {
        String[] parts = line.split(" ", 2);
        String argument = parts.length > 1 ? parts[1] : "";
        String[][] commands = {{"CWD", "CHDIR", "nd"}, {"CDUP", "CDUP", "nd"}, {"PWD", "PWD", "nd"},
            {"MKD", "MKDIR", "nd"}, {"RMD", "RMDIR", "nd"}, {"DELE", "DELE", "f"}, {"SITE", "SITE", "st"},
            {"SYST", "SYST", "nd"}, {"NOOP", "NOOP", "nd"}, {"ALLO", "ALLO", "o"}};
        for (String[] command : commands) {
            if (command[0].equalsIgnoreCase(parts[0])) {
                q.put(command[2], argument);
                run(exchange, session, command[1], q);
                return;
            }
        }
        reply(exchange, "500 " + parts[0] + ": command not understood.");
    }

    /**
     * @return the absolute path of name, relative names against the session's
     * directory, never above "/"
     */
    private static String path(Session session, String name) {
        String path = name.startsWith("/") ? name : session.dir + "/" + name;
        StringBuilder normal = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.equals("..")) {
                normal.setLength(Math.max(0, normal.lastIndexOf("/")));
            } else if (!part.isEmpty() && !part.equals(".")) {
                normal.append("/").append(part);
            }
        }
        return normal.length() == 0 ? "/" : normal.toString();
    }

    private File file(Session session, String name) {
        return new File(root, path(session, name));
    }

    private static String permissions(File f) {
        String type = f.isDirectory() ? "d" : "-";
        try {
            Set<PosixFilePermission> permissions = Files.getPosixFilePermissions(f.toPath());
            return type + PosixFilePermissions.toString(permissions);
        } catch (Exception e) {
            return type + "rw-r--r--";
        }
    }

    /**
     * @return an octal mode such as 755 as "rwxr-xr-x"
     */
    private static String mode(String octal) {
        StringBuilder mode = new StringBuilder();
        for (char digit : octal.substring(octal.length() - 3).toCharArray()) {
            int bits = digit - '0';
            mode.append((bits & 4) != 0 ? 'r' : '-').append((bits & 2) != 0 ? 'w' : '-').append((bits & 1) != 0 ? 'x' : '-');
        }
        return mode.toString();
    }

    /**
     * Reverses HttpFtpConnection.scrambleWithKey: for each character, the
     * printable one that scrambles to it (the higher one where two do).
     */
    static String unscramble(String data, String key) {
        if (key.isEmpty()) {
            return data;
        }
        StringBuilder plain = new StringBuilder();
        for (int j = 0; j < data.length(); j++) {
            int k = key.charAt(j % key.length());
            int c = 126;
            while (c > 32 && scramble(c, k) != data.charAt(j)) {
                c--;
            }
            plain.append((char) c);
        }
        return plain.toString();
    }

    private static int scramble(int c, int k) {
        c += k;
        while (c <= 32 || c > 126 || c == 34 || c == 39) {
            if (c <= 32) {
                c = 126 - Math.abs(32 - c);
            } else if (c > 126) {
                c -= 94;
            } else {
                c += k;
            }
        }
        return c;
    }

    private static Map<String, String> parameters(String query) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    parameters.put(pair.substring(0, equals), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return parameters;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
        send(exchange, (text + "\n").getBytes(StandardCharsets.UTF_8), false);
    }

    private static void send(HttpExchange exchange, byte[] body, boolean gzip) throws IOException {
        if (gzip) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
                out.write(body);
            }
            body = zipped.toByteArray();
        }
        exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}

/*
 * Opens one window with two file lists side by side: on the left the working directory of a server
 * reached through HttpFtpConnection, on the right a local folder named on the command line. main
 * logs in with the URL, user and password from args and loads the panels' texts from
 * messages.properties. It then configures both panels and builds the local entries from the
 * folder's files. It shows the frame on the event thread, and only after that lists the remote
 * directory. Both panels take entries as "name<size<date" strings, where a folder's name ends with
 * "/". The static ftp and remote fields are shared by main, the remote panel's listener and
 * showRemote.
 */
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.ScrollPane;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import unlimited.filebrowser.util.ShellIcons;
import unlimited.ftp.FtpProtocol;
import unlimited.ftp.HttpFtpConnection;

/**
 * The three parts in one window: the servlet's working directory in the
 * Swing file list, a local folder with image previews in the older one.
 *
 * java -cp target/classes example/FileListExample.java SERVLET_URL USER PASSWORD LOCAL_FOLDER
 */
public class FileListExample {

    /**
     * Shared by main, the remote listener and showRemote, so the directory a listener changes is
     * the one showRemote lists next.
     */
    static FtpProtocol ftp;
    /**
     * Static so that showRemote can reach the panel from both the main thread and the event
     * thread.
     */
    static unlimited.filebrowser.FileListPanel remote = new unlimited.filebrowser.FileListPanel();

    public static void main(String[] args) throws Exception {
        ftp = new HttpFtpConnection(new URL(args[0]).getHost(), args[0]);
        // Must succeed before any listing; a refused login throws and ends main before a window
        // opens.
        ftp.login(args[1], args[2]);
        Properties messages = new Properties();
        // The file is read from the classpath root; if it is absent the stream is null and
        // Properties.load throws NullPointerException.
        messages.load(FileListExample.class.getResourceAsStream("/messages.properties"));
        ActionListener print = e -> System.out.println("command: \"" + e.getActionCommand() + "\"");

        remote.setMessages(messages);
        remote.setSeparator("/");
        remote.setColumnsVisible(true);
        remote.setPopupOnDrag(true);
        remote.addActionListener(e -> {
            print.actionPerformed(e);
            // With no selection the name is "", which never ends with "/", so nothing is opened.
            String name = remote.getSelectedNames().isEmpty() ? "" : (String) remote.getSelectedNames().get(0);
            // Only an empty command on a folder is acted on; files and every named command are
            // just printed.
            if (e.getActionCommand().isEmpty() && name.endsWith("/")) {
                try {
                    // The trailing slash is dropped before the server sees the name, e.g. "docs/"
                    // becomes "docs".
                    ftp.changeDirectory(name.substring(0, name.length() - 1));
                    // Lists the new directory at once; a failure is only printed and the old
                    // listing stays.
                    showRemote();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        JScrollPane remoteScroll = new JScrollPane(remote);
        remote.setScrollPane(remoteScroll);

        // Made absolute so the base directory given to the panel does not depend on the working
        // directory.
        File folder = new File(args[3]).getAbsoluteFile();
        unlimited.filelist.FileListPanel local = new unlimited.filelist.FileListPanel();
        local.setLabels(messages);
        local.setSeparator("/");
        local.setBaseDirectory(folder.getPath());
        local.setDirIcon(ShellIcons.getFolderIcon());
        local.setFileIcon(ShellIcons.getIconForName("file.txt"));
        local.setImageIcon(ShellIcons.getIconForName("image.jpg"));
        local.setGifIcon(ShellIcons.getIconForName("image.gif"));
        local.setBmpIcon(ShellIcons.getIconForName("image.bmp"));
        local.setPreviewIcon(ShellIcons.getIconForName("image.jpg"));
        local.addActionListener(print);
        // The older panel goes in an AWT ScrollPane and is told about it, as its tests do.
        ScrollPane localScroll = new ScrollPane();
        localScroll.add(local);
        local.setScrollPane(localScroll);

        Vector<String> localEntries = new Vector<>();
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // listFiles returns null when the path is not a readable directory, which makes this loop
        // throw.
        for (File f : folder.listFiles()) {
            // A folder "docs" gives "docs/<" followed by its length, "<" and its modification time
            // in the pattern above.
            localEntries.add(f.getName() + (f.isDirectory() ? "/" : "") + "<" + f.length() + "<"
                    + format.format(new Date(f.lastModified())));
        }

        // Waits for the frame so that it exists before showRemote posts the first remote entries.
        SwingUtilities.invokeAndWait(() -> {
            JFrame frame = new JFrame("FileListExample");
            frame.setLayout(new GridLayout(1, 2));
            frame.add(remoteScroll);
            frame.add(localScroll);
            frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            frame.setSize(900, 500);
            frame.setVisible(true);
            local.setEntries(localEntries);
        });
        showRemote();
    }

    /**
     * Lists the working directory into the remote panel, each LIST line as
     * "name<size<date" (a folder's name ends with "/").
     */
    static void showRemote() throws Exception {
        Vector<String> entries = new Vector<>();
        BufferedReader listing = new BufferedReader(new InputStreamReader(ftp.listFiles(), "UTF-8"));
        for (String line; (line = listing.readLine()) != null; ) {
            // At most nine fields, so a name with spaces stays whole in f[8]; "drwxr-xr-x 2 u g
            // 4096 M D T my docs" becomes "my docs/<4096<M D T".
            String[] f = line.trim().split("\\s+", 9);
            // Lines with fewer fields, such as a "total" line, are skipped.
            if (f.length == 9) {
                entries.add(f[8] + (f[0].startsWith("d") ? "/" : "") + "<" + f[4] + "<" + f[5] + " " + f[6] + " " + f[7]);
            }
        }
        listing.close();
        // Handed to the event thread because showRemote runs on both threads; the vector is not
        // touched here afterwards.
        SwingUtilities.invokeLater(() -> remote.setEntries(entries));
    }
}

package unlimited.ftp;

import java.io.BufferedInputStream;
import java.io.IOException;

/**
 * The FTP operations a caller uses, whatever the connection type.
 */
public interface FtpProtocol {

    /**
     * Logs in and opens the session.
     *
     * @param userName
     * @param password
     * @exception IOException If the login fails or the server can't be read
     */
    void login(String userName, String password) throws IOException;

    /**
     * @return the listing of the working directory
     * @exception IOException
     */
    BufferedInputStream listFiles() throws IOException;

    /**
     * @param dirName
     * @exception IOException If there is no such directory
     */
    void changeDirectory(String dirName) throws IOException;
}

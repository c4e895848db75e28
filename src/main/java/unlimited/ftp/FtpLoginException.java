package unlimited.ftp;

import java.io.IOException;

/**
 * Thrown when the server refuses the login.
 */
public class FtpLoginException extends IOException {

    /**
     * @param message
     */
    public FtpLoginException(String message) {
        // Being an IOException, it is caught together with other read failures from login.
        super(message);
    }
}

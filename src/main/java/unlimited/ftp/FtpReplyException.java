package unlimited.ftp;

import java.io.IOException;

/**
 * Thrown when the server ends its reply with an error line (one starting
 * with "5").
 */
public class FtpReplyException extends IOException {

    /**
     * @param command the command that failed
     */
    public FtpReplyException(String command) {
        super(command);
    }
}

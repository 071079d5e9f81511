/*
 * Checked IOException subtype that carries only a message string.
 */
package yo.lib.skyeraser.core;

import java.io.IOException;

public class BackupException extends IOException {
    public BackupException(String msg) {
        super(msg);
    }
}

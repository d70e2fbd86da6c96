package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.InputConnection;

/**
 * Stand-in for the phone's media engine, put before the emulator's own Manager (whose
 * createPlayer(locator) returns null). It reads file:// locators through the emulator's
 * FileConnection and http:// ones through Connector, and hands the data to a ClockPlayer.
 */
public final class Manager {
    private Manager() {
    }

    public static Player createPlayer(String locator) throws IOException, MediaException {
        String lower = locator.toLowerCase();
        if (!lower.startsWith("file://") && !lower.startsWith("http://")) {
            throw new MediaException("Unsupported locator: " + locator);
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            InputStream in = connection.openInputStream();
            try {
                return createPlayer(in, null);
            } finally {
                in.close();
            }
        } finally {
            connection.close();
        }
    }

    /**
     * The type argument is ignored here, unlike MMAPI, which uses it to pick the player.
     */
    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = stream.read(buffer)) > 0;) {
            data.write(buffer, 0, n);
        }
        return new ClockPlayer(data.toByteArray());
    }
}

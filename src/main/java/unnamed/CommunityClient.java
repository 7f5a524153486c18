package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import unity.Bundlet;

/**
 * The operator community client. Every request is one HTTP POST to the address in the app property
 * COMMUNITY-URL. The body starts with the protocol version (int), the community language (UTF)
 * and the user name (UTF, empty when none), then the request name (UTF) and its data. The reply
 * starts with an int result. ServerTask calls these from its own thread.
 */
public final class CommunityClient {
    public static String url;
    public static String language = "EN";

    /**
     * Only called when community mode is deployed for a known operator.
     */
    public static void loadProperties(Bundlet midlet) {
        try {
            url = midlet.getAppProperty("COMMUNITY-URL");
        } catch (Exception exception) {
            url = null;
        }
    }

    /**
     * The language goes with every later request.
     */
    public static void setLanguage(Bundlet midlet, String code) {
        language = code;
    }

    public static HttpConnection openConnection() throws IOException {
        // The third argument asks for timeout exceptions, so a stalled server ends the request
        // with an IOException instead of blocking ServerTask's thread.
        HttpConnection connection = (HttpConnection) Connector.open(url, Connector.READ_WRITE, true);
        connection.setRequestMethod(HttpConnection.POST);
        connection.setRequestProperty("Content-Type", "application/octet-stream");
        return connection;
    }

    public static DataOutputStream openOutput(HttpConnection connection, int version) throws IOException {
        DataOutputStream output = connection.openDataOutputStream();
        output.writeInt(version);
        output.writeUTF(language);
        output.writeUTF(ServerTask.userName == null ? "" : ServerTask.userName.toString());
        return output;
    }

    /**
     * Sends the request; anything but HTTP 200 counts as a failed request.
     */
    public static DataInputStream openInput(HttpConnection connection) throws IOException {
        // All request data must be written before this call; nothing can be added to the body
        // afterwards.
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException();
        }
        return connection.openDataInputStream();
    }

    /**
     * Each close has its own try, so one that throws does not skip the others. Any argument may be
     * null, so callers can pass whatever they got open before a failure.
     */
    public static void closeAll(DataInputStream input, DataOutputStream output, HttpConnection connection) {
        try {
            if (input != null) {
                input.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (output != null) {
                output.close();
            }
        } catch (Exception exception) {
        }
        try {
            if (connection != null) {
                connection.close();
            }
        } catch (Exception exception) {
        }
    }

    /**
     * Log in (or register) with a name, and a password unless it is null. Positive means logged
     * in, negative means the server refused; either way the server's message is in reply. 0 means
     * the request failed.
     */
    public static int login(String name, String password, StringBuffer reply) {
        return call("M7Login", name, password, 0, reply);
    }

    /**
     * Upload a score to the chapter board key (null: the whole game). Not negative means stored;
     * a failed request gives -1.
     */
    public static int submitScore(int score, String key, String extra, StringBuffer reply) {
        int result = call("M7SubmitScore", key, extra, score, reply);
        // Zero from call, whether a failed request or a server result of 0, becomes -1, so callers
        // test for a non-negative result.
        return result == 0 ? -1 : result;
    }

    /**
     * Ask the server for a value of this player, e.g. "nickname". Positive means it is in value,
     * negative means the server has none, 0 means the request failed.
     */
    public static int requestValue(String key, StringBuffer value) {
        return call("M7GetValue", key, null, 0, value);
    }

    /**
     * One page of the board key (null: the whole game): count rows from the top when start is 0,
     * around the player when it is -1. The reply is read whole, so the connection is closed before
     * the page is parsed. null on failure.
     */
    public static DataInputStream requestBoard(int start, int count, String key) {
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        DataInputStream page = null;
        try {
            connection = openConnection();
            output = openOutput(connection, 1);
            output.writeUTF("M7GetBoard");
            output.writeUTF(key == null ? "" : key);
            output.writeInt(start);
            output.writeInt(count);
            input = openInput(connection);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[256];
            int length;
            // read returns -1 at the end of the reply. It cannot return 0 here because the chunk
            // is never empty.
            while ((length = input.read(chunk)) > 0) {
                bytes.write(chunk, 0, length);
            }
            // The copy lets the page be parsed after the connection is closed.
            page = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        } catch (Exception exception) {
            page = null;
        } finally {
            closeAll(input, output, connection);
        }
        return page;
    }

    /**
     * The shared form of login, score upload and value requests: request name, text (empty when
     * null), a flag and the second text when it is not null, a number. The reply is an int result
     * and a message; 0 when the request fails.
     */
    private static int call(String name, String text, String text2, int number, StringBuffer reply) {
        HttpConnection connection = null;
        DataOutputStream output = null;
        DataInputStream input = null;
        int result = 0;
        try {
            connection = openConnection();
            output = openOutput(connection, 1);
            output.writeUTF(name);
            output.writeUTF(text == null ? "" : text);
            // The flag lets the server tell a null second text from an empty one. The first text
            // cannot make that difference, since null and empty are both sent as "".
            output.writeBoolean(text2 != null);
            if (text2 != null) {
                output.writeUTF(text2);
            }
            output.writeInt(number);
            input = openInput(connection);
            result = input.readInt();
            reply.append(input.readUTF());
        } catch (Exception exception) {
            // Reset, because readInt may have succeeded before readUTF failed. The request then
            // still counts as failed, and reply is left unchanged because the append never ran.
            result = 0;
        } finally {
            closeAll(input, output, connection);
        }
        return result;
    }
}

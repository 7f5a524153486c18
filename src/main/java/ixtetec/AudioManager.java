package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.rms.RecordStore;

// Not audio: the client of the operator community. Each call is POSTed on a thread of its own to
// the app property COMMUNITY-URL + "solitaire/" + the call's name, and the server's answer comes
// back through the canvas's public callbacks. After close() nothing more is called back.
//
// Request body (DataOutputStream): UTF region (OPERATORCOMMUNITY), UTF player key ("" for none),
// then score: int score; register: nothing; login: UTF name, UTF password ("" for none);
// ranking: int topic; top: int from, int count.
// Answer body (DataInputStream): UTF player key ("" keeps the stored one), int screen, int value,
// UTF text, int n, then n x (UTF name, int score). The screen names the callback (see answer).
public class AudioManager
{
  /**
   * Indexed by the call number that send takes: 0 score, 1 register, 2 login, 3 ranking, 4 top.
   * The name ends the URL.
   */
  private static final String[] CALLS = { "score", "register", "login", "ranking", "top" };
  private String url;
  private String region;
  private boolean closed;
  /**
   * The connection of a running call, kept so that close() can break it off. Guarded by this
   * object's lock, as closed is.
   */
  private HttpConnection connection;

  public AudioManager(Assets host)
  {
    url = host.getAppProperty("COMMUNITY-URL");
    region = host.getAppProperty("OPERATORCOMMUNITY");
  }

  // Submits a score; the answer is normally the server's message (onScoreMessage).
  public void submitScore(int score, BoardCanvas canvas)
  {
    send(0, score, 0, null, null, canvas);
  }

  public synchronized void close()
  {
    closed = true;
    try
    {
      if (connection != null) {
        connection.close();
      }
    }
    catch (IOException e) {}
  }

  final void send(int call, int a, int b, String name, String password, BoardCanvas canvas)
  {
    // A new thread per call, so the caller never waits on the network. Answers come back on that
    // thread, not the canvas's, and several calls can run at once.
    new Thread(new Call(call, a, b, name, password, canvas)).start();
  }

  private class Call
    implements Runnable
  {
    private int call;
    private int a;
    private int b;
    private String name;
    private String password;
    private BoardCanvas canvas;

    Call(int call, int a, int b, String name, String password, BoardCanvas canvas)
    {
      this.call = call;
      this.a = a;
      this.b = b;
      this.name = name;
      this.password = password;
      this.canvas = canvas;
    }

    public void run()
    {
      HttpConnection c = null;
      DataOutputStream out = null;
      DataInputStream in = null;
      String key = null;
      int screen = -1;
      int value = 0;
      String text = null;
      String[] names = null;
      int[] scores = null;
      try
      {
        c = (HttpConnection)Connector.open(url + "solitaire/" + CALLS[call]);
        // The connection is stored only if close() has not run yet. Otherwise the call ends as a
        // failure, and the check after finally drops it silently.
        synchronized (AudioManager.this)
        {
          if (closed) {
            throw new IOException();
          }
          connection = c;
        }
        c.setRequestMethod(HttpConnection.POST);
        c.setRequestProperty("Content-Type", "application/octet-stream");
        out = c.openDataOutputStream();
        out.writeUTF(region);
        out.writeUTF(loadKey());
        // The body depends on the call: 2 (login) sends name and password, 1 (register) nothing
        // after the key, 0 and 3 one int, 4 two.
        if (call == 2)
        {
          out.writeUTF(name);
          out.writeUTF(password != null ? password : "");
        }
        else if (call != 1)
        {
          out.writeInt(a);
          if (call == 4) {
            out.writeInt(b);
          }
        }
        // Closing the output ends the request body. out is cleared so that finally does not close
        // it a second time.
        out.close();
        out = null;
        // getResponseCode sends the request and waits for the status. Anything but 200 counts as
        // no answer.
        if (c.getResponseCode() != HttpConnection.HTTP_OK) {
          throw new IOException();
        }
        in = c.openDataInputStream();
        key = in.readUTF();
        screen = in.readInt();
        value = in.readInt();
        text = in.readUTF();
        int n = in.readInt();
        // n comes from the server; a negative n throws here, and the call fails.
        names = new String[n];
        scores = new int[n];
        for (int i = 0; i < n; i++)
        {
          names[i] = in.readUTF();
          scores[i] = in.readInt();
        }
      }
      catch (Exception e)
      {
        // Any exception, a cut-off answer included, counts as no answer, and the fields read so
        // far are ignored.
        screen = -1;
      }
      finally
      {
        try
        {
          if (out != null) {
            out.close();
          }
          if (in != null) {
            in.close();
          }
          if (c != null) {
            c.close();
          }
        }
        catch (IOException e) {}
      }
      // Checked only after the connection is closed, so a close() at any point during the call
      // suppresses every callback.
      synchronized (AudioManager.this)
      {
        if (closed) {
          return;
        }
        connection = null;
      }
      if (screen == -1) {
        fail();
      } else {
        // The key is stored before the callback, so a call made from that callback already sends
        // it.
        if (key.length() != 0) {
          saveKey(key);
        }
        answer(screen, value, text, names, scores);
      }
    }

    // No answer: each call ends as its wait screen's timeout ends it.
    private void fail()
    {
      switch (call)
      {
      case 0:
        canvas.onScoreMessage(null);
        break;
      case 1:
        canvas.onRegisterStatus(-1);
        break;
      case 2:
        // -1000: the server could not be reached.
        canvas.onLoginStatus(-1000);
        break;
      case 3:
        canvas.onNoSuchTopic();
        break;
      default:
        canvas.onTopScoresUnavailable();
      }
    }

    private void answer(int screen, int value, String text, String[] names, int[] scores)
    {
      switch (screen)
      {
      case 29:
        // Registered: text is the nickname.
        canvas.onRegistered(text);
        break;
      case 30:
        // -40: a login is needed (screen 30); any other code: no community (screen 34).
        canvas.onRegisterStatus(value);
        break;
      case 33:
        // Login result: 0 logged in; -1001 name taken, -1002 wrong password, -1003 name or
        // password not accepted.
        canvas.onLoginStatus(value);
        break;
      case 35:
        // New account under the name just entered: the terms.
        canvas.onNewAccount();
        break;
      case 37:
        // Ranking topic chosen.
        canvas.onTopicChosen();
        break;
      case 38:
        // No such ranking topic.
        canvas.onNoSuchTopic();
        break;
      case 39:
        // Top scores not available.
        canvas.onTopScoresUnavailable();
        break;
      case 40:
        // Top scores of the player's topic; value is the player's own rank, 0 for none.
        canvas.onTopScores(new RankingResult(names, scores, value));
        break;
      case 42:
        // Already in that ranking topic.
        canvas.onAlreadyInTopic();
        break;
      case 43:
        canvas.showQuit();
        break;
      case 57:
        // Score not taken: the player has no account.
        canvas.onScoreRefused();
        break;
      // Any screen not listed above lands here, not only 58. readUTF never returns null, so text
      // is never null.
      default:
        // 58: the server's message about the score; none shows the default text.
        canvas.onScoreMessage(text.length() != 0 ? text : null);
      }
    }
  }

  // The player's key from the server, kept in record store "community".
  private static String loadKey()
  {
    try
    {
      // false: a missing store throws, and the player has no key.
      RecordStore store = RecordStore.openRecordStore("community", false);
      try
      {
        // The first record of a store gets id 1. Both sides use the platform's default encoding.
        return new String(store.getRecord(1));
      }
      finally
      {
        store.closeRecordStore();
      }
    }
    catch (Exception e)
    {
      // Any failure gives "", which the request sends as no key.
      return "";
    }
  }

  private static void saveKey(String key)
  {
    try
    {
      // Record 1 is the one loadKey reads: it is replaced in place, not deleted and added again.
      RecordStore store = RecordStore.openRecordStore("community", true);
      // Read back by loadKey with the same default encoding.
      byte[] bytes = key.getBytes();
      // The first record of a new store gets id 1.
      if (store.getNumRecords() == 0) {
        store.addRecord(bytes, 0, bytes.length);
      } else {
        store.setRecord(1, bytes, 0, bytes.length);
      }
      store.closeRecordStore();
    }
    catch (Exception e) {}
  }
}

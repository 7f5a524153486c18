package ixtetec;

import com.iplay.jewelquestsolitaire.Assets;

// The operator community's account and ranking calls. They are sent and answered as
// AudioManager's are: on a thread of their own, back through the canvas's public callbacks.
public final class ScoreService
  extends AudioManager
{
  public ScoreService(Assets host)
  {
    super(host);
  }

  // Registers this player automatically; the answer is the nickname (onRegistered), or -40 when
  // the region needs a login first (onRegisterStatus).
  public void register(BoardCanvas canvas)
  {
    // Call numbers 1 to 4 pick AudioManager's call name and the shape of the request body.
    send(1, 0, 0, null, null, canvas);
  }

  // password is null where the region asks for none.
  public void login(String name, String password, BoardCanvas canvas)
  {
    send(2, 0, 0, name, password, canvas);
  }

  // Chooses the ranking topic the player's scores go to and the top scores list.
  public void selectTopic(int topic, BoardCanvas canvas)
  {
    send(3, topic, 0, null, null, canvas);
  }

  public void loadTopScores(BoardCanvas canvas, int from, int count)
  {
    // from and count are sent as two ints, in that order.
    send(4, from, count, null, null, canvas);
  }
}

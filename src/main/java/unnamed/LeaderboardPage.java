package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One page of an online leaderboard as the community server sends it: the player's own position
 * (0 when not ranked), then entryCount rows of rank, name and score.
 */
public final class LeaderboardPage {
    public int position;
    public int entryCount;
    public int[] ranks;
    public String[] names;
    public int[] scores;

    /**
     * The rows are read into new arrays and only then made visible, so a failed read leaves the
     * page as it was.
     */
    public final void readFrom(DataInputStream input) throws IOException {
        int newPosition = input.readInt();
        // A negative count throws NegativeArraySizeException rather than IOException, before any
        // field changes.
        int count = input.readInt();
        int[] newRanks = new int[count];
        String[] newNames = new String[count];
        int[] newScores = new int[count];

        for (int row = 0; row < count; ++row) {
            newRanks[row] = input.readInt();
            newNames[row] = input.readUTF();
            newScores[row] = input.readInt();
        }

        // No field is assigned until every row has been read.
        ranks = newRanks;
        names = newNames;
        scores = newScores;
        position = newPosition;
        entryCount = count;
    }
}

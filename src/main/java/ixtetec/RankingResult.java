package ixtetec;

/** One page of an online ranking: names and scores in rank order, and the player's own rank. */
public final class RankingResult {

    private final String[] names;

    private final int[] scores;

    private final int rank;

    /** rank is 0 when the player is not ranked. */
    RankingResult(String[] names, int[] scores, int rank) {
        // The arrays are kept as given and read in pairs by index, so names and scores have the
        // same length.
        this.names = names;
        this.scores = scores;
        this.rank = rank;
    }

    int getEntryCount() {
        return names.length;
    }

    String[] getNames() {
        return names;
    }

    int[] getScores() {
        return scores;
    }

    int getRank() {
        return rank;
    }
}

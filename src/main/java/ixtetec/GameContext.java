package ixtetec;

/** Whether the game's own data is loaded; nothing sets it, so menu pages keep their top space. */
final class GameContext {

    /**
     * Nothing writes it, so it is always false.
     */
    static boolean loaded;
}

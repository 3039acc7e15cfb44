package app.text.index;

/**
 * Gives the character at a position of an indexed text.
 */
public interface TextIndexer {
    char charAt(int index);
}

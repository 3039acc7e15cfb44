package app.text.index;

/**
 * Gives the character at a position of an indexed text.
 */
public interface TextIndexerAlt {
    char charAt(int index);
}

/*
 * Empty class with no fields or methods.
 */
package app.text.model;

public class Placeholder {
}

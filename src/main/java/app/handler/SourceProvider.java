/*
 * Declares a single getSource accessor that returns a y.h1_2 value.
 */
package app.handler;

public interface SourceProvider<T> {
    y.h1_2 getSource();
}

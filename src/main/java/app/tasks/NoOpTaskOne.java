/*
 * Provides a static run method whose body does nothing when called.
 */
package app.tasks;

public final class NoOpTaskOne {
  public static void run() {
  }

}

/*
 * Provides a static run method whose body does nothing when called.
 */
package app.tasks;

public final class NoOpTaskThree {
  public static void run() {
  }

}

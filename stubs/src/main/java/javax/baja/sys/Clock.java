// Stand-in for the host's javax.baja API: the host's clock.
package javax.baja.sys;

public final class Clock
{
  /**
   * Milliseconds of a clock that only goes forward.
   */
  public static long ticks() { return System.nanoTime() / 1_000_000L; }

  private Clock() {}
}

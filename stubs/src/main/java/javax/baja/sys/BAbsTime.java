// Stand-in for the host's javax.baja API: an absolute time in milliseconds; 0 is the null time.
package javax.baja.sys;

import java.time.Instant;

public final class BAbsTime
{
  public static BAbsTime make(long millis) { return new BAbsTime(millis); }

  public static BAbsTime make() { return new BAbsTime(System.currentTimeMillis()); }

  private BAbsTime(long millis) { this.millis = millis; }

  public long getMillis() { return millis; }

  public boolean isNull() { return millis == 0L; }

  public boolean isBefore(BAbsTime t) { return millis < t.millis; }

  public boolean isAfter(BAbsTime t) { return millis > t.millis; }

  @Override
  public boolean equals(Object o) { return o instanceof BAbsTime && ((BAbsTime) o).millis == millis; }

  @Override
  public int hashCode() { return Long.hashCode(millis); }

  @Override
  public String toString() { return isNull() ? "null" : Instant.ofEpochMilli(millis).toString(); }

  private final long millis;
}

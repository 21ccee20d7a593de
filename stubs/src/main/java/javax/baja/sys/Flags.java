// Stand-in for the host's javax.baja API: property flags.
package javax.baja.sys;

public final class Flags
{
  public static final int READONLY = 0x1;

  private Flags() {}
}

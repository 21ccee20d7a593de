// Stand-in for the host's javax.baja API: what a user may do.
package javax.baja.security;

public final class BPermissions
{
  public static final BPermissions NONE = new BPermissions(false);
  public static final BPermissions OPERATOR_READ = new BPermissions(true);

  private BPermissions(boolean operatorRead) { this.operatorRead = operatorRead; }

  public boolean hasOperatorRead() { return operatorRead; }

  private final boolean operatorRead;
}

// Stand-in for the host's javax.baja API: a job that the host's job service runs once.
package javax.baja.job;

import javax.baja.sys.BComponent;
import javax.baja.sys.Context;

public abstract class BSimpleJob
  extends BComponent
{
  public abstract void run(Context cx)
    throws Exception;
}

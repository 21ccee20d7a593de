// Stand-in for the host's javax.baja API: the host's alarm database, here only its log.
package javax.baja.alarm;

import java.util.logging.Logger;

public abstract class BAlarmDatabase
{
  public static final Logger log = Logger.getLogger("alarm.database");
}

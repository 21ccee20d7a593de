// Stand-in for the host's javax.baja API: a user, holding permissions per alarm class, and the
// user the host signed in on this thread.
package javax.baja.user;

import java.util.HashMap;
import java.util.Map;

import javax.baja.alarm.BAlarmClass;
import javax.baja.security.BPermissions;

public class BUser
{
  public static BUser getCurrentAuthenticatedUser() { return current.get(); }

  /**
   * Sign the user in on this thread, or out with null.
   */
  public static void setCurrentAuthenticatedUser(BUser user) { current.set(user); }

  public BPermissions getPermissionsFor(BAlarmClass alarmClass)
  {
    return permissions.getOrDefault(alarmClass, BPermissions.NONE);
  }

  public void setPermissionsFor(BAlarmClass alarmClass, BPermissions perms)
  {
    permissions.put(alarmClass, perms);
  }

  private static final ThreadLocal<BUser> current = new ThreadLocal<>();

  private final Map<BAlarmClass, BPermissions> permissions = new HashMap<>();
}

// Stand-in for the host's javax.baja API: the alarm service and its alarm classes, the first of
// them a default class.
package javax.baja.alarm;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.Sys;
import javax.baja.sys.Type;

public class BAlarmService
{
  public static final Type TYPE = Sys.loadType(BAlarmService.class);

  public BAlarmService(BAlarmClass... alarmClasses)
  {
    children.add(new BAlarmClass("defaultAlarmClass"));
    children.addAll(List.of(alarmClasses));
  }

  /**
   * The alarm class of that name, else the default class.
   */
  public BAlarmClass lookupAlarmClass(String name)
  {
    for (BAlarmClass ac : children)
      if (ac.getName().equals(name))
        return ac;
    return children.get(0);
  }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> type)
  {
    return children.stream().filter(type::isInstance).toArray(n -> (T[]) Array.newInstance(type, n));
  }

  private final List<BAlarmClass> children = new ArrayList<>();
}

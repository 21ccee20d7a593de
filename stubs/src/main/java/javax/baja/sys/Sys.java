// Stand-in for the host's javax.baja API: the host's types, and the services and local station
// that the host sets.
package javax.baja.sys;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Sys
{
  public static Type loadType(Class<?> typeClass) { return new Type(typeClass); }

  /**
   * Register the service of a type, as the host does when the service starts.
   */
  public static synchronized void registerService(Type type, Object service)
  {
    services.put(type, service);
  }

  /**
   * The service registered for the type, or null.
   */
  public static synchronized Object getService(Type type) { return services.get(type); }

  public static synchronized void setStation(String name, File home)
  {
    stationName = name;
    stationHome = home;
  }

  public static synchronized String getStationName() { return stationName; }

  public static synchronized File getStationHome() { return stationHome; }

  private Sys() {}

  private static final Map<Type, Object> services = new HashMap<>();
  private static String stationName;
  private static File stationHome;
}

// Stand-in for the host's javax.baja API: the host's types, services and local station, which
// the host sets.
package javax.baja.sys;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public final class Sys
{
  public static Type loadType(Class<?> typeClass) { return new Type(typeClass); }

  public static synchronized void setStation(String name, File home)
  {
    stationName = name;
    stationHome = home;
  }

  public static synchronized String getStationName() { return stationName; }

  public static synchronized File getStationHome() { return stationHome; }

  private Sys() {}

  private static String stationName;
  private static File stationHome;
}

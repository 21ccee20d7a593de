// Stand-in for the host's javax.baja API: an alarm class and its alarm counts.
package javax.baja.alarm;

public class BAlarmClass
{
  public BAlarmClass(String name) { this.name = name; }

  public String getName() { return name; }

  public int getTotalAlarmCount() { return totalAlarmCount; }
  public void setTotalAlarmCount(int v) { totalAlarmCount = v; }

  public int getUnackedAlarmCount() { return unackedAlarmCount; }
  public void setUnackedAlarmCount(int v) { unackedAlarmCount = v; }

  public int getOpenAlarmCount() { return openAlarmCount; }
  public void setOpenAlarmCount(int v) { openAlarmCount = v; }

  public int getInAlarmCount() { return inAlarmCount; }
  public void setInAlarmCount(int v) { inAlarmCount = v; }

  private final String name;
  private int totalAlarmCount;
  private int unackedAlarmCount;
  private int openAlarmCount;
  private int inAlarmCount;
}

// Stand-in for the host's javax.baja API: an alarm source and its current alarm.
package javax.baja.alarm;

import javax.baja.naming.BOrdList;

public class BAlarmSource
{
  public BAlarmSource(BOrdList source, BAlarmRecord currentAlarm)
  {
    this.source = source;
    this.currentAlarm = currentAlarm;
  }

  public BOrdList getSource() { return source; }

  public BAlarmRecord getCurrentAlarm() { return currentAlarm; }

  private final BOrdList source;
  private final BAlarmRecord currentAlarm;
}

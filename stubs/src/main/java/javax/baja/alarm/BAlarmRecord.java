// Stand-in for the host's javax.baja API: an alarm record and its serialized form.
package javax.baja.alarm;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import javax.baja.naming.BOrdList;
import javax.baja.sys.BAbsTime;
import javax.baja.util.BUuid;

public class BAlarmRecord
{
  public BAlarmRecord(BUuid uuid)
  {
    this.uuid = uuid;
  }

  public BUuid getUuid() { return uuid; }

  public BAbsTime getTimestamp() { return timestamp; }
  public void setTimestamp(BAbsTime v) { timestamp = v; }

  public BAbsTime getLastUpdate() { return lastUpdate; }
  public void setLastUpdate(BAbsTime v) { lastUpdate = v; }

  public BOrdList getSource() { return source; }
  public void setSource(BOrdList v) { source = v; }

  public String getAlarmClass() { return alarmClass; }
  public void setAlarmClass(String v) { alarmClass = v; }

  public boolean isAcknowledged() { return acknowledged; }
  public void setAcknowledged(boolean v) { acknowledged = v; }

  public boolean isAckPending() { return ackPending; }
  public void setAckPending(boolean v) { ackPending = v; }

  public boolean isNormal() { return normal; }
  public void setNormal(boolean v) { normal = v; }

  /**
   * A record stays open until it is both acknowledged and back to normal.
   */
  public boolean isOpen() { return !(acknowledged && normal); }

  public int getSerialVersionId() { return SERIAL_VERSION_ID; }

  /**
   * This write and read pair covers only the uuid, both times, source, alarm class and three
   * flags, whereas the public BAlarmRecord also carries fields such as its alarm data and ack
   * time, which this stub neither keeps nor writes.
   */
  public void write(DataOutput out) throws IOException
  {
    uuid.encode(out);
    out.writeLong(timestamp.getMillis());
    out.writeLong(lastUpdate.getMillis());
    out.writeUTF(source.toString());
    out.writeUTF(alarmClass);
    out.writeBoolean(acknowledged);
    out.writeBoolean(ackPending);
    out.writeBoolean(normal);
  }

  /**
   * Replace every field with what write wrote.
   */
  public void read(DataInput in) throws IOException
  {
    uuid = BUuid.DEFAULT.decode(in);
    timestamp = BAbsTime.make(in.readLong());
    lastUpdate = BAbsTime.make(in.readLong());
    source = BOrdList.make(in.readUTF());
    alarmClass = in.readUTF();
    acknowledged = in.readBoolean();
    ackPending = in.readBoolean();
    normal = in.readBoolean();
  }

  @Override
  public String toString()
  {
    return uuid + " " + timestamp + " " + source + " " + alarmClass +
      (acknowledged ? " acked" : "") + (ackPending ? " ackPending" : "") + (normal ? " normal" : "");
  }

  private static final int SERIAL_VERSION_ID = 1;

  private BUuid uuid;
  private BAbsTime timestamp = BAbsTime.make();
  private BAbsTime lastUpdate = timestamp;
  private BOrdList source = BOrdList.make("");
  private String alarmClass = "";
  private boolean acknowledged;
  private boolean ackPending;
  private boolean normal;
}

package example;

import java.io.File;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.naming.BOrdList;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.util.BUuid;

import com.tridium.alarm.db.file.AlarmStore;

/**
 * Does the host's alarm database part for 001_file: registers an alarm service, opens a store on
 * the file given as the argument, appends and acknowledges alarms, prints what the store holds,
 * then flushes and closes it.
 */
public class AlarmStoreExample
{
  public static void main(String[] args) throws Exception
  {
    Sys.registerService(BAlarmService.TYPE,
      new BAlarmService(new BAlarmClass("high"), new BAlarmClass("low")));

    AlarmStore store = new AlarmStore(new File(args[0]), 100);
    store.open();
    System.out.println("loaded records: " + store.getRecordCount());

    BOrdList ahu = BOrdList.make("station:|slot:/Ahu1");
    BOrdList boiler = BOrdList.make("station:|slot:/Boiler");
    BAlarmRecord first = alarm(ahu, "high");
    store.append(first);
    store.append(alarm(ahu, "low"));
    store.append(alarm(boiler, "high"));
    first.setAcknowledged(true);
    store.update(first);

    System.out.println("records: " + store.getRecordCount());
    System.out.println(ahu + " open: " + store.getOpenCount(ahu) + ", acked: " +
      store.getOpenAckCount(ahu) + ", unacked: " + store.getOpenUnackCount(ahu));
    Cursor<BAlarmRecord> scan = store.scan();
    while (scan.next())
      System.out.println("  " + scan.get());
    store.analyze(System.out);

    store.flush();
    store.close();
  }

  private static BAlarmRecord alarm(BOrdList source, String alarmClass)
  {
    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    rec.setSource(source);
    rec.setAlarmClass(alarmClass);
    return rec;
  }
}

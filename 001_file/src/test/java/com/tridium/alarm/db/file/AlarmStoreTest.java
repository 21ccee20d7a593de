/*
 * Drives AlarmStore against a real file in a temporary folder. Before each test, open registers an
 * alarm service holding the classes high and low and opens a fresh store. The add and state
 * helpers then feed it records, and the tests check cursors, per-source counts and alarm class
 * counts. Some tests close and reopen the store to show that flushed data is rebuilt from the
 * file. Others edit raw bytes on disk, relying on the 20-byte header followed by 256-byte pages.
 */
package com.tridium.alarm.db.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BOrdList;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BUuid;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AlarmStoreTest
{
  /**
   * JUnit gives each test its own empty folder, so alarm.adb is absent when open first runs.
   */
  @TempDir
  File dir;
  File file;
  BAlarmClass high = new BAlarmClass("high");
  BAlarmClass low = new BAlarmClass("low");
  BAlarmService service;
  AlarmStore store;

  static final BOrdList A = BOrdList.make("slot:/A");
  static final BOrdList B = BOrdList.make("slot:/B");

  /**
   * Tests also call this after close to reopen the same file; each call registers a new service
   * built from the current high and low.
   */
  @BeforeEach
  void open() throws IOException
  {
    file = new File(dir, "alarm.adb");
    service = new BAlarmService(high, low);
    Sys.registerService(BAlarmService.TYPE, service);
    store = new AlarmStore(file, 100);
    store.open();
  }

  @AfterEach
  void close()
  {
    store.close();
  }

  // Open and flush

  @Test
  void flushedRecordsAreReloadedAndCountedOnOpen() throws IOException
  {
    // A new store's file holds only the header, so its length equals the data offset.
    assertEquals(store.getHeader().getDataOffset(), file.length());
    add(A, 1000, "high");
    BAlarmRecord acked = state(add(B, 2000, "low"), true, false, false);
    store.flush();
    store.close();

    // Fresh classes start at zero, so the counts checked below can only come from what open
    // rebuilds while reading the file.
    high = new BAlarmClass("high");
    low = new BAlarmClass("low");
    open();

    assertEquals(2, store.getRecordCount());
    assertEquals(List.of(1000L, 2000L), times(store.scan()));
    assertTrue(store.getRecord(acked.getUuid()).isAcknowledged());
    // B's record is acked but not normal, so it stays open and counts as open-acked. For the same
    // reason, low shows no unacked alarm but one open alarm.
    assertEquals(1, store.getOpenAckCount(B));
    assertEquals(1, high.getTotalAlarmCount());
    assertEquals(1, high.getUnackedAlarmCount());
    assertEquals(0, low.getUnackedAlarmCount());
    assertEquals(1, low.getOpenAlarmCount());
  }

  @Test
  void openRefusesOtherRecordVersionAndForeignFiles() throws IOException
  {
    store.close();
    try (RandomAccessFile io = new RandomAccessFile(file, "rw"))
    {
      io.setLength(0);
      // The header is well formed but names a record version one past the current record's serial
      // version id.
      new AlarmStoreHeader(new BAlarmRecord(BUuid.DEFAULT).getSerialVersionId() + 1).write(io);
    }
    assertThrows(IOException.class, store::open);

    try (RandomAccessFile io = new RandomAccessFile(file, "rw"))
    {
      io.seek(0);
      // Zeroing the first int spoils the magic number, so the file no longer reads as an alarm
      // store.
      io.writeInt(0);
    }
    assertThrows(IOException.class, store::open);
  }

  @Test
  void openSkipsNineteenBadRecordsAndAbortsOnTheTwentieth() throws IOException
  {
    for (int i = 0; i < 20; i++)
      add(A, 1000 + i, "high");
    store.flush();
    store.close();

    // Each record fills one page; spoiling its uuid makes it unreadable.
    for (int page = 0; page < 19; page++)
      writePage(page, 12, new byte[] { 1, 2, 3 });
    store.open();
    assertEquals(1, store.getRecordCount());
    store.close();

    // Open tolerated nineteen spoiled records and kept the one good record. A twentieth spoiled
    // record makes open throw.
    writePage(19, 12, new byte[] { 1, 2, 3 });
    assertThrows(IOException.class, store::open);
  }

  @Test
  void duplicateUuidsOnOpenKeepTheLaterLastUpdate() throws IOException
  {
    BAlarmRecord rec = add(A, 1000, "high");
    store.flush();
    byte[] older = readPage(0);
    rec.setLastUpdate(BAbsTime.make(5000));
    state(rec, true, false, false);
    store.flush();
    // The update's copy lands on page 1. The bytes read from page 0 before the update serve as the
    // older copy.
    byte[] newer = readPage(1);
    store.close();

    // Whichever copy comes first in the file, the later lastUpdate wins; on equal times, the later
    // page does. The renamed copy differs from the newer one only in the first letter of its source.
    byte[] renamed = newer.clone();
    renamed[12 + 16 + 8 + 8 + 2] = 'A';
    // In the first two cases the copies swap pages, and the one with lastUpdate 5000 wins either
    // way. In the third, both copies have lastUpdate 5000, so the copy on page 1 wins and the
    // source reads Alot:/A.
    Object[][] cases = { { older, newer, "slot:/A" }, { newer, older, "slot:/A" }, { newer, renamed, "Alot:/A" } };
    for (Object[] c : cases)
    {
      writePage(0, 0, (byte[]) c[0]);
      writePage(1, 0, (byte[]) c[1]);
      store.open();
      assertEquals(1, store.getRecordCount());
      BAlarmRecord kept = store.getRecord(rec.getUuid());
      assertEquals(5000, kept.getLastUpdate().getMillis());
      assertTrue(kept.isAcknowledged());
      assertEquals(c[2], kept.getSource().toString());
      store.close();
    }
  }

  // Append and get

  @Test
  void appendedRecordLargerThanAPageIsReadBack() throws IOException
  {
    // A 600-character source makes the record longer than one 256-byte page, so reading it back
    // follows the page chain.
    BOrdList big = BOrdList.make("slot:/" + "x".repeat(600));
    BAlarmRecord rec = add(big, 1000, "high");
    add(A, 2000, "high");
    store.flush();
    store.close();
    open();

    assertEquals(2, store.getRecordCount());
    assertEquals(big, store.getRecord(rec.getUuid()).getSource());
    // A random uuid that the store never saw gives null.
    assertNull(store.getRecord(BUuid.make()));
  }

  // Update, per-source counts and alarm class counts

  @Test
  void updateMovesIndexesAndCounts() throws IOException
  {
    BAlarmRecord rec = add(A, 1000, "high");
    add(A, 2000, "low");
    add(A, 3000, "unknown");
    // New records are neither acked nor normal, so all three are open and unacked for A. Only the
    // high record adds to high's in-alarm count, since unknown is not one of the service's
    // classes.
    assertEquals(3, store.getOpenUnackCount(A));
    assertEquals(1, high.getInAlarmCount());

    state(rec, false, false, true);
    assertEquals(1, store.getOpenAckPendCount(A));
    assertEquals(List.of(1000L), times(store.getAckPendingAlarms()));

    // Acked but not normal keeps the record open: A still has three open alarms, one of them
    // acked, and it leaves the ack-pending count.
    state(rec, true, false, false);
    assertEquals(3, store.getOpenCount(A));
    assertEquals(1, store.getOpenAckCount(A));
    assertEquals(0, store.getOpenAckPendCount(A));
    assertEquals(0, high.getUnackedAlarmCount());
    assertEquals(1, high.getOpenAlarmCount());

    // Acked and normal closes the record. It leaves the open list and high's open count, but the
    // record stays in the store, so the record count is still 3 and high's total is still 1.
    state(rec, true, true, false);
    assertEquals(2, store.getOpenCount(A));
    assertEquals(0, store.getOpenAckCount(A));
    assertEquals(List.of(2000L, 3000L), times(store.getOpenAlarms()));
    assertEquals(0, high.getOpenAlarmCount());
    assertEquals(0, high.getInAlarmCount());
    assertEquals(1, high.getTotalAlarmCount());
    assertEquals(3, store.getRecordCount());

    // A class that lookup does not return by name keeps no counts.
    assertEquals(0, service.lookupAlarmClass("unknown").getTotalAlarmCount());
  }

  // Scan and time query

  @Test
  void scanIsOldestFirstWithoutAService() throws IOException
  {
    store.close();
    store = new AlarmStore(file);
    store.open();
    add(A, 3000, "high");
    add(B, 1000, "high");
    add(A, 2000, "high");
    add(B, 2000, "low");
    Cursor<BAlarmRecord> scan = store.scan();
    List<String> seen = new ArrayList<>();
    while (scan.next())
      seen.add(scan.get().getTimestamp().getMillis() + " " + scan.get().getSource());
    // Equal times come out in the order they were added: A's 2000 record was appended before B's.
    assertEquals(List.of("1000 slot:/B", "2000 slot:/A", "2000 slot:/B", "3000 slot:/A"), seen);
  }

  @Test
  void timeQueryIsInclusiveAndNullStartMeansOldest() throws IOException
  {
    for (long t = 1000; t <= 5000; t += 1000)
      add(A, t, "high");
    // Both ends are inclusive: 2000 and 4000 are returned. A null end reaches the newest record,
    // and a start past the newest gives nothing.
    assertEquals(List.of(2000L, 3000L, 4000L), times(store.timeQuery(BAbsTime.make(2000), BAbsTime.make(4000))));
    assertEquals(List.of(1000L, 2000L), times(store.timeQuery(null, BAbsTime.make(2500))));
    assertEquals(List.of(5000L), times(store.timeQuery(BAbsTime.make(4500), null)));
    assertEquals(List.of(), times(store.timeQuery(BAbsTime.make(6000), null)));
  }

  // A source's history and open alarms, both ways

  @Test
  void sourceHistoryAndItsReverse() throws IOException
  {
    add(A, 1000, "high");
    add(B, 2000, "high");
    add(A, 3000, "high");
    add(A, 5000, "high");
    Cursor<BAlarmRecord> forward = store.getAlarmsForSource(A);
    assertEquals(List.of(1000L, 3000L, 5000L), times(forward));
    // The forward cursor is also an AbstractReverseCursor. Its reverse runs newest first even
    // after the forward cursor is used up, and reversing that reverse goes oldest first again.
    AbstractReverseCursor<BAlarmRecord> reverse = ((AbstractReverseCursor<BAlarmRecord>) forward).getReverseCursor();
    assertEquals(List.of(5000L, 3000L, 1000L), times(reverse));
    assertEquals(List.of(1000L, 3000L, 5000L), times(reverse.getReverseCursor()));
    assertEquals(List.of(), times(store.getAlarmsForSource(BOrdList.make("slot:/none"))));
  }

  @Test
  void sourceOpenAlarmsAndTheirReverse() throws IOException
  {
    for (long t = 1000; t <= 5000; t += 1000)
    {
      BAlarmRecord rec = add(A, t, "high");
      // Records at 1000, 3000 and 5000 are closed, which leaves 2000 and 4000 open for A. The B
      // record at 2500 must not show in A's lists.
      if (t % 2000 != 0)
        state(rec, true, true, false);
    }
    add(B, 2500, "high");
    Cursor<BAlarmRecord> forward = store.getOpenAlarmsForSource(A);
    assertEquals(List.of(2000L, 4000L), times(forward));
    AbstractReverseCursor<BAlarmRecord> reverse = ((AbstractReverseCursor<BAlarmRecord>) forward).getReverseCursor();
    assertEquals(List.of(4000L, 2000L), times(reverse));
    assertEquals(List.of(2000L, 4000L), times(reverse.getReverseCursor()));

    // A cursor whose current alarm is cleared ends there.
    Cursor<BAlarmRecord> open = store.getOpenAlarmsForSource(A);
    assertTrue(open.next());
    store.clearRecord(open.get().getUuid(), null);
    // The record at 4000 is still open, yet the cursor returns nothing more.
    assertEquals(List.of(), times(open));
  }

  // Alarm sources

  @Test
  void eachSourceShowsItsOwnNewestAlarm() throws IOException
  {
    add(A, 1000, "high");
    add(B, 2000, "high");
    add(A, 3000, "high");
    Cursor<BAlarmSource> sources = store.getAlarmSources(null);
    int n = 0;
    while (sources.next())
    {
      BAlarmSource s = sources.get();
      assertEquals(s.getSource(), s.getCurrentAlarm().getSource());
      // A's newest alarm is 3000 and B's only alarm is 2000. Two sources give n equal to 2.
      assertEquals(s.getSource().equals(A) ? 3000 : 2000, s.getCurrentAlarm().getTimestamp().getMillis());
      n++;
    }
    assertEquals(2, n);
  }

  // Open and ack-pending alarms

  @Test
  void openAndAckPendingAlarmsInTheOrderTheyCame() throws IOException
  {
    BAlarmRecord first = add(A, 1000, "high");
    add(B, 2000, "high");
    BAlarmRecord third = add(A, 3000, "high");
    // Ack pending without ack leaves the third record open, while the first record is closed. The
    // open list keeps arrival order: 2000 from B, then 3000.
    state(third, false, false, true);
    state(first, true, true, false);
    assertEquals(List.of(2000L, 3000L), times(store.getOpenAlarms()));
    assertEquals(List.of(3000L), times(store.getAckPendingAlarms()));
  }

  // Capacity

  @Test
  void appendUpdateAndTrimKeepTheNewestWithinCapacity() throws IOException
  {
    // With capacity 3, each append past three drops the oldest record, so 1000 and 2000 go, and
    // high's total falls with them.
    store.setCapacity(3);
    BAlarmRecord last = null;
    for (long t = 1000; t <= 5000; t += 1000)
      last = add(A, t, "high");
    assertEquals(List.of(3000L, 4000L, 5000L), times(store.scan()));
    assertEquals(3, high.getTotalAlarmCount());
    assertEquals(3, store.getOpenCount(A));

    // Lowering the capacity does not trim at once, so three records remain. The next update trims
    // to the newest two, 4000 and 5000.
    store.setCapacity(2);
    assertEquals(3, store.getRecordCount());
    state(last, true, false, false);
    assertEquals(List.of(4000L, 5000L), times(store.scan()));

    store.setCapacity(1);
    // trimToCapacity applies the new limit directly, leaving 5000. That record was acked earlier,
    // so A shows one open-acked alarm.
    store.trimToCapacity();
    assertEquals(List.of(5000L), times(store.scan()));
    assertEquals(1, high.getTotalAlarmCount());
    assertEquals(1, store.getOpenAckCount(A));
  }

  // Clear

  @Test
  void clearRecordsBeforeATimeOneRecordAndAll() throws IOException
  {
    for (long t = 1000; t <= 4000; t += 1000)
      add(A, t, "high");
    BAlarmRecord other = add(B, 5000, "low");

    // Only records strictly before the time go: 1000 and 2000 are removed and 3000 is kept.
    store.clearOldRecords(BAbsTime.make(3000), null);
    assertEquals(List.of(3000L, 4000L, 5000L), times(store.scan()));
    assertEquals(2, high.getTotalAlarmCount());
    assertEquals(2, store.getOpenCount(A));

    store.clearRecord(other.getUuid(), null);
    assertEquals(List.of(3000L, 4000L), times(store.scan()));
    assertEquals(0, low.getTotalAlarmCount());
    assertEquals(0, store.getOpenCount(B));

    // After everything is cleared, the store still accepts a new record, and scan returns just
    // that one.
    store.clearAllRecords(null);
    assertEquals(0, store.getRecordCount());
    assertEquals(0, high.getOpenAlarmCount());
    add(A, 6000, "high");
    assertEquals(List.of(6000L), times(store.scan()));
  }

  // Analyze

  @Test
  void analyzePrintsStatistics() throws IOException
  {
    add(A, 1000, "high");
    add(B, 2000, "high");
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    store.analyze(new PrintStream(out, true));
    String text = out.toString();
    assertTrue(text.contains("record count: 2"), text);
    assertTrue(text.contains("alarmSourceIndex size : 2"), text);
    // This line follows TimestampIndex.analyze's format, with the index named timestamp index.
    assertTrue(text.contains("timestamp index: 2 entries"), text);
  }

  // Permissions

  @Test
  void signedInUserSeesOnlyClassesWithOperatorRead() throws IOException
  {
    add(A, 1000, "high");
    add(A, 2000, "low");
    add(A, 3000, "high");
    add(A, 4000, "unknown");
    BUser user = new BUser();
    user.setPermissionsFor(high, BPermissions.OPERATOR_READ);
    // The user has operator read only on high, so the records of low and unknown are hidden from
    // cursors made while this user is signed in.
    BUser.setCurrentAuthenticatedUser(user);
    Cursor<BAlarmRecord> scan;
    try
    {
      scan = store.scan();
      assertEquals(List.of(1000L, 3000L), times(store.getAlarmsForSource(A)));
    }
    finally
    {
      // Resetting in finally keeps a failed assert from leaving a signed-in user for later tests.
      BUser.setCurrentAuthenticatedUser(null);
    }
    // The scan made while signed in keeps filtering after sign-out, while a scan made afterwards
    // sees all four records.
    assertEquals(List.of(1000L, 3000L), times(scan));
    assertEquals(List.of(1000L, 2000L, 3000L, 4000L), times(store.scan()));
  }

  // Helpers

  private BAlarmRecord add(BOrdList source, long time, String alarmClass) throws IOException
  {
    // Each record gets a fresh random uuid, with its lastUpdate equal to its timestamp.
    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    rec.setSource(source);
    rec.setTimestamp(BAbsTime.make(time));
    rec.setLastUpdate(BAbsTime.make(time));
    rec.setAlarmClass(alarmClass);
    store.append(rec);
    return rec;
  }

  private BAlarmRecord state(BAlarmRecord rec, boolean acked, boolean normal, boolean ackPending) throws IOException
  {
    rec.setAcknowledged(acked);
    rec.setNormal(normal);
    rec.setAckPending(ackPending);
    // The store sees the new flags only through update; returning rec lets tests nest the call.
    store.update(rec);
    return rec;
  }

  /**
   * Drains the cursor, so a cursor passed here is used up afterwards.
   */
  private static List<Long> times(Cursor<BAlarmRecord> cursor)
  {
    List<Long> times = new ArrayList<>();
    while (cursor.next())
      times.add(cursor.get().getTimestamp().getMillis());
    return times;
  }

  private byte[] readPage(int page) throws IOException
  {
    try (RandomAccessFile io = new RandomAccessFile(file, "r"))
    {
      byte[] bytes = new byte[256];
      // Page p of the data starts after the 20-byte header at 20 + p * 256. For example, page 1
      // starts at byte 276.
      io.seek(20 + page * 256L);
      io.readFully(bytes);
      return bytes;
    }
  }

  private void writePage(int page, int offset, byte[] bytes) throws IOException
  {
    try (RandomAccessFile io = new RandomAccessFile(file, "rw"))
    {
      // The file is edited directly, so tests call this only while the store is closed and nothing
      // cached can overwrite the change.
      io.seek(20 + page * 256L + offset);
      io.write(bytes);
    }
  }
}

package com.tridium.alarm.db.file;

import javax.baja.alarm.BAlarmRecord;
import javax.baja.sys.BAbsTime;

/**
 * A record's place in the indexes: its first page, its timestamp, its state and its links.
 */
class IndexEntry
{
  /**
   * A list's head is made with no record.
   */
  IndexEntry(BAlarmRecord rec, int pageIndex)
  {
    this.timestamp = (rec == null) ? null : rec.getTimestamp();
    this.pageIndex = pageIndex;
  }

  void setAcked(boolean acked) { this.acked = acked; }
  boolean isAcked() { return acked; }

  void setNormal(boolean normal) { this.normal = normal; }
  boolean isNormal() { return normal; }

  void setAckPending(boolean ackPending) { this.ackPending = ackPending; }
  boolean isAckPending() { return ackPending; }

  /**
   * As for the record: open until both acknowledged and normal.
   */
  boolean isOpen() { return !(acked && normal); }

  int pageIndex;
  BAbsTime timestamp;

  IndexEntry[] nextTimestamp;
  IndexEntry prevTimestamp;
  IndexEntry[] nextSource;
  IndexEntry prevSource;
  IndexEntry nextOpen;
  IndexEntry nextAckPending;

  private boolean acked;
  private boolean normal;
  private boolean ackPending;
}

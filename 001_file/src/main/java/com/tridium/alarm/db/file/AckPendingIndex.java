package com.tridium.alarm.db.file;

/**
 * A list of the ack-pending entries over nextAckPending, in the order they came.
 */
class AckPendingIndex extends OpenIndex
{
  @Override
  IndexEntry next(IndexEntry e) { return e.nextAckPending; }

  @Override
  void setNext(IndexEntry e, IndexEntry n) { e.nextAckPending = n; }
}

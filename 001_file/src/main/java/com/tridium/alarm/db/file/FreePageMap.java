package com.tridium.alarm.db.file;

import java.util.BitSet;

/**
 * Which pages of the file are free.
 */
class FreePageMap
{
  /**
   * Mark a page free or used; the map grows to cover it, the pages it grows over being free.
   */
  void setFree(int page, boolean isFree)
  {
    if (page >= pageCount)
      addFreePages(page + 1 - pageCount);
    free.set(page, isFree);
  }

  /**
   * A free page, or -1 when none is.
   */
  int getFreePage() { return free.nextSetBit(0); }

  /**
   * Add free pages after the last one.
   */
  void addFreePages(int count)
  {
    free.set(pageCount, pageCount + count);
    pageCount += count;
  }

  int getPageCount() { return pageCount; }

  int getFreeCount() { return free.cardinality(); }

  int getSizeInBytes() { return free.size() / 8; }

  private final BitSet free = new BitSet();
  private int pageCount;
}

package com.tridium.alarm.db.file;

/**
 * A list of the open entries over nextOpen, in the order they came.
 */
class OpenIndex
{
  IndexEntry next(IndexEntry e) { return e.nextOpen; }
  void setNext(IndexEntry e, IndexEntry n) { e.nextOpen = n; }

  void add(IndexEntry entry)
  {
    setNext(entry, null);
    if (last == null)
      first = entry;
    else
      setNext(last, entry);
    last = entry;
    size++;
  }

  /**
   * The removed entry keeps its link, so a cursor standing on it goes on.
   */
  void remove(IndexEntry entry)
  {
    IndexEntry prev = null;
    for (IndexEntry e = first; e != null; prev = e, e = next(e))
    {
      if (e == entry)
      {
        if (prev == null)
          first = next(e);
        else
          setNext(prev, next(e));
        if (last == e)
          last = prev;
        size--;
        return;
      }
    }
  }

  IndexEntry getFirstEntry() { return first; }

  int getSize() { return size; }

  private IndexEntry first;
  private IndexEntry last;
  private int size;
}

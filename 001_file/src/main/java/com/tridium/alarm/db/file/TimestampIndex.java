package com.tridium.alarm.db.file;

import java.io.PrintStream;
import java.util.Random;

import javax.baja.sys.BAbsTime;

/**
 * A skip list of entries over nextTimestamp and prevTimestamp, oldest first, equal times in the
 * order they came. Its head has pageIndex -1 and is the first entry's prev.
 */
class TimestampIndex
{
  TimestampIndex(double probability, int maxSize)
  {
    this.probability = probability;
    int levels = 1;
    for (double n = 1 / probability; n < maxSize; n /= probability)
      levels++;
    head = new IndexEntry(null, -1);
    setNext(head, new IndexEntry[levels]);
  }

  IndexEntry[] next(IndexEntry e) { return e.nextTimestamp; }
  void setNext(IndexEntry e, IndexEntry[] links) { e.nextTimestamp = links; }
  IndexEntry prev(IndexEntry e) { return e.prevTimestamp; }
  void setPrev(IndexEntry e, IndexEntry p) { e.prevTimestamp = p; }

  void add(IndexEntry entry)
  {
    int level = 1;
    while (level < next(head).length && random.nextDouble() < probability)
      level++;
    IndexEntry[] links = new IndexEntry[level];

    IndexEntry x = head;
    for (int l = next(head).length - 1; l >= 0; l--)
    {
      while (next(x)[l] != null && !next(x)[l].timestamp.isAfter(entry.timestamp))
        x = next(x)[l];
      if (l < level)
      {
        links[l] = next(x)[l];
        next(x)[l] = entry;
      }
    }
    setNext(entry, links);
    setPrev(entry, x);
    if (links[0] != null)
      setPrev(links[0], entry);
    else
      last = entry;
    size++;
  }

  void remove(IndexEntry entry)
  {
    IndexEntry[] links = next(entry);
    if (links == null)
      return;

    // The entry's predecessor on each level is the nearest earlier entry that reaches that level.
    IndexEntry p = prev(entry);
    for (int l = 0; l < links.length; l++)
    {
      while (next(p).length <= l)
        p = prev(p);
      next(p)[l] = links[l];
    }
    if (links[0] != null)
      setPrev(links[0], prev(entry));
    else
      last = (prev(entry) == head) ? null : prev(entry);
    size--;
  }

  /**
   * The oldest entry, or null.
   */
  IndexEntry getFirstEntry() { return next(head)[0]; }

  /**
   * The newest entry, or null.
   */
  IndexEntry getLastEntry() { return last; }

  /**
   * The last entry before the time, or the head when there is none.
   */
  IndexEntry find(BAbsTime time)
  {
    IndexEntry x = head;
    for (int l = next(head).length - 1; l >= 0; l--)
      while (next(x)[l] != null && next(x)[l].timestamp.isBefore(time))
        x = next(x)[l];
    return x;
  }

  int getSize() { return size; }

  void analyze(String name, PrintStream out)
  {
    out.println(name + ": " + size + " entries");
    for (int l = 0; l < next(head).length; l++)
    {
      int n = 0;
      for (IndexEntry e = next(head)[l]; e != null; e = next(e)[l])
        n++;
      if (n == 0)
        break;
      out.println("  level " + l + ": " + n);
    }
  }

  private final double probability;
  private final Random random = new Random();
  private final IndexEntry head;
  private IndexEntry last;
  private int size;
}

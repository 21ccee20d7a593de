/*
 * Keeps one skip list per alarm source, keyed by the source's ord list, so that one source's
 * entries can be walked oldest to newest, or reached from the newest. A list is made on a source's
 * first add and leaves the table when its last entry is removed, so getSize counts only sources
 * that still hold entries. All lists are built with the same probability and per-source maximum.
 */
package com.tridium.alarm.db.file;

import java.util.HashMap;
import java.util.Map;

import javax.baja.naming.BOrdList;

/**
 * A list per source, oldest first, over nextSource and prevSource.
 */
class AlarmSourceIndex
{
  AlarmSourceIndex(double probability, int maxSizePerSource)
  {
    this.probability = probability;
    this.maxSizePerSource = maxSizePerSource;
  }

  void add(BOrdList source, IndexEntry entry)
  {
    // The probability and maxSizePerSource passed here fix how many skip-list levels the new
    // list's head gets, as TimestampIndex's constructor works out.
    table.computeIfAbsent(source, s -> new SourceList(probability, maxSizePerSource)).add(entry);
  }

  /**
   * A source whose list empties leaves the table.
   */
  void remove(BOrdList source, IndexEntry entry)
  {
    SourceList list = table.get(source);
    if (list == null)
      return;
    list.remove(entry);
    if (list.getSize() == 0)
      table.remove(source);
  }

  /**
   * The source's oldest entry, or null.
   */
  IndexEntry getListForSource(BOrdList source)
  {
    SourceList list = table.get(source);
    return (list == null) ? null : list.getFirstEntry();
  }

  /**
   * The source's newest entry, or null.
   */
  IndexEntry getLastForSource(BOrdList source)
  {
    SourceList list = table.get(source);
    return (list == null) ? null : list.getLastEntry();
  }

  Map<BOrdList, ?> getTable() { return table; }

  int getSize() { return table.size(); }

  private static class SourceList extends TimestampIndex
  {
    SourceList(double probability, int maxSize) { super(probability, maxSize); }

    /**
     * These four overrides send every skip-list step of TimestampIndex through nextSource and
     * prevSource. An entry can then sit in the store-wide timestamp list and in its source's list
     * at once, without either list disturbing the other's links.
     */
    @Override
    IndexEntry[] next(IndexEntry e) { return e.nextSource; }
    @Override
    void setNext(IndexEntry e, IndexEntry[] links) { e.nextSource = links; }
    @Override
    IndexEntry prev(IndexEntry e) { return e.prevSource; }
    @Override
    void setPrev(IndexEntry e, IndexEntry p) { e.prevSource = p; }
  }

  private final double probability;
  private final int maxSizePerSource;
  private final Map<BOrdList, SourceList> table = new HashMap<>();
}

package com.tridium.alarm.db.file;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads a record's bytes across its chain of pages. Next-page links are followed only as the
 * bytes are read, so a broken chain fails inside the read.
 */
class PageReader extends DataInputStream
{
  PageReader(AlarmStore store, int firstPage)
  {
    super(new Pages(store));
    init(firstPage);
  }

  void init(int firstPage) { pages().start(firstPage); }

  /**
   * The number of pages read.
   */
  int getPageCount() { return pages().count; }

  int getPageIndex(int i) { return pages().indexes[i]; }

  private Pages pages() { return (Pages) in; }

  private static class Pages extends InputStream
  {
    Pages(AlarmStore store) { this.store = store; }

    void start(int firstPage)
    {
      next = firstPage;
      page = null;
      count = 0;
    }

    @Override
    public int read() throws IOException
    {
      if (page == null || pos == page.getDataSize())
      {
        if (next == -1)
          return -1;
        page = store.readPage(next);
        if (count == indexes.length)
          indexes = Arrays.copyOf(indexes, count * 2);
        indexes[count++] = next;
        next = page.getNextPage();
        pos = 0;
      }
      return page.read(pos++);
    }

    private final AlarmStore store;
    private Page page;
    private int pos;
    private int next;
    int count;
    int[] indexes = new int[4];
  }
}

package com.tridium.alarm.db.file;

/**
 * A page of a block: a 12-byte head (page of record, page count, next page), then the data.
 */
class Page
{
  Page(Block block, int offset)
  {
    this.block = block;
    this.offset = offset;
  }

  /**
   * The chunk of its record this page holds: 0 on a record's first page, -1 on an empty page.
   */
  int getPageOfRecord() { return block.data.getInt(offset); }

  /**
   * The record's next page, -1 on its last.
   */
  int getNextPage() { return block.data.getInt(offset + 8); }

  void write(int pageOfRecord, int pageCount, int nextPage, byte[] buf, int off, int len)
  {
    block.data.putInt(offset, pageOfRecord);
    block.data.putInt(offset + 4, pageCount);
    block.data.putInt(offset + 8, nextPage);
    block.data.put(offset + HEAD, buf, off, len);
    block.dirty = true;
  }

  void clear()
  {
    write(-1, 0, -1, EMPTY, 0, 0);
  }

  /**
   * Data bytes in a page.
   */
  int getDataSize() { return block.pageSize - HEAD; }

  /**
   * The data byte at pos.
   */
  int read(int pos) { return block.data.get(offset + HEAD + pos) & 0xff; }

  static final int HEAD = 12;
  private static final byte[] EMPTY = new byte[0];

  private final Block block;
  private final int offset;
}

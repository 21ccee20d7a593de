/*
 * Holds one block of the file in a heap ByteBuffer of pageSize times pagesPerBlock bytes. Page
 * objects are views at page * pageSize offsets into it and set dirty when they write. read and
 * write move the whole array at the file's current position and reset dirty.
 */
package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * The pages of one block of the file, as read into memory.
 */
class Block
{
  Block(AlarmStore store, int index)
  {
    AlarmStoreHeader header = store.getHeader();
    this.index = index;
    this.pageSize = header.getPageSize();
    this.data = ByteBuffer.allocate(pageSize * header.getPagesPerBlock());
  }

  int getIndex() { return index; }

  int getSize() { return data.capacity(); }

  Page getPage(int page) { return new Page(this, page * pageSize); }

  void read(RandomAccessFile io) throws IOException
  {
    // The caller must seek to the block first. readFully throws EOFException if the file ends
    // before the array is full.
    io.readFully(data.array());
    dirty = false;
  }

  void write(RandomAccessFile io) throws IOException
  {
    io.write(data.array());
    dirty = false;
  }

  void clear()
  {
    for (int i = 0; i < getSize() / pageSize; i++)
      getPage(i).clear();
  }

  boolean isDirty() { return dirty; }

  final ByteBuffer data;
  final int pageSize;
  boolean dirty;
  private final int index;
}

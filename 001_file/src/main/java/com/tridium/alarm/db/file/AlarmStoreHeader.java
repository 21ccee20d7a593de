package com.tridium.alarm.db.file;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * The header at the start of an alarm store file. It fills exactly dataOffset bytes, so the first
 * block lands at the data offset.
 */
class AlarmStoreHeader
{
  /**
   * Header for a new file.
   */
  AlarmStoreHeader(int recordVersion)
  {
    this.recordVersion = recordVersion;
    this.pageSize = 256;
    this.pagesPerBlock = 8;
    this.dataOffset = SIZE;
  }

  /**
   * Header to be read from a file.
   */
  AlarmStoreHeader()
  {
  }

  void write(RandomAccessFile io) throws IOException
  {
    io.writeInt(MAGIC);
    io.writeInt(recordVersion);
    io.writeInt(pageSize);
    io.writeInt(pagesPerBlock);
    io.writeInt(dataOffset);
  }

  void read(RandomAccessFile io) throws IOException
  {
    if (io.readInt() != MAGIC)
      throw new IOException("Not an alarm store file.");
    recordVersion = io.readInt();
    pageSize = io.readInt();
    pagesPerBlock = io.readInt();
    dataOffset = io.readInt();
  }

  int getRecordVersion() { return recordVersion; }

  int getPageSize() { return pageSize; }

  int getPagesPerBlock() { return pagesPerBlock; }

  int getDataOffset() { return dataOffset; }

  private static final int MAGIC = 0x414c524d;
  private static final int SIZE = 20;

  private int recordVersion;
  private int pageSize;
  private int pagesPerBlock;
  private int dataOffset;
}

package com.tridium.alarm.db.file;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The most recently used blocks. A changed block reaches the file when it leaves the cache or on
 * flush.
 */
class BlockCache
{
  BlockCache(AlarmStore store, int size)
  {
    this.store = store;
    this.size = size;
  }

  /**
   * The cached block, or null.
   */
  Block getBlock(int index) { return blocks.get(index); }

  void add(Block block) throws IOException
  {
    blocks.put(block.getIndex(), block);
    if (blocks.size() > size)
    {
      Iterator<Block> eldest = blocks.values().iterator();
      Block b = eldest.next();
      eldest.remove();
      store.writeBlock(b);
    }
  }

  void flush() throws IOException
  {
    for (Block b : blocks.values())
      store.writeBlock(b);
  }

  private final AlarmStore store;
  private final int size;
  private final Map<Integer, Block> blocks = new LinkedHashMap<>(16, 0.75f, true);
}

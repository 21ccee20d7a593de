/*
 * Keeps alarm records in one paged file and rebuilds in-memory indices over them each time it
 * opens. Each record is written to a reusable buffer with its uuid after the data, split across a
 * chain of linked pages taken from a free-page map, and read back through a shared page reader;
 * pages live in blocks that pass through a block cache, and the file grows one block at a time
 * when no page is free. A uuid map plus timestamp, source, open and ack-pending indices all hold
 * the same IndexEntry objects. Per-source open counts and alarm-class counters are adjusted on
 * every append, update and removal. open() must run before any other call, and append and update
 * trim the oldest records down to capacity.
 */
package com.tridium.alarm.db.file;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import javax.baja.alarm.BAlarmClass;
import javax.baja.alarm.BAlarmDatabase;
import javax.baja.alarm.BAlarmRecord;
import javax.baja.alarm.BAlarmService;
import javax.baja.alarm.BAlarmSource;
import javax.baja.collection.AbstractCursor;
import javax.baja.collection.AbstractReverseCursor;
import javax.baja.naming.BOrdList;
import javax.baja.nre.util.ByteBuffer;
import javax.baja.security.BPermissions;
import javax.baja.sys.BAbsTime;
import javax.baja.sys.Clock;
import javax.baja.sys.Context;
import javax.baja.sys.Cursor;
import javax.baja.sys.Sys;
import javax.baja.user.BUser;
import javax.baja.util.BObjectArrayCursor;
import javax.baja.util.BUuid;

/*
 * Abstract wrapper around the alarm database.
 */
public class AlarmStore
{
/**
 * Creation constructor.
 */
  public AlarmStore(File alarmFile, int capacity)
  {
    // With this constructor the store uses the alarm service to keep alarm-class counters in step
    // with the records it holds, and capacity sets how many records trimToCapacity keeps.
    this.alarmFile = alarmFile;
    this.capacity = capacity;
    
    // The service is looked up once, here; every later counter update and every permission check
    // in the cursors goes through this reference.
    alarmService = (BAlarmService) Sys.getService(BAlarmService.TYPE);
  }

  /**
   * Create constructor.
   */
  public AlarmStore(File alarmFile)
  {
    // Capacity is Integer.MAX_VALUE, so trimToCapacity removes nothing until setCapacity lowers
    // it. A null alarmService turns off every alarm-class counter update in this class.
    this.alarmFile = alarmFile;
    this.capacity = Integer.MAX_VALUE;
    
    alarmService = null;
  }

////////////////////////////////////////////////////////////////
// Access
////////////////////////////////////////////////////////////////

  public AlarmStoreHeader getHeader() { return header; }

  /**
   * Only stores the limit. Records over the new capacity stay until the next append, update or
   * explicit trimToCapacity call.
   */
  public void setCapacity(int capacity)
  {
    this.capacity = capacity;
  }
  
////////////////////////////////////////////////////////////////
// Open
////////////////////////////////////////////////////////////////

  /** 
   * Open the store.
   */
  public synchronized void open() throws IOException
  {
    // The open runs inside doPrivileged so that the file access is checked against this code's
    // permissions. Any checked exception from run() arrives wrapped in a
    // PrivilegedActionException. run() declares only IOException, so the cast recovers the
    // original exception for the caller.
    try
    {
      AccessController.doPrivileged(new OpenPrivilegedAction());
    }
    catch (PrivilegedActionException e)
    {
      throw (IOException)e.getException();
    }
  }   
  
  /**
   * Every open builds all indices, counters and the cache from scratch, so reopening after
   * clearAllRecords starts with nothing left over from the earlier session.
   */
  private class OpenPrivilegedAction implements PrivilegedExceptionAction<Object> 
  {
    @Override
    public Object run() throws IOException 
    {
      // Both maps are refilled by init() as it scans the file; currentCounts starts empty and gets
      // one AlarmCount per source that updateIndices sees.
      byUuid = new HashMap<>();
      currentCounts = new HashMap<>();

      timestampIndex = new TimestampIndex(0.5, MAX_SIZE);
      sourceIndex = new AlarmSourceIndex(0.5, MAX_SIZE_PER_SOURCE);
      openIndex = new OpenIndex();
      ackPendingIndex = new AckPendingIndex();

      // The cache is created before the file is opened and is bound to this store instance; every
      // page read in init() goes through it.
      blockCache = new BlockCache(AlarmStore.this, BLOCK_CACHE_SIZE);

      // Mode "rw" creates a missing file, so a brand-new store has length 0 and takes the create()
      // branch below.
      io = new RandomAccessFile(alarmFile, "rw");
      
      try
      {
        // An empty file gets a fresh header; any other file is read and fully scanned to rebuild
        // the indices.
        if (io.length() == 0L)
          create();
        else
          init();
      }
      catch (IOException | RuntimeException e)
      {
        // On failure the handle is closed and set to null, so the cursors' io == null check
        // reports the store as closed; the rethrown exception reaches open() wrapped in a
        // PrivilegedActionException.
        io.close();
        io = null;
        throw e;
      }

      // Create a reusable buffer.
      writeBuf = new ByteBuffer(header.getPageSize());
      
      return null;
    }
  }
  
  /**
   * Stamps the header with the current BAlarmRecord serial version, which init() later compares
   * against. The free map starts empty, so the first append has to grow the file.
   */
  private void create() throws IOException
  {
    header = new AlarmStoreHeader(new BAlarmRecord(BUuid.DEFAULT).getSerialVersionId());
    io.seek(0L);
    header.write(io);
    freeMap = new FreePageMap();
    if (BAlarmDatabase.log.isLoggable(Level.INFO))
      BAlarmDatabase.log.info("Created");
  }

  /**
   * Reads the header, rejects a file written with a different record version, then scans every
   * page to rebuild the indices, the free map and the class counters.
   */
  private void init() throws IOException
  {
    BAlarmDatabase.log.info("Loading...");
    
    header = new AlarmStoreHeader();
    io.seek(0L);

    header.read(io);

    int recVersion = new BAlarmRecord(BUuid.DEFAULT).getSerialVersionId();

    // A version mismatch throws, and OpenPrivilegedAction then closes the file, so open() fails
    // without changing the file.
    if (header.getRecordVersion() != recVersion)
    {
      throw new IOException("Incompatible record versions.  (expected=" + recVersion + ", actual=" +
        header.getRecordVersion() + ')');
    }
    
    freeMap = new FreePageMap();

    // Integer division drops a trailing partial page. For example, a 10,000-byte data area with
    // 1,024-byte pages gives 9 pages, and the last 784 bytes are never read.
    int pageCount = (int) ((io.length() - header.getDataOffset()) / header.getPageSize());

    /*
     * Scan all pages looking for an start of record page.  If found,
     * read the record, and index it.  Ignore any pages reserved by
     * a record that isn't an index page.
     */
    BAlarmRecord rec = new BAlarmRecord(BUuid.DEFAULT);
    // Scratch record that holds the already-indexed copy when a duplicate uuid turns up; it is
    // reused across the whole scan.
    BAlarmRecord dup = new BAlarmRecord(BUuid.DEFAULT);
    long start = Clock.ticks();
    int badRecordCount = 0;
    
    // Only pages that start a record are parsed. Passing freeMap to readRecord marks every page of
    // each readable record as in use.
    for (int i = 0; i < pageCount; i++)
    {
      Page p = readPage(i);

      if (p.getPageOfRecord() == 0)
      {
        // rec is reused as the read buffer. After a failed read it becomes null, and the next
        // readRecord call allocates a fresh record.
        rec = readRecord(i, rec, freeMap);

        if (rec == null)
        {
          // Restrict the number of bad entries in the .bdb file we'll accept.
          badRecordCount++;
          // Up to 19 unreadable records are tolerated and counted; the 20th aborts the open.
          if (badRecordCount == 20)
            throw new IOException("Alarm database is invalid.  Too many invalid records read during init.");
        }
        else
        {
          // Two start pages can carry the same uuid. The copy with the later last-update time is
          // kept, and a tie goes to the copy found later in the scan because isAfter is strict.
          IndexEntry entry = byUuid.get(rec.getUuid());
          if (entry != null)
          {
            // Duplicate uuid: keep the most recently updated record.
            dup = readRecord(entry.pageIndex, dup, null);
            if (dup.getLastUpdate().isAfter(rec.getLastUpdate()))
            {
              BAlarmDatabase.log.fine("Record " + rec.getUuid() + ": Already Exists in DB - Using existing record.");
              BAlarmDatabase.log.finest("  Discarded record: " + rec);
              BAlarmDatabase.log.finest("  Existing record: " + dup);
              // The newly found copy loses: its pages are cleared and freed, and continue skips
              // the counting below, so it never reaches the indices or the class counters.
              freePageRun(i);
              continue;
            }
            else
            {
              BAlarmDatabase.log.fine("Record " + rec.getUuid() + ": Already Exists in DB. Using new record.");
              BAlarmDatabase.log.finest("  Existing record: " + dup);
              BAlarmDatabase.log.finest("  New record: " + rec);
              
              // The existing copy loses: its pages are freed, and updateIndices gets it as the old
              // record so its source-index link is removed before the entry is repointed at page
              // i.
              freePageRun(entry.pageIndex);
              updateIndices(rec, dup, i);

              // The existing copy was counted when it was read, so its counts are taken back.
              if (alarmService != null)
              {
                // The decrement is applied only when the lookup returns a class whose name matches
                // the record's class, the same test used when the copy was counted.
                BAlarmClass ac = alarmService.lookupAlarmClass(dup.getAlarmClass());
                if (ac.getName().equals(dup.getAlarmClass()))
                {
                  ac.setTotalAlarmCount(ac.getTotalAlarmCount() - 1);
                  if (!dup.isAcknowledged())
                    ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
                  if (dup.isOpen())
                    ac.setOpenAlarmCount(ac.getOpenAlarmCount() - 1);
                  if (!dup.isNormal())
                    ac.setInAlarmCount(ac.getInAlarmCount() - 1);
                }
              }
            }
          }
          else
          {
            updateIndices(rec, null, i);
          }
           
          // Each kept record adds 1 to its class total, and 1 each to unacked, open and in-alarm
          // when its state says so. These are added on top of whatever the class already holds.
          if (alarmService != null)
          {
            // And count what is in the database so it can be reported
            BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
            if (ac.getName().equals(rec.getAlarmClass()))
            {
              ac.setTotalAlarmCount(ac.getTotalAlarmCount() + 1);
              if (!rec.isAcknowledged())
                ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + 1);
              if (rec.isOpen())
                ac.setOpenAlarmCount(ac.getOpenAlarmCount() + 1);
              if (!rec.isNormal())
                ac.setInAlarmCount(ac.getInAlarmCount() + 1);
            }
          }
        }
      }
    }

    // The difference in Clock.ticks values is logged as the load time in milliseconds.
    long end = Clock.ticks();

    BAlarmDatabase.log.info("Loaded [" + (end - start) + "ms, " +
                                    getRecordCount() + " alarms, " +
                                    pageCount + " pages]");
    if (badRecordCount > 0)
      BAlarmDatabase.log.fine("Discarded " + badRecordCount + " Bad Records");
  }

  /**
   * Close the store.
   */
  public synchronized void close()
  {
    // Safe to call twice because io is checked and nulled. Close errors are swallowed. The indices
    // stay in memory, but cursors refuse to read once io is null.
    if (io != null)
    {
      try
      {
        io.close();
      }
      catch (Exception e)
      {
      }
      io = null;
    }
  }

////////////////////////////////////////////////////////////////
// Append
////////////////////////////////////////////////////////////////

  /**
   * Append a new alarm record to the store.  If the store is at
   * capacity, then the oldest record is trimmed to make space for
   * the new record.
   */
  public synchronized void append(BAlarmRecord rec) throws IOException
  {
    // The record is written first and the store trimmed afterwards, so for a moment it can hold
    // capacity + 1 records. Trimming removes the oldest timestamps, which can include the record
    // just written.
    appendToStore(rec);      
    trimToCapacity();
  }

  /**
   * Append a new alarm record to the store.
   */
  private synchronized void appendToStore(BAlarmRecord rec) throws IOException
  {
    // Serves both new records and replacements; the uuid lookup below decides which.
    int oldStartIndex = -1;

    // For a replacement, the old start page is remembered so the old pages are freed only after
    // the new copy is fully written.
    IndexEntry entry = byUuid.get(rec.getUuid());
    if (entry != null)
      oldStartIndex = entry.pageIndex;

    // Serialize the record, including the uuid after the data

    writeBuf.reset();
    // The uuid is written again after the record data. readRecord decodes this trailer and
    // compares it with the record's own uuid to reject pages that don't hold the record they claim
    // to.
    rec.write(writeBuf);
    rec.getUuid().encode(writeBuf);
    // The backing array can be longer than the data, so only the first len bytes are copied into
    // pages.
    byte[] recbytes = writeBuf.getBytes();
    int len = writeBuf.getLength();
    int offset = 0;

    // Get a set of unused pages large enough to store the record.

    int pageCapacity = header.getPageSize() - Page.HEAD;
    // The page count is the length divided by the usable bytes per page, rounded up. For example,
    // with 1,000 usable bytes per page a 2,500-byte record gives 2, and the 500-byte remainder
    // makes it 3.
    int pages = len / pageCapacity;
    if (len % pageCapacity != 0)
      pages++;
    // takePages returns the store's shared recPages array, which can be longer than pages; only
    // the first pages entries belong to this record.
    int[] recPages = takePages(pages);

    // If the record is brand new, add it to the index.
    if (entry == null)
    {

        // Source the alarm class
        if (alarmService != null)
        {
          // And count what is in the database so it can be reported
          BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
          if (ac.getName().equals(rec.getAlarmClass()))
          {
            ac.setTotalAlarmCount(ac.getTotalAlarmCount() + 1);
            if (!rec.isAcknowledged())
              ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + 1);
            if (rec.isOpen())
              ac.setOpenAlarmCount(ac.getOpenAlarmCount() + 1);
            if (!rec.isNormal())
              ac.setInAlarmCount(ac.getInAlarmCount() + 1);
          }
        }
      
      // The index entry points at the first of the new pages, the page readRecord starts from.
      updateIndices(rec, null, recPages[0]);
    }
    else {
      // The stored copy is read so that updateIndices can unlink it from its old source list.
      BAlarmRecord oldRecord = readRecord(entry.pageIndex, null);

      // Source the alarm class
      if (alarmService != null)
      {
        // And count what is in the database so it can be reported
        BAlarmClass ac = alarmService.lookupAlarmClass(rec.getAlarmClass());
        // Only state changes between the old entry's flags and the new record adjust the counters,
        // and the total stays the same. For example, an entry that was unacked with a new record
        // that is acked lowers the unacked count by 1.
        if (ac.getName().equals(rec.getAlarmClass()))
        {
          if (!entry.isAcked() && rec.isAcknowledged())
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
          else if (entry.isAcked() && !rec.isAcknowledged())
            ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() + 1);
          if(!entry.isOpen() && rec.isOpen())
            ac.setOpenAlarmCount(ac.getOpenAlarmCount() + 1);
          if(entry.isOpen() && !rec.isOpen())
            ac.setOpenAlarmCount(ac.getOpenAlarmCount() - 1);
          if(entry.isNormal() && !rec.isNormal())
            ac.setInAlarmCount(ac.getInAlarmCount() + 1);
          if(!entry.isNormal() && rec.isNormal())
            ac.setInAlarmCount(ac.getInAlarmCount() - 1);
        }
      }
    
      // Update the indices with the new record
      updateIndices(rec, oldRecord, recPages[0]);
    }

    // Write the chunks.
    for (int i = 0; i < pages; i++)
    {
      // Each page links to the next one, and the last page gets -1, which is where freePageRun
      // stops.
      int pageIndex = recPages[i];
      int nextIndex = (i == pages - 1 ? -1 : recPages[i + 1]);

      Page p = readPage(pageIndex);
      // Every page takes a full pageCapacity except the last, which takes the remainder; for the
      // 2,500-byte example that is 1,000, 1,000 and 500.
      int bytesThisPage = Math.min(len - offset, pageCapacity);
      // Each page stores its position in the record and the record's total page count as well as
      // the link and the data.
      p.write(i, pages, nextIndex, recbytes, offset, bytesThisPage);
      offset += bytesThisPage;
    }

    // offset is the sum of the bytes written to each page, so it matches len only if every chunk
    // was placed.
    if (offset != len)
      throw new IOException("Write error: " + offset + " of " + len + " bytes written.");

    // We have written the new block, now free the old one.
    if (oldStartIndex != -1)
      freePageRun(oldStartIndex);
  }

  /**
   * Update an exisitng alarm record in the store.
   */
  public synchronized void update(BAlarmRecord rec) throws IOException
  {
    // Goes through the same path as append. A record whose uuid is not yet stored is simply added
    // as a new record.
    appendToStore(rec);    
    trimToCapacity();
  }
  

  /**
   * Remove a record from the store.
   */
  private synchronized void remove(IndexEntry entry, BAlarmRecord temp) throws IOException
  {
    // The record is found from the entry, or else from temp's uuid; temp also serves as the read
    // buffer, so a trim loop allocates nothing.
    if ((entry == null) && (temp == null))
      return;

    // temp is passed to avoid allocation when trimming -
    if (entry == null)
    {
      entry = byUuid.get(temp.getUuid());
      if (entry == null)
      {
        return;
      }
    }
    
    // The record is read from disk to learn its source, alarm class and acknowledgement state,
    // which the removal steps below need.
    temp = readRecord(entry.pageIndex, temp, null);

    // save the alarm count info for the source of the record to remove
    AlarmCount myCount = currentCounts.get(temp.getSource());

    byUuid.remove(temp.getUuid());
    timestampIndex.remove(entry);
    sourceIndex.remove(temp.getSource(), entry);
    // The entry's open flag decides whether the open index and the source's open counts are
    // touched.
    if (entry.isOpen())
    {
      openIndex.remove(entry);
      if (myCount != null)
      {
        decrementOpenCounts(myCount, temp);
      }
    }
    if (entry.isAckPending())
    {
      ackPendingIndex.remove(entry);
    }

    // Make sure all the information for the source is removed if there are no records
    // in the database from that source
    currentCounts.remove(temp.getSource());
    // The source's counts are put back only if they are not all zero, so a source with no
    // remaining open alarms drops out of currentCounts. checkCounts only logs negative values.
    if (myCount != null && !myCount.empty())
    {
      myCount.checkCounts();  
      currentCounts.put(temp.getSource(), myCount);
    }   
    
    // Frees and clears every page in the record's chain.
    freePageRun(entry.pageIndex);

    // Now clean up the alarm class
    if (alarmService != null)
    {
      // Alarm-class counters are decremented by the same rules used to increment them, and only
      // when the looked-up class name matches.
      BAlarmClass ac = alarmService.lookupAlarmClass(temp.getAlarmClass());
      if (ac.getName().equals(temp.getAlarmClass()))
      {
        ac.setTotalAlarmCount(ac.getTotalAlarmCount() - 1);
        if (!temp.isAcknowledged())
          ac.setUnackedAlarmCount(ac.getUnackedAlarmCount() - 1);
        if (temp.isOpen())
          ac.setOpenAlarmCount(ac.getOpenAlarmCount() - 1);
        if (!temp.isNormal())
          ac.setInAlarmCount(ac.getInAlarmCount() - 1);
      }
    }
      
    // Nulling the links ends any cursor that is still positioned on this entry, because nextEntry
    // returns null when the link array is null.
    entry.nextTimestamp = null;
    entry.prevTimestamp = null;

    entry.nextSource = null;
    entry.prevSource = null;
  }
  
  /**
   * Takes one off openCount and one off a single state bucket, trying acked, then ack-pending,
   * then unacked, each only while above zero. For example, for an acked record with openAckCount
   * 0, not ack-pending, and openUnackCount 2, the unack count becomes 1.
   */
  private static void decrementOpenCounts(AlarmCount entryCount, BAlarmRecord rec)
  {
    entryCount.openCount--;
    if (rec.isAcknowledged() && entryCount.openAckCount > 0)
      entryCount.openAckCount--;
    else if (rec.isAckPending() && entryCount.openAckPendingCount > 0)
      entryCount.openAckPendingCount--;
    else if (entryCount.openUnackCount > 0) // tolerate a database whose unack count is off
      entryCount.openUnackCount--;
  }

  /**
   * Adds to openCount and to exactly one bucket, checked in the same order as the decrement:
   * acked, then ack-pending, then unacked.
   */
  private static void incrementOpenCounts(AlarmCount entryCount, BAlarmRecord rec)
  {
    entryCount.openCount++;
    if (rec.isAcknowledged())
      entryCount.openAckCount++;
    else if (rec.isAckPending())
      entryCount.openAckPendingCount++;
    else
      entryCount.openUnackCount++;
  }
  
  /**
   * Update all the internal indexes for the supplied record.
   */
  private synchronized void updateIndices(BAlarmRecord rec, BAlarmRecord oldRec, int startPage)
  {
    // If the record is replacing an existing one, we need to
    // first remove the original entry from the indices before
    // adding it back.

    IndexEntry existing = byUuid.get(rec.getUuid());
    // Each write gets a new IndexEntry, so an existing entry for this uuid is unlinked from every
    // index before the new one is added.
    if (existing != null)
    {
      byUuid.remove(rec.getUuid());
      timestampIndex.remove(existing);

      // The source's count is taken from the new record's source and is adjusted here by the old
      // record's ack state.
      AlarmCount sourceCount = currentCounts.get(rec.getSource());
      
      if (oldRec != null)
        sourceIndex.remove(oldRec.getSource(), existing);
      if (existing.isOpen())
      {
        openIndex.remove(existing);
        if (sourceCount != null)
        {
          decrementOpenCounts(sourceCount, oldRec);
        }
      }
      if (existing.isAckPending())
      {
        ackPendingIndex.remove(existing);
      }
      
      // The count is taken out and put back only if it is not all zero, the same rule remove()
      // uses.
      currentCounts.remove(rec.getSource());
      if (sourceCount != null && !sourceCount.empty())
        currentCounts.put(rec.getSource(), sourceCount);
    }

    // The same new entry object is linked into the uuid map and into every index the record
    // qualifies for.
    IndexEntry newEntry = new IndexEntry(rec, startPage);
    byUuid.put(rec.getUuid(), newEntry);

    AlarmCount sourceCount = currentCounts.get(rec.getSource());
    // A source seen for the first time gets zeroed counts. They are stored at the end even when
    // the record is closed and nothing was counted.
    if (sourceCount == null)
      sourceCount = new AlarmCount();    
    
    timestampIndex.add(newEntry);
    sourceIndex.add(rec.getSource(), newEntry);

    if (rec.isOpen())
    {
      openIndex.add(newEntry);
      incrementOpenCounts(sourceCount, rec);
    }
    
    if (rec.isAckPending())
    {
      ackPendingIndex.add(newEntry);
    }
    
    currentCounts.put(rec.getSource(), sourceCount);
    
    // These flags are what appendToStore compares against the next version of the record when it
    // adjusts class counters.
    newEntry.setAcked(rec.isAcknowledged());
    newEntry.setNormal(rec.isNormal());
    newEntry.setAckPending(rec.isAckPending());

  }


  /**
   * Do a cache flush.
   */
  public synchronized void flush() throws IOException
  {
    // Page writes in appendToStore land in cached blocks; flush asks the cache to write them out.
    blockCache.flush();
  }


////////////////////////////////////////////////////////////////
// Query
////////////////////////////////////////////////////////////////

  /**
   * Get the entry count.
   */
  public synchronized int getRecordCount()
  {
    // This is the number that trimToCapacity compares with capacity.
    return timestampIndex.getSize();
  }

  /**
   * Get a record by uuid.
   */
  public synchronized BAlarmRecord getRecord(BUuid uuid) throws IOException
  {
    // Allocates a fresh record on each call; returns null for an unknown uuid or a record that
    // can't be read.
    IndexEntry entry = byUuid.get(uuid);
    if (entry != null)
      return readRecord(entry.pageIndex, null);
    return null;
  }
  
  public synchronized int getOpenCount(BOrdList source)
  {
    int count = 0;

    // A source with no entry in currentCounts reports 0 rather than failing; the three getters
    // below follow the same rule.
    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null)
    {
      count = sourceCount.openCount;      
    }
    
    return count;
  }

  public synchronized int getOpenAckCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null)
    {
      count = sourceCount.openAckCount;      
    }
    
    return count;
  }

  public synchronized int getOpenUnackCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null)
    {
      count = sourceCount.openUnackCount;      
    }
    
    return count;
  }
  
  public synchronized int getOpenAckPendCount(BOrdList source)
  {
    int count = 0;

    AlarmCount sourceCount = currentCounts.get(source);
    if (sourceCount != null)
    {
      count = sourceCount.openAckPendingCount;      
    }
    
    return count;
  }
  
  /**
   * Get a cursor for the entire alarm history.
   */
  public synchronized Cursor<BAlarmRecord> scan()
  {
    // Starts at the oldest entry and has no end time, so it runs to the end of the timestamp list.
    return new TimestampCursor(this, timestampIndex.getFirstEntry(), null);
  }

  public synchronized Cursor<BAlarmRecord> timeQuery(BAbsTime startTime, BAbsTime endTime)
  {
    IndexEntry startEntry;
    
    // A null or null-valued start time begins at the oldest entry. Otherwise the cursor begins at
    // the entry that follows the one find() returns, and if find() returns null the cursor is
    // empty.
    if (startTime == null || startTime.isNull()) 
      startEntry = timestampIndex.getFirstEntry();
    else 
    {
      startEntry = timestampIndex.find(startTime);
      if (startEntry != null)
        startEntry = startEntry.nextTimestamp[0];
    }
      
    // The cursor stops at the first record whose timestamp is after endTime; a null end time runs
    // to the end of the list.
    return new TimestampCursor(this, startEntry, endTime);
  }
  
  /**
   * Get a cursor for the entire alarm history for a particular
   * alarm source.
   */
  public synchronized Cursor<BAlarmRecord> getAlarmsForSource(BOrdList source) throws IOException
  {
    // Both head and tail are passed so the cursor's reverse form can start from the newest entry
    // of the source.
    IndexEntry startEntry = sourceIndex.getListForSource(source);
    IndexEntry tailEntry = sourceIndex.getLastForSource(source);
    return new SourceCursor(this, startEntry, tailEntry, null);
  }

  /**
   * Get a cursor for the open alarms for a particular
   * alarm source.
   */
  public synchronized Cursor<BAlarmRecord> getOpenAlarmsForSource(BOrdList source) throws IOException
  {
    // The same head and tail as getAlarmsForSource; OpenSourceCursor skips the entries that are
    // not open.
    IndexEntry tailEntry = sourceIndex.getLastForSource(source);
    IndexEntry headEntry = sourceIndex.getListForSource(source);
    return new OpenSourceCursor(this, headEntry, tailEntry, null);
  }

  /**
   * Get an Alarm Source Cursor for all the alarm sources in the Alarm Extension db
   */
  public synchronized Cursor<BAlarmSource> getAlarmSources(Context cx) throws IOException
  {
    // The cursor is built eagerly, loading one record for every source before it is returned.
    return new AlarmSourceCursor(this, cx);
  }

  /**
   * Get a cursor for the open alarms
   *   regardless of source.
   */
  public synchronized Cursor<BAlarmRecord> getOpenAlarms() throws IOException
  {
    // Walks the open index through its nextOpen links; it has no time bound.
    IndexEntry startEntry = openIndex.getFirstEntry();
    return new OpenCursor(this, startEntry, null);
  }

  public synchronized Cursor<BAlarmRecord> getAckPendingAlarms() throws IOException
  {
    // Walks the ack-pending index through its nextAckPending links.
    IndexEntry startEntry = ackPendingIndex.getFirstEntry();
    return new AckPendingCursor(this, startEntry, null);
  }
  
////////////////////////////////////////////////////////////////
// Pages
////////////////////////////////////////////////////////////////
  
  /**
   * Get a series of free pages.
   */
  private synchronized int[] takePages(int count) throws IOException
  {
    // The array is reused and only ever grows. Each page is marked in use right away so that the
    // next nextFreePage call can't return it again.
    if (recPages == null || recPages.length < count)
      recPages = new int[count];

    for (int i = 0; i < count; i++)
    {
      recPages[i] = nextFreePage();
      freeMap.setFree(recPages[i], false);
    }

    return recPages;
  }

  /**
   * Free a record's list of pages.
   */
  private synchronized void freePageRun(int startIndex) throws IOException
  {
    // Follows the page links from the start page until a page links to -1, freeing and clearing
    // each one; a null page ends the walk early.
    int i = startIndex;

    do
    {
      Page p = readPage(i);
      if (p == null)
        return;

      freeMap.setFree(i, true);
      // The next link is read before clear(), because clear() erases the page, link included.
      i = p.getNextPage();

      p.clear();
    }
    while (i != -1);
  }

  /**
   * Get the next usable page.
   */
  private synchronized int nextFreePage() throws IOException
  {
    int freePage = freeMap.getFreePage();

    // When no page is free the file grows by one block and the free map is asked again; if it
    // still has none, an IOException is raised.
    if (freePage == -1)
    {
      grow();
    }

    freePage = freeMap.getFreePage();

    if (freePage == -1)
      throw new IOException("Cannot allocate a new page.");

    return freePage;
  }

////////////////////////////////////////////////////////////////
// Grow
////////////////////////////////////////////////////////////////

  /**
   * Read the page at the given index.
   */
  public synchronized Page readPage(int pageIndex) throws IOException
  {
    // Splits the index into a block and a page within it. For example, with 8 pages per block,
    // page 19 is page 3 of block 2.
    int pagesPerBlock = header.getPagesPerBlock();
    int blockIndex = pageIndex / pagesPerBlock;
    int blockPage = pageIndex - (blockIndex * pagesPerBlock);

    return getBlock(blockIndex).getPage(blockPage);
  }
  
  /**
   * Write a new block to the end of the database file.
   */
  private synchronized void grow() throws IOException
  {
    // Appends one cleared block to the end of the file and adds its pages to the free map.
    int pageSize = header.getPageSize();
    int pagesPerBlock = header.getPagesPerBlock();
    int blockSize = pageSize * pagesPerBlock;

    // The new block's index is the number of whole blocks already in the data area; with 3 blocks
    // stored the new one gets index 3.
    int blockIndex = (int) ((io.length() - header.getDataOffset()) / blockSize);

    Block newBlock = new Block(this, blockIndex);
    newBlock.clear();
    io.seek(io.length());
    // The block is written straight to the file, not through the cache; getBlock reads it from
    // disk the first time one of its pages is needed.
    newBlock.write(io);

    freeMap.addFreePages(header.getPagesPerBlock());
  }

////////////////////////////////////////////////////////////////
// Block Cache
////////////////////////////////////////////////////////////////

  /**
   * Get a block for a given index.
   */
  synchronized Block getBlock(int blockIndex) throws IOException
  {
    // On a cache miss the block is read from disk and added to the cache, so later reads of any
    // page in it skip the file.
    Block block = blockCache.getBlock(blockIndex);
    if (block == null)
    {
      block = readBlock(blockIndex);
      blockCache.add(block);
    }
    return block;
  }


  /**
   * Read a block from disk.
   */
  synchronized Block readBlock(int blockIndex) throws IOException
  {
    Block block = new Block(this, blockIndex);

    // The block's position is the data offset plus its index times the block size.
    long blockLocation = header.getDataOffset() + (blockIndex * block.getSize());

    io.seek(blockLocation);

    block.read(io);
    return block;
  }

  /**
   * Write a block to disk.
   */
  synchronized void writeBlock(Block block) throws IOException
  {
    // A block that is not dirty is skipped, so writing an unchanged block costs no I/O.
    if (!block.isDirty())
      return;

    int blockIndex = block.getIndex();
    long blockLocation = header.getDataOffset() + (blockIndex * block.getSize());

    io.seek(blockLocation);

    block.write(io);
  }

////////////////////////////////////////////////////////////////
// Read Record
////////////////////////////////////////////////////////////////

  /** Read a record from the store. pageIndex is the first page of a record. */
  public BAlarmRecord readRecord(int pageIndex, BAlarmRecord rec) throws IOException
  {
    // This form never updates a free map; only init() passes one.
    return readRecord(pageIndex, rec, null);  
  }
  
  /** Read a record from the store. pageIndex is the first page of a record.
      If freeMap is non-null, the pages belonging to the record will be
      marked as not-free in the freeMap.*/
  public synchronized BAlarmRecord readRecord(int pageIndex, BAlarmRecord rec, FreePageMap freeMap)
    throws IOException
  {
    // Callers may pass a record to reuse; this allocates one only when none is given.
    if (rec == null)
    {
      rec = new BAlarmRecord(BUuid.DEFAULT);
    }

    // A single PageReader is shared by every read, which is one reason this method is synchronized
    // on the store.
    if (reader == null)
    {
      reader = new PageReader(this, pageIndex);
    }
    else
    {
      reader.init(pageIndex);
    }

    try
    {
      rec.read(reader);
    }
    catch (Exception e)
    {
      // A parse failure is logged and returns null, so init() can count it and move on to the next
      // page.
      BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", e);
      return null;    // discard this & keep going
    }

    // The uuid trailer written by appendToStore is decoded from the same reader, right after the
    // record data.
    BUuid checkUuid = (BUuid) BUuid.DEFAULT.decode(reader);

    // A uuid mismatch also returns null, without logging.
    if (!rec.getUuid().equals(checkUuid))
    {
      return null;
    }

    // The reader knows which pages it crossed, so each of them is marked in use in the given map.
    if (freeMap != null)
    {
      int pageCount = reader.getPageCount();
      for (int i = 0; i < pageCount; i++)
      {
        freeMap.setFree(reader.getPageIndex(i), false);
      }
    }

    return rec;
  }

////////////////////////////////////////////////////////////////
// Trim / Clear
////////////////////////////////////////////////////////////////

  /**
   * Trim the database to the current capacity.
   */
  public synchronized void trimToCapacity() throws IOException
  {
    // Removes entries from the front of the timestamp index, the oldest first, until the count is
    // back at capacity; trimRec is the one read buffer kept for every trim.
    if (timestampIndex.getSize() > capacity)
    {
      if (trimRec == null)
        trimRec = new BAlarmRecord(BUuid.make());
      while (timestampIndex.getSize() > capacity)
      {
        remove(timestampIndex.getFirstEntry(), trimRec);
      }
    }
  }

  /**
   * Remove all records by deleting the database file and reopening the store.
   */
  public synchronized void clearAllRecords(Context cx) throws IOException
  {
    // The file is closed first so it can be deleted, and every alarm class's counters are zeroed.
    close();

    // Clear out the alarm count on all classes
    if (alarmService != null)
    {
      BAlarmClass[] acs = (BAlarmClass[])alarmService.getChildren(BAlarmClass.class);
      for(BAlarmClass ac : acs)
      {
        ac.setTotalAlarmCount(0);
        ac.setUnackedAlarmCount(0);
        ac.setOpenAlarmCount(0);
        ac.setInAlarmCount(0);
      }
    }
    
    boolean deleted = AccessController.doPrivileged(
        (PrivilegedAction<Boolean>) () ->
       {
         return alarmFile.delete();
       }
   );
    // Both branches reopen the store. When the delete fails, open() rescans the old file and adds
    // its records back onto the zeroed counters before the exception is raised.
    if (deleted)
    {
      open();
    }
    else
    {
      open();
      throw new IOException("Cannot delete alarm history file: " + alarmFile.getAbsolutePath());
    }
  }

  /**
   * Remove all the alarms before the specified timestamp
   */
  public synchronized void clearOldRecords(BAbsTime before, Context cx) throws IOException
  {
    // Removes from the oldest end while timestamps are strictly before the cutoff, and stops at
    // the first one that is not. With a 10:00 cutoff, a 09:59 record goes and a 10:00 record
    // stays.
    if (timestampIndex.getSize() == 0)
      return;
    
    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    while (timestampIndex.getSize() > 0)
    {
      IndexEntry entry = timestampIndex.getFirstEntry();
      if (entry.timestamp.isBefore(before))
      {
        remove(entry, rec);
      }
      else
      {
        break;
      }
    }
  }

  /**
   * Removes a single alarm from the alarm table
   */
  public synchronized void clearRecord(BUuid uuid, Context cx) throws IOException
  {
    // Unknown uuids are ignored; a known one goes through remove(), which also adjusts counts and
    // frees pages.
    if (byUuid.isEmpty())
      return;

    BAlarmRecord rec = new BAlarmRecord(BUuid.make());
    IndexEntry entry = byUuid.get(uuid);
    if (entry != null)
    {
      remove(entry, rec);
    }
  }

  /**
   * @see javax.baja.collection.Cursor
   */

  public class AlarmSourceCursor extends AbstractCursor<BAlarmSource>
  {
    /**
     * Takes a snapshot of every source and its last indexed record at construction time; later
     * changes to the store are not reflected.
     */
    AlarmStore store;
    private final Cursor<BAlarmSource> sources;

    public AlarmSourceCursor(AlarmStore store, Context cx) throws IOException
    {
      this.store = store;

      List<BAlarmSource> sources = new ArrayList<>();
      // Walks the keys of the source index's table, one per source that has entries.
      Iterator<BOrdList> sourcesIterator = AlarmStore.this.sourceIndex.getTable().keySet().iterator();
      while (sourcesIterator.hasNext())
      {
        BOrdList ord = sourcesIterator.next();
        // Each source is paired with the record of its last entry in the source index, or null if
        // that record can't be read.
        IndexEntry idx = AlarmStore.this.sourceIndex.getLastForSource(ord);
        sources.add(new BAlarmSource(ord, loadRecord(idx)));
      }
      // The array is wrapped in an object-array cursor that carries the caller's context.
      this.sources = (Cursor) new BObjectArrayCursor(sources.toArray(new BAlarmSource[sources.size()]), cx);
    }

////////////////////////////////////////////////////////////////
// Private
////////////////////////////////////////////////////////////////

    private BAlarmRecord loadRecord(IndexEntry entry)
    {
      try
      {
        synchronized (store)
        {
          // The store lock is held so the closed check and the reads see a consistent file; a
          // closed store throws here, and the catch turns that into a logged null.
          if (store.io == null)
            throw new IllegalStateException("Alarm database is closed.");

          // A page whose page-of-record value is -1 yields no record.
          if (-1 == this.store.readPage(entry.pageIndex).getPageOfRecord())
            return null;

          return this.store.readRecord(entry.pageIndex, null);
        }
      }
      catch (Exception ex)
      {
        BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", ex);
      }
      return null;
    }

    protected BAlarmSource doGet()
    {
      return this.sources.get();
    }

    public Context getContext()
    { return sources.getContext(); }

    /**
     * Skips every source whose current alarm is null and stops at the next one that has one.
     */
    protected boolean advanceCursor()
    {
      boolean foundOpen = false;
      while (!foundOpen && sources.next())
      {
        BAlarmSource current = this.sources.get();
        foundOpen = current.getCurrentAlarm() != null;
      }
      return foundOpen;
    }

    protected void closeCursor()
    {
      this.sources.close();
    }
  }

  private abstract static class AlarmStoreCursor extends AbstractReverseCursor<BAlarmRecord>
  {
    /**
     * rec is one buffer reused for every record the cursor loads. The user is captured once here,
     * so the permission checks apply to whoever built the cursor.
     */
    public AlarmStoreCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      this.store = store;
      this.entry = start;
      this.rec = new BAlarmRecord(BUuid.make());

      this.user = BUser.getCurrentAuthenticatedUser();
      
      this.endTime = end;
      // A null-valued end time is normalized to null, which means no upper bound.
      if (endTime != null && endTime.isNull())
        endTime = null;
    }

////////////////////////////////////////////////////////////////
// Cursor
////////////////////////////////////////////////////////////////

    /**
     * @see javax.baja.collection.Cursor#get()
     */
    protected BAlarmRecord doGet()
    {
      // Throws when called before the first next(); once the cursor is exhausted it returns null.
      if (init)
        throw new IllegalStateException("get() before next()");

      return (entry != null) ? rec : null;
    }

    /**
     * The first call loads the start entry itself, and later calls step with nextEntry. A failed
     * load, a record past endTime, or the end of the list ends the cursor; it does not skip ahead.
     * Records whose alarm class the user lacks operator-read on are skipped by the loop.
     */
    protected boolean advanceCursor()
    {
      if (entry == null)
        return false;

      BPermissions perms;
      do
      {
        if (init)
        {
          init = false;

          if (!loadRecord())
            return false;

          if (endTime != null && rec.getTimestamp().isAfter(endTime))
          {
            entry = null;
            return false;
          }
        }
        else
        {
          entry = nextEntry(entry);
          // A null next entry or a negative page index is treated as the end of the list.
          if (entry == null || entry.pageIndex < 0)
          {
            rec = null;
            return false;
          }
    
          if (!loadRecord())
            return false;
          
          if (endTime != null && rec.getTimestamp().isAfter(endTime))
          {
            entry = null;
            return false;
          }
        }
        
        // If we didnt provide a user, we have the rights to see anything
        if (user == null)
          return true;
      
        String className = rec.getAlarmClass();
        // Alarm classes are cached per name for the life of the cursor, so each class is looked up
        // only once.
        BAlarmClass alarmClass = this.alarmClasses.get(className);
        if (alarmClass == null)
        {
          alarmClass = this.store.alarmService.lookupAlarmClass(className);
          this.alarmClasses.put(className, alarmClass);
        }
          
        // The loop goes on until a record's class grants operator read; when no record qualifies,
        // it ends through the return false paths above.
        perms = user.getPermissionsFor(alarmClass);
      } while (!perms.hasOperatorRead());
      
      return true;
    }

    private boolean loadRecord()
    {
      try
      {
        // The read happens under the store's lock, because readRecord uses the store's shared
        // reader and file position.
        synchronized (store)
        {
          if (store.io == null)
            throw new IllegalStateException("Alarm database is closed.");

          if (-1 == store.readPage(entry.pageIndex).getPageOfRecord())
            return false;

          BAlarmRecord record = store.readRecord(entry.pageIndex, this.rec);
          if (record == null)
          {
            return false;
          }
          
          // The record read from the entry's page must carry the entry's timestamp; otherwise the
          // load fails and the cursor ends.
          if (!record.getTimestamp().equals(this.entry.timestamp))
          {
            return false;
          }
        }
        return true;
      }
      catch (Exception ex)
      {
        BAlarmDatabase.log.log(Level.SEVERE, "Unable to read record", ex);
      }
      return false;
    }
    
    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      // This base cursor has no reverse form; only the source cursors override it.
      return null;
    }

////////////////////////////////////////////////////////////////
// Abstract
////////////////////////////////////////////////////////////////

    protected abstract IndexEntry nextEntry(IndexEntry entry);

////////////////////////////////////////////////////////////////
// Attributes
////////////////////////////////////////////////////////////////

    protected boolean init = true;
    
    private final AlarmStore store;
    private final Map<String, BAlarmClass> alarmClasses = new HashMap<>();
    protected IndexEntry entry;
    protected BAlarmRecord rec;
    private BAbsTime endTime;
    private final BUser user;

  }

////////////////////////////////////////////////////////////////
// TimestampCursor
////////////////////////////////////////////////////////////////

  private static class TimestampCursor extends AlarmStoreCursor
  {
    public TimestampCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      // Follows the bottom-level forward link; a null link array, as left by remove(), ends the
      // walk.
      if (entry.nextTimestamp == null)
        return null;

      return entry.nextTimestamp[0];
    }

  }

////////////////////////////////////////////////////////////////
// SourceCursor
////////////////////////////////////////////////////////////////

  private static class SourceCursor extends AlarmStoreCursor
  {
    public SourceCursor(AlarmStore store, IndexEntry start, IndexEntry tail, BAbsTime end)
    {
      super(store, start, end);
      // Head, tail and end are kept only so getReverseCursor can build the mirror cursor over the
      // same list.
      this.cursorStore = store;
      this.head = start;
      this.end = end;
      this.tail = tail;
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      if (entry.nextSource == null)
        return null;

      return entry.nextSource[0];
    }

    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new SourceReverseCursor(cursorStore, head, tail, end);
    }

    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime end;
  }

  private static class SourceReverseCursor extends AlarmStoreCursor
  {
    public SourceReverseCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      // Starts at the tail and follows prevSource back toward the head; reversing it again gives a
      // forward SourceCursor over the same range.
      super(store, finish, end);
      this.cursorStore = store;
      this.start = start;
      this.finish = finish;
      this.end = end;
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      if (entry.prevSource == null)
        return null;

      return entry.prevSource;
    }

    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new SourceCursor(cursorStore, start, finish, end);
    }

    private final AlarmStore cursorStore;
    private final IndexEntry start;
    private final IndexEntry finish;
    private final BAbsTime end;
  }

////////////////////////////////////////////////////////////////
// OpenSourceCursor
////////////////////////////////////////////////////////////////

  private static class OpenSourceCursor extends SourceCursor
  {
    /**
     * Also keeps head, tail and end time so getReverseCursor can build a reverse cursor over the
     * same source list.
     */
    OpenSourceCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      super(store, start, finish, end);
      this.cursorStore = store;
      this.head = start;
      this.tail = finish;
      this.endTime = end;
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      // Follows the nextSource links past every entry whose open flag is clear.
      IndexEntry next = null;

      if (entry != null && entry.nextSource != null)
        next = entry.nextSource[0];
      
      while (next != null && !next.isOpen())
        next = next.nextSource[0];
      
      return next;
    }

    @Override
    public boolean advanceCursor()
    {
      // queue up on the first open entry, if one exists
      while (init && entry != null && !entry.isOpen())
      {
        // Before the first load, the start entry is moved forward to the first open entry, so the
        // base class never loads a closed one at the head.
        entry = nextEntry(entry);
      }

      return super.advanceCursor();
    }
    
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      // The tail and head are passed swapped, so the reverse cursor starts from the newest entry.
      return new ReverseOpenSourceCursor(this.cursorStore, this.tail, this.head, endTime);
    }
    
    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime endTime;
  }

////////////////////////////////////////////////////////////////
// ReverseOpenSourceCursor
////////////////////////////////////////////////////////////////

  private static class ReverseOpenSourceCursor extends SourceCursor
  {
    /**
     * Receives the tail as start, so its walk begins at the newest entry. The fields hold the pair
     * swapped, and reversing again gives back the original head and tail.
     */
    ReverseOpenSourceCursor(AlarmStore store, IndexEntry start, IndexEntry finish, BAbsTime end)
    {
      super(store, start, finish, end);
      this.cursorStore = store;
      this.head = start;
      this.tail = finish;
      this.endTime = end;
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      // Walks prevSource past entries whose open flag is clear.
      IndexEntry next = null;

      if (entry != null)
        next = entry.prevSource;
      
      while (next != null && !next.isOpen())
        next = next.prevSource;
      
      return next;
    }

    @Override
    public boolean advanceCursor()
    {
      // Here the check is on the loaded record's open state, not the entry flag, and next() is
      // repeated until an open record is loaded or none is left.
      boolean advanced = super.advanceCursor();

      // queue up on the first open entry going in reverse, if one exists
      while (rec != null && !rec.isOpen())
      {
        advanced = super.advanceCursor();
      }

      return advanced;
    }
    
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return new OpenSourceCursor(this.cursorStore, this.tail, this.head, endTime);
    }
    
    private final AlarmStore cursorStore;
    private final IndexEntry head;
    private final IndexEntry tail;
    private final BAbsTime endTime;
  }

  
////////////////////////////////////////////////////////////////
// OpenCursor
////////////////////////////////////////////////////////////////

  private static class OpenCursor extends AlarmStoreCursor
  {
    public OpenCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      // Follows the open index's own link, so closed records never come up.
      return entry.nextOpen;
    }

    @Override
    public AbstractReverseCursor<BAlarmRecord> getReverseCursor()
    {
      return null;
    }
  }

////////////////////////////////////////////////////////////////
// AckPendingCursor
////////////////////////////////////////////////////////////////

  private static class AckPendingCursor extends AlarmStoreCursor
  {
    public AckPendingCursor(AlarmStore store, IndexEntry start, BAbsTime end)
    {
      super(store, start, end);
    }

    public IndexEntry nextEntry(IndexEntry entry)
    {
      // Follows the ack-pending index link; it keeps the base class's null reverse cursor.
      return entry.nextAckPending;
    }
  }

  /**
   * Open-alarm counts for one source. openCount goes up and down together with exactly one of the
   * three state buckets, in incrementOpenCounts and decrementOpenCounts.
   */
  private static class AlarmCount
  {
    AlarmCount()
    {
    }
    
    boolean empty()
    {
      // True when the four counts add up to zero; remove() and updateIndices use it to decide
      // whether to keep the source in currentCounts.
      return ((openCount + openAckPendingCount + openAckCount + openUnackCount) == 0);
    }
    
    void checkCounts()
    {
      // Only warns about negative counts; none of them is corrected.
      if (openCount<0)
      {
        BAlarmDatabase.log.warning(String.format("Current number of open alarms is negative (%d)",openCount));
      }
      if (openAckCount < 0)
      {
        BAlarmDatabase.log.warning(String.format("Current number of open acknowledged alarms is negative (%d)",openAckCount));
      }
      if (openUnackCount<0)
      {
        BAlarmDatabase.log.warning(String.format("Current number of open unacknowledged alarms is negative (%d)",openUnackCount));
      }
      if (openAckPendingCount < 0)
      {
        BAlarmDatabase.log.warning(String.format("Current number of open acknowledged pending alarms is negative (%d)",openAckPendingCount));
      }
    }
    
    // Open alarm counts of the source
    int openCount = 0;
    int openAckCount = 0;
    int openUnackCount = 0;
    int openAckPendingCount = 0;
  }

////////////////////////////////////////////////////////////////
// Statistics/Debugging
////////////////////////////////////////////////////////////////

  /**
   * Print some statistical information to the output stream.
   */
  public void analyze(PrintStream out)
  {
    DecimalFormat fileSizeFormat = new DecimalFormat("###,###,###,###");
    DecimalFormat doubleFormat = new DecimalFormat("###,###,###.##");
    DecimalFormat intFormat = new DecimalFormat("###,###,###");

    // The file length is read inside doPrivileged, the same way the other file operations are
    // done.
    long length = AccessController.doPrivileged(
        (PrivilegedAction<Long>) () ->
       {
        return alarmFile.length();
       }
    );
    out.println("db file     : " + alarmFile.getAbsolutePath());
    out.println("file size   : " + fileSizeFormat.format(length));
    out.println("capacity    : " + capacity);
    // The record count comes from the uuid map, while getRecordCount uses the timestamp index.
    out.println("record count: " + byUuid.size());
    out.println("free map    : " + freeMap.getPageCount() + " pages (" + freeMap.getFreeCount() + " free), " +
      intFormat.format(freeMap.getSizeInBytes()) + " bytes");
    out.println("-------");
    out.println("Indexes");
    out.println("alarmSourceIndex size : " + sourceIndex.getSize());
    out.println("openIndex size        : " + openIndex.getSize());
    out.println("ackPendingIndex size  : " + ackPendingIndex.getSize());

    timestampIndex.analyze("timestamp index", out);

    out.println();

    // 21 bytes of RAM per index entry, excluding list links
    int nonListBytes = (timestampIndex.getSize() * 21);

    // Uses the fixed 21-byte estimate per entry: 100,000 entries give 2,100,000 bytes, printed as
    // about 2 MB.
    out.println("non-list entry ram: " + doubleFormat.format(nonListBytes / 1024.0 / 1024.0) + " MB");
  }

////////////////////////////////////////////////////////////////
// Constants
////////////////////////////////////////////////////////////////

  /**
   * Number of blocks to keep in cache.
   */
  private final static int BLOCK_CACHE_SIZE = 10;

  /**
   * These two limits are passed unchanged to the timestamp and source index constructors in
   * OpenPrivilegedAction.
   */
  private final static int MAX_SIZE = 250000;
  private final static int MAX_SIZE_PER_SOURCE = 10000;

////////////////////////////////////////////////////////////////
// Fields
////////////////////////////////////////////////////////////////

  /**
   * Alarm database file.
   */
  private final File alarmFile;

  /**
   * Database file I/O access.
   */
  private RandomAccessFile io;

  /**
   * Capacity of the history.
   */
  private int capacity;

  /**
   * Store header.
   */
  private AlarmStoreHeader header;

  /**
   * List of free pages.
   */
  private FreePageMap freeMap;

  /**
   * Block cache.
   */
  private BlockCache blockCache;

  /**
   * Write buffer.
   */
  private ByteBuffer writeBuf;

  /**
   * Shared reader, to be reused to minimize allocation.
   */
  private PageReader reader;

  /**
   * For getting free pages.
   */
  private int[] recPages;

////////////////////////////////////////////////////////////////
// Indexes
////////////////////////////////////////////////////////////////

  /**
   * UUID/Record Index
   */
  private Map<BUuid, IndexEntry> byUuid;

  /**
   * Time based index (oldest records first)
   */
  private TimestampIndex timestampIndex;

  /**
   * Source based index
   */
  private AlarmSourceIndex sourceIndex;

  /**
   * Open alarm index
   */
  private OpenIndex openIndex;

  /**
   * Ack Pending alarm index
   */
  private AckPendingIndex ackPendingIndex;

  /**
   * Mutiple indexes to track the current number of open alarms + various ack states
   * (both acknowledged and unacknowledge open alarms)
   */
  private Map<BOrdList, AlarmCount> currentCounts;

  /**
   * Temporary record for trims.
   */
  private BAlarmRecord trimRec;

  /**
   * The Alarm Service instance, used to maintain the alarm counts
   * in the various Alarm classes
   */
  private final BAlarmService alarmService;
}

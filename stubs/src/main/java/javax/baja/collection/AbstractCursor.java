// Stand-in for the host's javax.baja API: a cursor built on advanceCursor, doGet and closeCursor.
package javax.baja.collection;

import javax.baja.sys.Context;
import javax.baja.sys.Cursor;

public abstract class AbstractCursor<T> implements Cursor<T>
{
  @Override
  public boolean next() { return !closed && advanceCursor(); }

  @Override
  public T get() { return doGet(); }

  @Override
  public void close()
  {
    if (!closed)
    {
      closed = true;
      closeCursor();
    }
  }

  @Override
  public Context getContext() { return null; }

  protected abstract boolean advanceCursor();

  protected abstract T doGet();

  protected void closeCursor() {}

  private boolean closed;
}

// Stand-in for the host's javax.baja API: a cursor over an array.
package javax.baja.util;

import javax.baja.collection.AbstractCursor;
import javax.baja.sys.Context;

public class BObjectArrayCursor<T> extends AbstractCursor<T>
{
  public BObjectArrayCursor(T[] array, Context cx)
  {
    this.array = array;
    this.cx = cx;
  }

  @Override
  public Context getContext() { return cx; }

  @Override
  protected boolean advanceCursor() { return ++index < array.length; }

  @Override
  protected T doGet() { return array[index]; }

  private final T[] array;
  private final Context cx;
  private int index = -1;
}

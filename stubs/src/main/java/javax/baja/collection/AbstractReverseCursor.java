// Stand-in for the host's javax.baja API: a cursor that can give a cursor going the other way.
package javax.baja.collection;

public abstract class AbstractReverseCursor<T> extends AbstractCursor<T>
{
  public abstract AbstractReverseCursor<T> getReverseCursor();
}

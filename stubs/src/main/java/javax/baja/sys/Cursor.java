// Stand-in for the host's javax.baja API: a cursor over a collection.
package javax.baja.sys;

public interface Cursor<T>
{
  boolean next();

  T get();

  void close();

  Context getContext();
}

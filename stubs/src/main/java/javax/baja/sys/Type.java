// Stand-in for the host's javax.baja API: the type of a class that the host loaded.
package javax.baja.sys;

public final class Type
{
  Type(Class<?> typeClass)
  {
    this.typeClass = typeClass;
  }

  @Override
  public String toString() { return typeClass.getName(); }

  private final Class<?> typeClass;
}

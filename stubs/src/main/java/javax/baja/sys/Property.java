// Stand-in for the host's javax.baja API: a property of a component, with its default value.
package javax.baja.sys;

public final class Property
{
  Property(Object defaultValue)
  {
    this.defaultValue = defaultValue;
  }

  public Object getDefaultValue() { return defaultValue; }

  private final Object defaultValue;
}

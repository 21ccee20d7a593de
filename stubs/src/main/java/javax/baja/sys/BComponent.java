// Stand-in for the host's javax.baja API: a component that keeps a value per property, its
// default until one is set.
package javax.baja.sys;

import java.util.HashMap;
import java.util.Map;

public abstract class BComponent
{
  protected static Property newProperty(int flags, Object defaultValue, Object facets)
  {
    return new Property(defaultValue);
  }

  public Object get(Property property)
  {
    return values.containsKey(property) ? values.get(property) : property.getDefaultValue();
  }

  public void set(Property property, Object value, Context cx)
  {
    values.put(property, value);
  }

  public String getString(Property property) { return (String) get(property); }

  public void setString(Property property, String value, Context cx) { set(property, value, cx); }

  public abstract Type getType();

  private final Map<Property, Object> values = new HashMap<>();
}

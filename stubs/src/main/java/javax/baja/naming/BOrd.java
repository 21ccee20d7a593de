// Stand-in for the host's javax.baja API: an ord, the address of an object, kept as its text.
package javax.baja.naming;

public final class BOrd
{
  public static final BOrd DEFAULT = make("null");

  public static BOrd make(String text) { return new BOrd(text); }

  private BOrd(String text) { this.text = text; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd) o).text.equals(text); }

  @Override
  public int hashCode() { return text.hashCode(); }

  @Override
  public String toString() { return text; }

  private final String text;
}

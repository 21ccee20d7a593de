// Stand-in for the host's javax.baja API: a list of ords, kept as its text.
package javax.baja.naming;

public final class BOrdList
{
  public static BOrdList make(String text) { return new BOrdList(text); }

  private BOrdList(String text) { this.text = text; }

  @Override
  public boolean equals(Object o) { return o instanceof BOrdList && ((BOrdList) o).text.equals(text); }

  @Override
  public int hashCode() { return text.hashCode(); }

  @Override
  public String toString() { return text; }

  private final String text;
}

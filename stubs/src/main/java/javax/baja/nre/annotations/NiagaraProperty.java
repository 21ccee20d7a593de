// Stand-in for the host's javax.baja API: one property a type declares.
package javax.baja.nre.annotations;

public @interface NiagaraProperty
{
  String name();
  String type();
  String defaultValue();
  int flags();
}

// Stand-in for the host's javax.baja API: marks a class as a type of the host.
package javax.baja.nre.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
public @interface NiagaraType
{
}

// Stand-in for the host's javax.baja API: a universally unique id.
package javax.baja.util;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

public final class BUuid
{
  public static final BUuid DEFAULT = new BUuid(new UUID(0L, 0L));

  public static BUuid make() { return new BUuid(UUID.randomUUID()); }

  private BUuid(UUID uuid) { this.uuid = uuid; }

  public void encode(DataOutput out) throws IOException
  {
    out.writeLong(uuid.getMostSignificantBits());
    out.writeLong(uuid.getLeastSignificantBits());
  }

  /**
   * Read a uuid written by encode.
   */
  public BUuid decode(DataInput in) throws IOException
  {
    long most = in.readLong();
    return new BUuid(new UUID(most, in.readLong()));
  }

  @Override
  public boolean equals(Object o) { return o instanceof BUuid && ((BUuid) o).uuid.equals(uuid); }

  @Override
  public int hashCode() { return uuid.hashCode(); }

  @Override
  public String toString() { return uuid.toString(); }

  private final UUID uuid;
}

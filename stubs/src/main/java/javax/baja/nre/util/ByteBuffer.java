// Stand-in for the host's javax.baja API: a growing buffer written as a DataOutput.
package javax.baja.nre.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

public class ByteBuffer extends DataOutputStream
{
  public ByteBuffer(int initialSize)
  {
    super(new ByteArrayOutputStream(initialSize));
  }

  public void reset()
  {
    ((ByteArrayOutputStream) out).reset();
    written = 0;
  }

  public byte[] getBytes() { return ((ByteArrayOutputStream) out).toByteArray(); }

  public int getLength() { return size(); }
}

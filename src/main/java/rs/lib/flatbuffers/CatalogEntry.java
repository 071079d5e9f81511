/*
 * Wraps one table of seven string fields at vtable slots 4 to 16. It has no root accessor, so
 * instances are wrapped by CatalogEntryList.readEntry over the shared buffer. Absent fields read
 * as null.
 */
package rs.lib.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class CatalogEntry extends Table {
  public void setBuffer(int position, ByteBuffer bb) {
    bb_pos = position;
    this.bb = bb;
  }

  public CatalogEntry wrap(int position, ByteBuffer bb) {
    setBuffer(position, bb);
    return this;
  }

  /**
   * Here X takes slot 4 and Y takes slot 6, the reverse of Catalog's order.
   */
  public String getX() {
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getY() {
    int o = __offset(6);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getName() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getWidth() {
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getHeight() {
    int o = __offset(12);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getReserved1() {
    int o = __offset(14);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getReserved2() {
    int o = __offset(16);
    return o != 0 ? __string(o + bb_pos) : null;
  }

}

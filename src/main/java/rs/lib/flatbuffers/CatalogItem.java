/*
 * Wraps a table of four string fields, x, y, width and height, at slots 4 to 10. It is reached
 * through Catalog's region or frame list, and absent fields read as null.
 */
package rs.lib.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;

public final class CatalogItem extends Table {
  public void setBuffer(int position, ByteBuffer bb) {
    bb_pos = position;
    this.bb = bb;
  }

  public CatalogItem wrap(int position, ByteBuffer bb) {
    setBuffer(position, bb);
    return this;
  }

  public String getX() {
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getY() {
    int o = __offset(6);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getWidth() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getHeight() {
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

}

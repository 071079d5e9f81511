/*
 * Reads a little-endian FlatBuffers table in place. The root accessor follows the leading offset
 * to the table. String getters read fields by vtable slot. Nested Catalog children, one
 * CatalogItem region and a CatalogItem frame list are wrapped over the same buffer. Getters return
 * null, and counts return 0, when the field is absent.
 */
package rs.lib.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class Catalog extends Table {
  public static Catalog getRootAsCatalog(ByteBuffer buffer) {
    return initFromBuffer(buffer, new Catalog());
  }

  public static Catalog initFromBuffer(ByteBuffer buffer, Catalog catalog) {
    // The order is set on the caller's buffer itself. The first int at the current position is the
    // root table's offset relative to that position: position 0 and int 12 put the table at 12.
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    return catalog.wrap(buffer.getInt(buffer.position()) + buffer.position(), buffer);
  }

  public void setBuffer(int position, ByteBuffer bb) {
    bb_pos = position;
    this.bb = bb;
  }

  public Catalog wrap(int position, ByteBuffer bb) {
    setBuffer(position, bb);
    return this;
  }

  /**
   * Slot 4 is the first field, slot 6 the second, and so on. __offset returns 0 when the vtable
   * lacks the slot.
   */
  public String getY() {
    int o = __offset(4);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getX() {
    int o = __offset(6);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getName() {
    int o = __offset(8);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getType() {
    int o = __offset(10);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getPivotX() {
    int o = __offset(12);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getPivotY() {
    int o = __offset(14);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getSymbol() {
    int o = __offset(16);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public String getRotation() {
    int o = __offset(18);
    return o != 0 ? __string(o + bb_pos) : null;
  }

  public Catalog getChild(int index) {
    return readChild(new Catalog(), index);
  }

  /**
   * Each vector element is a 4-byte offset, so index 2 is read at vector start + 8. Index must be
   * below getChildCount(). Passing in an existing child reuses it instead of allocating.
   */
  public Catalog readChild(Catalog child, int index) {
    int o = __offset(20);
    return o != 0 ? child.wrap(__indirect(__vector(o) + index*4), bb) : null;
  }

  public int getChildCount() {
    int o = __offset(20); return o != 0 ? __vector_len(o) : 0;
  }

  public CatalogItem getRegion() {
    return readRegion(new CatalogItem());
  }

  /**
   * Region is a single table field, so its offset is read at the field itself rather than through
   * a vector.
   */
  public CatalogItem readRegion(CatalogItem catalogItem) {
    int o = __offset(22);
    return o != 0 ? catalogItem.wrap(__indirect(o + bb_pos), bb) : null;
  }

  public CatalogItem getFrame(int index) {
    return readFrame(new CatalogItem(), index);
  }

  public CatalogItem readFrame(CatalogItem catalogItem, int index) {
    int o = __offset(24);
    return o != 0 ? catalogItem.wrap(__indirect(__vector(o) + index*4), bb) : null;
  }

  public int getFrameCount() {
    int o = __offset(24); return o != 0 ? __vector_len(o) : 0;
  }

}

/*
 * Root table holding a vector of CatalogEntry tables. getRootAsCatalogEntryList sets little-endian
 * order and follows the leading offset. readEntry then wraps each element over the same buffer.
 */
package rs.lib.flatbuffers;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class CatalogEntryList extends Table {

  public static CatalogEntryList getRootAsCatalogEntryList(ByteBuffer buffer) {
    return initFromBuffer(buffer, new CatalogEntryList());
  }

  public static CatalogEntryList initFromBuffer(ByteBuffer buffer, CatalogEntryList catalogEntryList) {
    buffer.order(ByteOrder.LITTLE_ENDIAN);
    return catalogEntryList.wrap(buffer.getInt(buffer.position()) + buffer.position(), buffer);
  }

  public void setBuffer(int position, ByteBuffer bb) {
    bb_pos = position;
    this.bb = bb;
  }

  public CatalogEntryList wrap(int position, ByteBuffer bb) {
    setBuffer(position, bb);
    return this;
  }

  public CatalogEntry getEntry(int index) {
    return readEntry(new CatalogEntry(), index);
  }

  /**
   * Only slot 10, the fourth field, is read. Each element is a 4-byte offset, so index 3 resolves
   * at vector start + 12. Keep index below getEntryCount().
   */
  public CatalogEntry readEntry(CatalogEntry catalogEntry, int index) {
    int o = __offset(10);
    return o != 0 ? catalogEntry.wrap(__indirect(__vector(o) + index*4), bb) : null;
  }

  public int getEntryCount() {
    int o = __offset(10); return o != 0 ? __vector_len(o) : 0;
  }

}

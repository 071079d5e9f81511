// Stand-in for the dragonBones skeletal-animation runtime (not served): the flatbuffers table of a
// skeleton file "<name>.bin". One node type serves every level of the file:
//   root: armatures; armature: name, bones, animations;
//   bone: name, parent, display (sprite tree symbol), values = x, y, rotation, scaleX, scaleY;
//   animation: name, values = duration in seconds, play times (0 = loop), timelines;
//   timeline: name = bone name, values = keyframes of (time, x, y, rotation, scaleX, scaleY),
//   each an offset from the bone's origin.
package dragonBones.objects.fb;

import com.google.flatbuffers.Table;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public final class FbArmature extends Table {
	public static FbArmature getRootAsFbArmature(ByteBuffer bb) {
		bb.order(ByteOrder.LITTLE_ENDIAN);
		return new FbArmature().wrap(bb.getInt(bb.position()) + bb.position(), bb);
	}

	public FbArmature wrap(int position, ByteBuffer bb) {
		bb_pos = position;
		this.bb = bb;
		return this;
	}

	public String name() { return string(4); }
	public String parent() { return string(6); }
	public String display() { return string(8); }

	public int valuesLength() { return length(10); }
	public float values(int i) {
		return bb.getFloat(__vector(__offset(10)) + i * 4);
	}

	public int armaturesLength() { return length(12); }
	public FbArmature armatures(int i) { return child(12, i); }
	public int bonesLength() { return length(14); }
	public FbArmature bones(int i) { return child(14, i); }
	public int animationsLength() { return length(16); }
	public FbArmature animations(int i) { return child(16, i); }
	public int timelinesLength() { return length(18); }
	public FbArmature timelines(int i) { return child(18, i); }

	private String string(int slot) {
		int o = __offset(slot);
		return o != 0 ? __string(o + bb_pos) : null;
	}

	private int length(int slot) {
		int o = __offset(slot);
		return o != 0 ? __vector_len(o) : 0;
	}

	private FbArmature child(int slot, int i) {
		int v = __vector(__offset(slot)) + i * 4;
		return new FbArmature().wrap(__indirect(v), bb);
	}
}

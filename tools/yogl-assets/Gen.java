// Writes the placeholder assets of the landscape scene (src/main/assets) from assets.txt:
// texture atlases (png + CatalogEntryList bin), sprite trees (png + Catalog bin), plain bitmaps and
// dragonBones skeleton files (FbArmature bin). Run from the project root:
//   java -cp ~/.m2/repository/com/google/flatbuffers/flatbuffers-java/1.9.0/flatbuffers-java-1.9.0.jar \
//        tools/yogl-assets/Gen.java tools/yogl-assets/assets.txt src/main/assets
// and, for the files the local server serves as the appdata server's, with appdata.txt and stubs/localserver/files/appdata.
// assets.txt, one item per line (# comments):
//   png <path> <width> <height> <rgb hex>
//   atlas <path>[,<path>...] <region> ...  every region is the whole 16x16 image; "name*N" adds name00..name<N-1>
//   tree <path>[,<path>...]              a sprite tree (one per path; a path ending in .zip gets a zip of its png and
//                                        bin, as a season that a landscape downloads); the node lines below it, indented by nesting:
//     <name> [image|mc] [symbol]         image = 16x16 picture, mc = two-frame movie clip, container otherwise;
//                                        symbol = a library symbol (found by name, not shown)
//   skeleton <path>                      a dragonBones skeleton file; the lines below it:
//     armature <name>
//     bone <name> <parent|-> <display symbol|-> <x> <y>
//     animation <name> <duration s> <play times>  then  frames <bone> t x y rotation scaleX scaleY ...
import com.google.flatbuffers.FlatBufferBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import javax.imageio.ImageIO;

public class Gen {
	/**
	 * Output root taken from args[1]; main sets it before any item is read, and file() resolves
	 * every written path under it.
	 */
	static File out;

	public static void main(String[] args) throws Exception {
		out = new File(args[1]);
		// Items are trimmed before they are read, but body lines are told apart by their raw
		// leading space. An indented item line after a tree or skeleton is therefore swallowed
		// into its body.
		List<String> lines = Files.readAllLines(new File(args[0]).toPath());
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			if (line.trim().isEmpty() || line.trim().startsWith("#")) continue;
			String[] w = line.trim().split("\\s+");
			// The colour is read as hex with no prefix, so "336699" gives 0x336699.
			if (w[0].equals("png")) png(w[1], Integer.parseInt(w[2]), Integer.parseInt(w[3]), Integer.parseInt(w[4], 16));
			else if (w[0].equals("atlas")) for (String path : w[1].split(",")) { w[1] = path; atlas(w); }
			else if (w[0].equals("tree") || w[0].equals("skeleton")) {
				// Body lines are consumed by advancing i, so the item loop never reads them again.
				// The same body is reused for every comma-separated path, so "tree a,b" writes two
				// identical trees.
				List<String> body = new ArrayList<>();
				while (i + 1 < lines.size() && lines.get(i + 1).startsWith(" ")) body.add(lines.get(++i));
				for (String path : w[1].split(",")) {
					if (w[0].equals("tree")) tree(path, body); else skeleton(path, body);
				}
			}
		}
	}

	static File file(String path) {
		File f = new File(out, path);
		// Parent folders are created on demand so items may name nested paths; the file itself is
		// created only by whoever writes it.
		f.getParentFile().mkdirs();
		return f;
	}

	static void png(String path, int width, int height, int rgb) throws Exception {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		// The alpha byte is forced to 0xff, so every pixel is opaque whatever the hex gives;
		// 0x336699 becomes 0xff336699.
		for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, 0xff000000 | rgb);
		ImageIO.write(image, "png", file(path));
	}

	static void write(String path, FlatBufferBuilder b) throws Exception {
		// After finish, dataBuffer holds the finished bytes from its position to its end. Reading
		// them advances that position, so each builder can be written only once.
		ByteBuffer bb = b.dataBuffer();
		byte[] bytes = new byte[bb.remaining()];
		bb.get(bytes);
		Files.write(file(path).toPath(), bytes);
	}

	static int string(FlatBufferBuilder b, String s) {
		// Offset 0 equals the default given to addOffset, so FlatBuffers leaves the field out and
		// a null name becomes an absent field.
		return s == null ? 0 : b.createString(s);
	}

	static int vector(FlatBufferBuilder b, List<Integer> offsets) {
		// FlatBuffers builds back to front, so offsets are added last-first and element 0 reads
		// first. A vector must be ended before any table that holds it is started.
		b.startVector(4, offsets.size(), 4);
		for (int i = offsets.size() - 1; i >= 0; i--) b.addOffset(offsets.get(i));
		return b.endVector();
	}

	// CatalogEntryList: entries at slot 3; CatalogEntry: x, y, name, width, height
	static void atlas(String[] w) throws Exception {
		png(w[1] + ".png", 16, 16, 0xffffff);
		FlatBufferBuilder b = new FlatBufferBuilder(1024);
		List<Integer> entries = new ArrayList<>();
		// Regions start at w[2], because main overwrote w[1] with the single path being written.
		for (int i = 2; i < w.length; i++) {
			List<String> names = new ArrayList<>();
			if (w[i].contains("*")) {
				String[] p = w[i].split("\\*");
				// "leaf*3" gives leaf00, leaf01 and leaf02; from 100 on the names grow to three
				// digits.
				for (int k = 0; k < Integer.parseInt(p[1]); k++) names.add(p[0] + String.format("%02d", k));
			} else names.add(w[i]);
			for (String name : names) {
				// Every coordinate is stored as a string, not a number, and all five strings are
				// created before startObject because FlatBuffers cannot nest them inside an open
				// table.
				int x = string(b, "0"), y = string(b, "0"), url = string(b, name), sw = string(b, "16"), sh = string(b, "16");
				// Seven slots are reserved but only 0 to 4 are set, so slots 5 and 6 read as
				// absent.
				b.startObject(7);
				b.addOffset(0, x, 0);
				b.addOffset(1, y, 0);
				b.addOffset(2, url, 0);
				b.addOffset(3, sw, 0);
				b.addOffset(4, sh, 0);
				entries.add(b.endObject());
			}
		}
		int v = vector(b, entries);
		b.startObject(4);
		b.addOffset(3, v, 0);
		b.finish(b.endObject());
		write(w[1] + ".bin", b);
	}

	// Catalog: y, x, name, type, symbol="true" for symbols,
	// children at slot 8, region (x, y, width, height) at slot 9, frames at slot 10
	static void tree(String path, List<String> body) throws Exception {
		if (path.endsWith(".zip")) {
			String base = path.substring(0, path.length() - 4);
			// The loose png and bin are written first under the base name, then packed and
			// deleted, so only the zip remains.
			tree(base, body);
			try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file(path)))) {
				for (String ext : new String[] { ".png", ".bin" }) {
					File f = file(base + ext);
					// Entries take the bare file name so they sit at the zip root. Time 0 keeps
					// the entry timestamps fixed rather than taken from the clock.
					ZipEntry entry = new ZipEntry(f.getName());
					entry.setTime(0);
					zip.putNextEntry(entry);
					zip.write(Files.readAllBytes(f.toPath()));
					f.delete();
				}
			}
			return;
		}
		png(path + ".png", 16, 16, 0xffffff);
		FlatBufferBuilder b = new FlatBufferBuilder(1024);
		// A one-element array serves as a cursor shared across node's recursion. Level -1 with a
		// null head makes every body line a descendant of a nameless root.
		int[] pos = new int[] { 0 };
		int root = node(b, null, body, pos, -1);
		b.finish(root);
		write(path + ".bin", b);
	}

	static int indent(String line) {
		int n = 0;
		while (n < line.length() && line.charAt(n) == ' ') n++;
		return n;
	}

	static int node(FlatBufferBuilder b, String[] head, List<String> body, int[] pos, int level) {
		List<Integer> children = new ArrayList<>();
		// Each line indented deeper than level becomes a child, and the child's own call first
		// takes the lines deeper than it. With " a", "  b", " c" the root takes a, a takes b, and
		// then c stops a's loop and goes to the root.
		while (pos[0] < body.size() && indent(body.get(pos[0])) > level) {
			String line = body.get(pos[0]);
			int childLevel = indent(line);
			pos[0]++;
			children.add(node(b, line.trim().split("\\s+"), body, pos, childLevel));
		}
		String type = "container";
		boolean isSymbol = false;
		for (int k = 1; head != null && k < head.length; k++) {
			// Each word after the name other than "symbol" sets the type, so the last one wins. An
			// unknown word such as "box" writes no type string and is left with no region.
			if (head[k].equals("symbol")) isSymbol = true; else type = head[k];
		}
		int item = 0, items = 0;
		if (type.equals("image")) item = item(b);
		if (type.equals("mc")) {
			List<Integer> frames = new ArrayList<>();
			frames.add(item(b));
			frames.add(item(b));
			items = vector(b, frames);
		}
		// The children, region and frames are all finished before this table starts, as
		// FlatBuffers requires. An empty child list stays absent rather than becoming an empty
		// vector.
		int v = children.isEmpty() ? 0 : vector(b, children);
		int name = string(b, head != null ? head[0] : null);
		int author = type.equals("image") ? string(b, "image") : type.equals("mc") ? string(b, "movieClip") : 0;
		int symbol = isSymbol ? string(b, "true") : 0;
		// Only the root has no head, so it is the only node without the "0" strings in slots 0 and
		// 1.
		int zero = head != null ? string(b, "0") : 0;
		b.startObject(11);
		if (zero != 0) {
			b.addOffset(0, zero, 0);
			b.addOffset(1, zero, 0);
		}
		b.addOffset(2, name, 0);
		b.addOffset(3, author, 0);
		b.addOffset(6, symbol, 0);
		b.addOffset(8, v, 0);
		b.addOffset(9, item, 0);
		b.addOffset(10, items, 0);
		return b.endObject();
	}

	static int item(FlatBufferBuilder b) {
		// A region of "0", "0", "16" and "16" as strings, matching the whole 16x16 placeholder
		// image.
		int zero = string(b, "0"), size = string(b, "16");
		b.startObject(4);
		b.addOffset(0, zero, 0);
		b.addOffset(1, zero, 0);
		b.addOffset(2, size, 0);
		b.addOffset(3, size, 0);
		return b.endObject();
	}

	// FbArmature: name 0, parent 1, display 2, values 3, armatures 4, bones 5, animations 6, timelines 7
	static void skeleton(String path, List<String> body) throws Exception {
		FlatBufferBuilder b = new FlatBufferBuilder(1024);
		List<Integer> armatures = new ArrayList<>();
		int i = 0;
		while (i < body.size()) {
			// The first line of each group is taken as "armature <name>" without checking its
			// first word. Every later line up to the next armature line belongs to it.
			String[] w = body.get(i++).trim().split("\\s+");
			List<Integer> bones = new ArrayList<>(), animations = new ArrayList<>();
			while (i < body.size() && !body.get(i).trim().startsWith("armature")) {
				String[] l = body.get(i++).trim().split("\\s+");
				if (l[0].equals("bone")) {
					// Bone values are x, y, rotation 0 and scale 1 and 1. A "-" parent or display
					// leaves that field absent.
					bones.add(fb(b, l[1], l[2], l[3], new float[] { f(l[4]), f(l[5]), 0, 1, 1 }, null, null, null, null));
				} else if (l[0].equals("animation")) {
					List<Integer> timelines = new ArrayList<>();
					while (i < body.size() && body.get(i).trim().startsWith("frames")) {
						// Only "frames" lines directly after an animation line are read as its
						// timelines; one anywhere else matches no branch and is dropped. The
						// values are every number after the bone name, so two keyframes of six
						// values give twelve floats.
						String[] t = body.get(i++).trim().split("\\s+");
						float[] v = new float[t.length - 2];
						for (int k = 0; k < v.length; k++) v[k] = f(t[k + 2]);
						timelines.add(fb(b, t[1], "-", "-", v, null, null, null, null));
					}
					// Animation values are the duration in seconds and the play count.
					animations.add(fb(b, l[1], "-", "-", new float[] { f(l[2]), f(l[3]) }, null, null, null, timelines));
				}
			}
			armatures.add(fb(b, w[1], "-", "-", null, null, bones, animations, null));
		}
		// The root is a table of the same layout with no name and only the armature vector set.
		b.finish(fb(b, null, "-", "-", null, armatures, null, null, null));
		write(path, b);
	}

	static float f(String s) {
		// A malformed number throws NumberFormatException, which stops the whole run.
		return Float.parseFloat(s);
	}

	/**
	 * One table layout serves the root, armatures, bones, animations and timelines alike; each
	 * sets only its own slots and leaves the rest absent. All vectors and strings are built before
	 * startObject because tables cannot nest while they are being built.
	 */
	static int fb(FlatBufferBuilder b, String name, String parent, String display, float[] values,
			List<Integer> armatures, List<Integer> bones, List<Integer> animations, List<Integer> timelines) {
		int va = 0;
		if (values != null) {
			b.startVector(4, values.length, 4);
			// Floats go in last-first for the same back-to-front reason as vector(), so values[0]
			// reads first.
			for (int i = values.length - 1; i >= 0; i--) b.addFloat(values[i]);
			va = b.endVector();
		}
		int arm = armatures != null ? vector(b, armatures) : 0;
		int bo = bones != null ? vector(b, bones) : 0;
		int an = animations != null ? vector(b, animations) : 0;
		int tl = timelines != null ? vector(b, timelines) : 0;
		int n = string(b, name);
		int p = parent.equals("-") ? 0 : string(b, parent);
		int d = display.equals("-") ? 0 : string(b, display);
		b.startObject(8);
		b.addOffset(0, n, 0);
		b.addOffset(1, p, 0);
		b.addOffset(2, d, 0);
		b.addOffset(3, va, 0);
		b.addOffset(4, arm, 0);
		b.addOffset(5, bo, 0);
		b.addOffset(6, an, 0);
		b.addOffset(7, tl, 0);
		return b.endObject();
	}
}

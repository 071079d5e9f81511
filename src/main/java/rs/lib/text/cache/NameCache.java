/*
 * Looks up texture indices by name in a hash map; find returns null for a name with no entry.
 */
package rs.lib.text.cache;

import java.util.HashMap;

import rs.lib.display.TextureIndex;

public class NameCache {
	
	private HashMap<String, TextureIndex> entries;
	
	public NameCache () {
		entries = new HashMap<String, TextureIndex>();
	}
	
	public void clear() {
		entries.clear();
	}
	
	public TextureIndex find(String textureName) {
		return entries.get(textureName);
	}
}

/*
 * Lets a control be told whether it is pressed.
 */
package rs.lib.ui.button;

public interface Pressable {

	void setPressed(boolean value);
}

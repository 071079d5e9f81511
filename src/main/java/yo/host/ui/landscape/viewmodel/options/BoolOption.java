/*
 * Holds a label and an enabled flag; ENABLED and DISABLED are single shared mutable instances, so
 * changes to them reach every holder.
 */
package yo.host.ui.landscape.viewmodel.options;

public class BoolOption {
    public CharSequence label;
    public boolean enabled = true;

    public BoolOption(boolean enabled) {
        this.enabled = enabled;
    }

    public static BoolOption ENABLED = new BoolOption(true);
    public static BoolOption DISABLED = new BoolOption(false);
}

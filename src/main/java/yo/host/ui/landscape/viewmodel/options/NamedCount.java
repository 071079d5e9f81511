/*
 * Pairs a name with an integer count, both mutable public fields.
 */
package yo.host.ui.landscape.viewmodel.options;

public class NamedCount {
    public String name;
    public int count;

    public NamedCount (String name, int count) {
        this.name = name;
        this.count = count;
    }
}

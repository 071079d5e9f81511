/*
 * A plain mutable row holder; list code fills and reads its public fields directly.
 */
package yo.host.ui.weather.item;

/**
 * One row of a weather provider list: the provider id ("" for the default row), its title and an
 * optional description line.
 */
public class ProviderItem {
    public String id;
    public String title;
    public String description;
}

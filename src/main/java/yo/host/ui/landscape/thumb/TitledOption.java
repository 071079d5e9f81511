package yo.host.ui.landscape.thumb;

import rs.lib.locale.RsLocale;

public class TitledOption {
    public String title;
    public int mode = 0;
    public boolean enabled;

    public TitledOption(String title) {
        this.title = title;
    }

    public CharSequence[] getLabels() {
        return new CharSequence[] {title, RsLocale.localize("Everywhere I go") };
    }

    public boolean isFirstMode() {
        // Only 0 and 1 are tested; any other mode makes both predicates false.
        return mode == 0;
    }

    public boolean isSecondMode() {
        return mode == 1;
    }
}

package yo.activity;

/**
 * In-app purchases of the free edition. Billing is a service: this stand-in sells nothing and the state
 * stays unpaid; a purchase request opens the store page of the full edition instead.
 */
public class BillingController {
    private MainFragment fragment;

    public BillingController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void start() {
    }

    public void onResume() {
    }

    public void open(int type) {
        fragment.openStore();
    }

    public void dispose() {
        fragment = null;
    }
}

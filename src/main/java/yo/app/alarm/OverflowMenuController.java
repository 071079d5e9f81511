/*
 * Configures the prompt layout's second button as an overflow button and handles its clicks.
 * createButton must run first: it sizes and styles the button and registers the click and
 * added-to-stage handlers. On the first stage attach, the button's highlight starts when a
 * discount offer is active and unseen and the other conditions hold. A click stops the highlight
 * and then, on the UI queue, refreshes the startup controller and marks the sale as seen in the
 * free edition. The handlers cast the button's up content to HighlightButton. dispose sets a flag
 * that the queued work checks.
 */
package yo.app.alarm;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.texture.TextureAtlas;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.HighlightButton;
import rs.lib.util.CoreUtil;
import yo.activity.MainFragment;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SaleOffers;
import yo.lib.YoSession;

public class OverflowMenuController  {
	private PromptLayoutController host;
    private Button2 button;
	private boolean disposed;

	public OverflowMenuController (PromptLayoutController host) {
    	this.host = host;
    }
    
    public void createButton() {
      	// Padding is scaled by the UI quality scale, while the width uses the layout's buttonSize
      	// as it is.
      	float density = host.getApp().getView().screen.stage.getUiManager().qualityScale;
    	TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
        this.button = host.getPromptLayout().secondButton;
        // For role 2 the button is hidden but still fully configured below.
        if (this.host.getApp().getRole() == 2) {
        	this.button.setVisible(false);
        }
        this.button.setPaddingLeft(host.buttonSpacing * density);
        this.button.setPaddingRight(host.buttonSpacing * density);
        this.button.setWidth(host.getPromptLayout().buttonSize);
        this.button.setIcon(new DisplayObject2(atlas.createTextureRegion("ic_more_vert_white_24dp")));        
        this.button.setAlphaStyle("alpha");
        this.button.onClick.addListener(this.showMenuHandler);
        this.button.getOnAddedToStage().addListener(this.onAddedHandler);
    }

    private EventListener onAddedHandler = new EventListener() {
		@Override
		public void onEvent(Event event) {
        	// Removes itself first, so the highlight check runs only on the first attach.
        	button.getOnAddedToStage().removeListener(onAddedHandler);
        	Host hostContact = Host.getInstance();
			RemoteConfigController settings = hostContact.getSettings();
			// With no discount there is no sale id to look up, so the offer counts as not seen.
			boolean isVisited = settings.hasDiscount() ? SaleOffers.isFeatureSeen(settings.getDiscountSaleId()) : false;
			// A highlight needs billing, a completed tutorial, a tapped landscape button, and an
			// active discount that has not been seen.
			boolean isHighlight = hostContact.getModel().getBillingModel().isAvailable() && GeneralSettings.isTutorialComplete() && GeneralSettings.isLandscapeButtonTapped() && settings.hasDiscount() && !isVisited;
			if (isHighlight) {
				HighlightButton imageButton = (HighlightButton)button.getUpContent();
				imageButton.startHighlight();
			}
		}
	};
	
	private EventListener showMenuHandler = new EventListener() {
		@Override
		public void onEvent(Event event) {
			HighlightButton imageButton = (HighlightButton)button.getUpContent();
			if (imageButton.isHighlighting()) {
				imageButton.stopHighlight();
			}
			// The rest runs later on the UI queue, so by then the controller may already be
			// disposed; the flag check below handles that case.
			App.getInstance().uiQueue.post(new Runnable() {
				
				@Override
				public void run() {
					if (disposed) return;
					MainFragment fragment = (MainFragment)host.getApp().getFragment();
					if (fragment == null) {
						// A missing fragment is raised as a state error, and the message records
						// whether the app is shutting down.
						throw new IllegalStateException("fragment is null, app.isDisposing()=" + host.getApp().isDisposing());
					}
					fragment.getStartupController().refresh();
					Host hostContact = Host.getInstance();
					RemoteConfigController settings = hostContact.getSettings();
					String saleId = settings.getDiscountSaleId();
					hostContact.getModel();
					// Marks the sale as seen only in the free edition, so a later attach does not
					// start the highlight again.
					if (HostConfig.isFreeEdition() && settings.hasDiscount() && !SaleOffers.isFeatureSeen(saleId)) {
						SaleOffers.markFeatureSeen(saleId);
					}
				}						
			});
		}
	};
	
	public void dispose () {
		this.disposed = true;
		// The highlight is stopped only while the button is on a stage. A failure is rethrown in
		// test mode and logged as severe otherwise.
		if (this.button.stage != null) {
			HighlightButton b = (HighlightButton)this.button.getUpContent();
			if (b.isHighlighting()) {
				try {
					b.stopHighlight();
				}
				catch (Exception e) {
					String message = "Unexpected crash, cause...\n" + CoreUtil.getStackTraceString(e);
					if (Logger.testMode) {
						throw new RuntimeException(message);
					} else {
						Logger.logSevere(message);
					}
				}
			}
		}
		// Drops the button reference; createButton must run again before the handlers are used.
		this.button = null;
	}
}

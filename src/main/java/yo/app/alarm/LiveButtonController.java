/*
 * Controls a "LIVE" button that is shown while the moment is not live and the screen controller is
 * closed; clicking it makes the moment go live and closes that screen. Moment changes call
 * updateState, and locale changes relabel the button on the host's thread. Showing and hiding
 * slide the button between visibleX and hiddenX with a 500 ms animator on its x property.
 * createButton must run before updateState can do more than invalidate the host, and unlisten
 * detaches every listener.
 */
package yo.app.alarm;

import rs.lib.ScreenInfo;
import rs.lib.animator.Animator;
import rs.lib.animator.ObjectAnimator;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;

public class LiveButtonController {
	private Button2 button;
	private ObjectAnimator slideTween;
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateState();
		}
	};
	
	/**
	 * Locale changes are enqueued on the host's thread controller before the label is rewritten.
	 */
	private EventListener contentListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			host.getThreadController().enqueue(new Runnable() {
				@Override
				public void run() {
					updateLiveLabel();
				}
			});
		}
	};
	
	/**
	 * On TV, focus moves to the forecast panel when the button had it, because the button is about
	 * to hide.
	 */
	private EventListener stateListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			host.getApp().getModel().getMomentModel().moment.goLive();
			host.getApp().getScreenController().close();
			if (ScreenInfo.isTv && button.isFocused()) {
				host.getForecastController().getPanel().setFocused(true);
			}
		}
	};
	private AbstractLandscapeScreen host;
	/**
	 * Last visibility computed by updateState; the animator end callback and both X setters read
	 * it.
	 */
	private boolean shown;
	private int visibleX = 0;
	private int hiddenX = 0;
	/**
	 * Starts as NaN, which equals no float, so the first slideTo call always goes ahead.
	 */
	private float currentX = Float.NaN;
	private boolean interactive = true;

	public LiveButtonController(AbstractLandscapeScreen landscapeScreen) {
		host = landscapeScreen;
		host.getApp().getModel().getMomentModel().moment.onChange.add(momentListener);
		RsLocale.observer.add(contentListener);
	}
	
	public void unlisten() {
		if (button != null)		 button.onClick.remove(stateListener);
		host.getApp().getModel().getMomentModel().moment.onChange.remove(momentListener);
		RsLocale.observer.remove(contentListener);
	}
	
	public Button2 createButton() {
		float scale = host.stage.getUiManager().qualityScale;

		Button2 temp = new Button2();
		button = temp;
		button.setVisible(false);
		temp.name = "yo-live-button";
		temp.active = true;
		temp.init();
		temp.setValueModel(host.getHudLayout());
		temp.onClick.add(stateListener);
		temp.setInteractive(interactive);
		
		temp.ensureLabel().setText(RsLocale.get("LIVE"));
		return temp;
	}
	
	private void updateLiveLabel(){
		getButton().getLabel().setText(RsLocale.get("LIVE"));
		getButton().invalidate();
	}
	
	/**
	 * Without a button it only invalidates the host. Unchanged visibility returns early. Showing
	 * slides in only when the button has a parent, while hiding slides out in every case.
	 */
	public void updateState() {
		if (button == null) {
			host.invalidate();
			return;
		}
		boolean visible = !host.getApp().getModel().getMomentModel().moment.isLive() && !host.getApp().getScreenController().isOpen();
		if (shown == visible) return;
		shown = visible;
		host.invalidate();
		
		if (visible) {
			button.setFocusable(true);
			if (button.parent != null) slideTo(visibleX);
		}
		else {
			button.setFocusable(false);
			slideTo(hiddenX);
		}
	}
	
	private void slideTo(float x) {
		if (currentX == x) return;
		currentX = x;
		if (slideTween == null) {
			slideTween = ObjectAnimator.ofFloat(button, "x", new float[0]);
			slideTween.setDuration((long)500);
			button.setX(x);
			// The first call only places the button, the tween is started on later calls
			slideTween.addListener(new Animator.AnimatorListener() {
				
				@Override
				public void onAnimationRepeat(Animator value) {
				}
				
				@Override
				public void onAnimationCancel(Animator value) {
				}
				
				@Override
				public void onAnimationEnd(Animator value) {
					button.setVisible(shown);
				}
				
				@Override
				public void onAnimationStart(Animator value) {
					button.setVisible(true);
				}
			});
		} else {
			// Retargets the animator: a running slide is cancelled and a new one starts from the
			// current x. The start callback shows the button, and the end callback applies shown,
			// so a hide slide ends invisible.
			slideTween.setFloatValues(new float[]{x});
			if (slideTween.isRunning()) slideTween.cancel();
			slideTween.start();
		}
	}
	
	public Button2 getButton() {
		return button;
	}

	/**
	 * A new visible position moves the button at once only while it is shown; otherwise it is used
	 * on the next show.
	 */
	public void setVisibleX(int value) {
		if (visibleX == value) return;
		visibleX = value;
		if (shown)
			slideTo(visibleX);
	}

	public void setHiddenX(int hiddenX) {
		if (this.hiddenX == hiddenX) return;
		this.hiddenX = hiddenX;
		if (!shown)
			slideTo(this.hiddenX);
	}

}

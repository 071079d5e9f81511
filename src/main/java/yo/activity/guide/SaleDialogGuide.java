/*
 * Presents a sale offer once the timed launch fires. If the store model asks for a direct upgrade,
 * the user is sent to the upgrade or store screen instead. Otherwise a dialog shows the discount,
 * a summary, a pre-checked "Remind Me Later" box and a localized sale image. Tapping the button or
 * the image opens the Play Store, and cancelling records a skip and may reschedule the offer.
 * Rendering is suspended while the dialog is open and restarted when it is dismissed, and results
 * go to the tracker with labels from trackSaleResult.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.Logger;
import rs.lib.locale.RsLocale;
import rs.lib.util.TextUtil;
import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SaleOffers;
import yo.host.ui.PicassoImageLoader;
import yo.host.ui.StoreNavigator;

public class SaleDialogGuide extends TimedGuide {
	/**
	 * Copied from the checkbox on an image tap, on cancel and on dismiss, and read only in
	 * onSaleSkipped.
	 */
	private boolean remindMe = false;
	/**
	 * True when this offer's launch count was 0 before this showing; it adds the "_first" suffix
	 * to tracked result actions.
	 */
	private boolean firstSale;

	public SaleDialogGuide(GuideManager guideManager) {
		super(guideManager);
	}

	@Override
	protected void updateActive() {
		showSaleOffer();
	}

	private void showSaleOffer() {
		if (Host.getInstance().getModel().getStoreModel().isDirectUpgrade()) {
			StoreNavigator.openUpgradeOrStore(manager.getActivity().getContext());
			// The direct-upgrade path shows no dialog and does not call finish here.
			return;
		}

		showSaleDialog();
	}

	private void showSaleDialog() {
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("offers").setAction("sale").build());
		firstSale = SaleOffers.getOfferLaunchCount(SaleOffers.saleId) == 0;
		// The stored launch count is overwritten with -1 right after it is read. Only a remind-me
		// skip later replaces it with a future launch count.
		SaleOffers.setOfferLaunchCount(SaleOffers.saleId, -1);

		@SuppressWarnings("ConstantConditions")
		View v = LayoutInflater.from(getMainActivity()).inflate(R.layout.sale_dialog_layout, null);

		long sale = Host.getInstance().getSettings().getDiscountPercent();

		TextView nameV = (TextView)v.findViewById(R.id.name);
		nameV.setText("SkyApp - " + RsLocale.localize("Full Version"));
		TextView saleView = (TextView)v.findViewById(R.id.sale);
		saleView.setText(RsLocale.format("Sale! {0}% off", new String[]{"" + sale}));

		TextView summaryView = (TextView)v.findViewById(R.id.summary);
		String summary = RsLocale.localize("No ads, no limitations, all landscapes available") + "\n" + "- " + RsLocale.localize("Forecast in notification area");
		String rsSummaryTranslation = RsLocale.findTranslation("Forecast in notification area");
		// When a translation of "Forecast in notification area" exists, the summary becomes three
		// dash-prefixed lines. Otherwise it is two lines, and only the second line has a dash.
		if (rsSummaryTranslation != null) {
            summary = "- " + RsLocale.localize("No advertising") + "\n" + "- " + RsLocale.localize("All landscapes available") + "\n" + "- " + RsLocale.localize("Forecast in notification area");
		}
		summaryView.setText(summary);

		final CheckBox box = (CheckBox) v.findViewById(R.id.alert_checkbox);
		box.setVisibility(View.VISIBLE);
		// The box starts checked, so remindMe ends up true unless the user unchecks it.
		box.setChecked(true);
		box.setText(RsLocale.localize("Remind Me Later"));

		AlertDialog.Builder builder = new AlertDialog.Builder(getApp().getContext());
		builder.setView(v).setCancelable(true);
		final Dialog dialog = builder.create();

		Button addButton = (Button)v.findViewById(R.id.add_button);
		addButton.setText(RsLocale.localize("Get Full Version"));
		addButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The button path tracks first, then opens the Play Store, then dismisses;
				// remindMe is then set only by the dismiss listener.
				trackSaleResult("accept_button");
				acknowledgeSale();
				dialog.dismiss();
			}
		});

		ImageView iv = (ImageView)v.findViewById(R.id.image);
		iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				remindMe = box.isChecked();
				acknowledgeSale();
				trackSaleResult("accept_image");
				dialog.dismiss();
			}
		});
		String url = "http://skyapp.example/img/forever/sale" + sale;

		// The image URL is the base plus the discount, then "/", the language code and ".png".
		// "uk" maps to "ru", and any code not in the list falls back to "en", so a 50% sale in
		// German loads ".../sale50/de.png".
		String languageCode = RsLocale.toLanguageCode(RsLocale.getLocale());
		if ("uk".equals(languageCode)) {
			languageCode = "ru";
		}
		String languageCodes[] = new String[]{"en", "ru", "cs", "de", "es", "fr","it","ja","kr","pl","pt","tr"};
		PicassoImageLoader.loadImage(manager.getActivity().getActivity(), url + "/" + (TextUtil.containsString(languageCodes, languageCode) ? languageCode : "en") + ".png", R.drawable.ic_yowindow, iv);

		dialog.setCanceledOnTouchOutside(true);
		// Only a cancel, by touching outside or going back, reaches onSaleSkipped and finish. The
		// button and image paths close the dialog by dismiss alone.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialogInterface) {
				remindMe = box.isChecked();
				onSaleSkipped();
			}
		});

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				remindMe = box.isChecked();
				manager.getActivity().startRendering();
			}
		});

		// Suspended here and restarted by the dismiss listener, which runs however the dialog is
		// closed.
		manager.getActivity().suspendRendering();

        dialog.show();
	}

	private void acknowledgeSale() {
		StoreNavigator.openPlayStore(manager.getActivity().getActivity());
	}

	private void onSaleSkipped() {
		Logger.log("skipped, remindMe=" + remindMe);

		if (remindMe) {
			// A remind-me skip moves the offer to the current total launch count plus the old
			// delta, and doubles the delta. For example, a count of 10 and a delta of 3 store 13
			// and 6.
			long totalLaunchCount = GeneralSettings.getLaunchCount();
			long offerLaunchDelta = SaleOffers.getOfferLaunchDelta(SaleOffers.saleId);
			SaleOffers.setOfferLaunchDelta(SaleOffers.saleId, offerLaunchDelta * 2);
			SaleOffers.setOfferLaunchCount(SaleOffers.saleId, totalLaunchCount + offerLaunchDelta);
		}
		// A true remindMe is tracked as "do_not_remind", and a false one as "skip".
		trackSaleResult(remindMe ? "do_not_remind" : "skip");

		finish();
	}

    private void trackSaleResult(String label) {
        // The action is "sale_result", or "sale_result_first" when firstSale was set for this
        // showing.
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("offers").setAction("sale_result" + (firstSale ? "_first" : "")).setLabel(label).build());
    }
}

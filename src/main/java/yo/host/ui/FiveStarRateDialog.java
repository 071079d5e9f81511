/*
 * Builds and shows a rating prompt in one of two layouts, chosen by the remote flag
 * five_star_trick. With the flag off, a single button marks rating as clicked and opens the store.
 * With it on, a rating bar sends ratings at or above the threshold to the store and lower ones to
 * a support email, then hides the dialog. Showing the prompt records the rate offer as seen, and
 * each user choice sends a vote event to the analytics tracker.
 */
package yo.host.ui;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.activity.MainActivity;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SaleOffers;

/**
 * 5 stars rate dialog
 */
public class FiveStarRateDialog implements DialogInterface.OnClickListener {
	/**
	 * The bar reports float ratings that are compared with this int. So 4.0 or 4.5 opens the
	 * store, while 3.5 goes to the support email.
	 */
	private int thresholdRating = 4;
	private AlertDialog dialog;
	public static boolean enabled = true;
	private final MainFragment activity;

	public FiveStarRateDialog(MainFragment activity) {
		this.activity = activity;
	}

	public void show(boolean paid) {
		boolean fiveStarTrick = Host.getInstance().getSettings().getRemoteBoolean("five_star_trick");
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		LayoutInflater inflater = LayoutInflater.from(getActivity());
		View view = inflater.inflate(R.layout.five_star_dialog_layout, null);
		TextView title = (TextView)view.findViewById(R.id.title);
		title.setVisibility(fiveStarTrick ? View.VISIBLE : View.GONE);
		Button rate_button = (Button)view.findViewById(R.id.rate_button);
		if (!fiveStarTrick) {
            rate_button.setText(RsLocale.localize("Rate YoWindow"));
			rate_button.setOnClickListener(rateClickListener);
		} else {
            title.setText(RsLocale.localize("Rate YoWindow"));
			rate_button.setVisibility(View.GONE);
		}

		RatingBar ratingBar = (RatingBar)view.findViewById(R.id.ratingBar);
		if (fiveStarTrick) {
			ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    sendVoteEvent(true);
                    if (rating >= thresholdRating) {
                        GeneralSettings.markRateClicked();
                        activity.openStore();
                    } else {
                        activity.getReportMailer().sendSupportEmail();
                    }
                    SaleOffers.setRateOfferSeen(true);
                    // dialog holds whatever the latest show call built, so this listener hides the
                    // dialog that was shown last.
                    dialog.hide();
                }
            });
			ratingBar.setVisibility(View.VISIBLE);
		}
		else {
			ratingBar.setVisibility(View.GONE);
		}

        String message = RsLocale.localize("Thank you!") + " :-)";
		TextView text = (TextView)view.findViewById(R.id.text_thanks);
		text.setText(message);

		builder.setView(view);
		dialog = builder.create();
		dialog.show();

		// Recorded as soon as the dialog appears, whether or not the user goes on to rate.
		SaleOffers.setRateOfferSeen(true);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		this.dialog.hide();
	}

	public void onHide() {

	}
	
	private void sendVoteEvent(boolean vote) {
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("action")
                .setAction("voteOffer")
                .setLabel(vote ? "yes" : "no")
                .build());
	}

    /**
     * Used only in the plain layout. It marks rating as clicked and opens the store before
     * reporting a yes vote; unlike the rating bar, it leaves the dialog open.
     */
    private View.OnClickListener rateClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            GeneralSettings.markRateClicked();
            activity.openStore();
            sendVoteEvent(true);
        }
    };
	
	/**
	 * The builder and inflater need a Context, which is taken from the fragment's MainActivity.
	 */
	private MainActivity getActivity() {
		return this.activity.getMainActivity();
	}
	
	

}

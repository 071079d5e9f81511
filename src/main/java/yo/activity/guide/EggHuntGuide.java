/*
 * Shows a one-time welcome dialog for the egg hunt and finishes the guide when the dialog goes
 * away. updateActive() passes showDialog() a callback that calls finish(). showDialog() runs that
 * callback from the dismiss listener, so every way of closing the dialog ends the guide. The
 * model's welcomeSeen flag is set and stored before the dialog appears.
 */
package yo.activity.guide;

import android.app.Dialog;
import android.content.DialogInterface;
import android.support.annotation.MainThread;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.locale.RsLocale;

import yo.app.App;
import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.EggHuntStorage;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;

public class EggHuntGuide extends TimedGuide {

    public EggHuntGuide(GuideManager guideManager) {
        super(guideManager);
    }

    @Override
    @MainThread
    protected void updateActive() {
        showDialog(new Runnable() {
            @Override
            public void run() {
                EggHuntGuide.this.finish();
            }
        });
    }

    public void showDialog(final Runnable finishCallback) {
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder().setCategory("eggHunt").setAction("welcome").build());
        App app = manager.getActivity().getMainController();
        EggHuntModel eggHuntModel = app.getView().screen.yoStage.getModel().eggHuntModel;
        // The flag is set and saved before the dialog is shown. GuideManager's welcomeSeen check
        // then skips this guide on later launches, even if the dialog is never answered.
        eggHuntModel.welcomeSeen = true;
        EggHuntStorage.saveEggHunt(eggHuntModel);
        String title = RsLocale.localize("Easter egg hunt");
        // The {0} placeholder receives the fixed string "10".
        String message = RsLocale.format("Try to find {0} eggs we have hidden in YoWindow", new String[]{"10"});

        LayoutInflater factory = LayoutInflater.from(manager.getActivity().getMainActivity());
        // Inflated with a null parent, because the builder hosts the view through setView().
        final View dialog = factory.inflate(R.layout.new_feature_dialog_layout, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(app.getContext());

        builder.setView(dialog)
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true);

        final Dialog alertDialog = builder.create();

        Button button = (Button) dialog.findViewById(R.id.ok_button);
        button.setText(RsLocale.localize("Start"));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        imageView.setImageDrawable(ResourcesCompat.getDrawable(manager.getActivity().getResources(),
                R.drawable.easter_egg_preview_640, null));
        // Tapping the preview image closes the dialog the same way the Start button does.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        // Back still cancels the dialog because it is cancelable, but a tap outside does not. A
        // cancel also passes through the dismiss listener, so it too ends the guide.
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // A null callback is accepted, so showDialog() can be called without ending any
                // guide.
                if (finishCallback != null) finishCallback.run();
            }
        });

        alertDialog.show();
    }



}

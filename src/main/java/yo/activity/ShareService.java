package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import rs.lib.locale.RsLocale;

import yo.host.Host;
import yo.host.build.HostConfig;

/**
 * Sharing from the main screen: the text goes to the system chooser (request 11, MainFragment calls
 * onShareFinished when it returns).
 */
public class ShareService {
    private MainFragment fragment;

    public ShareService(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void share(String text) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, text);
        fragment.suspendRendering();
        fragment.startActivityForResult(Intent.createChooser(send, RsLocale.get("Share")), 11);
    }

    public void onShareFinished() {
        Host.getInstance().analytics.logEvent("share_finished", new Bundle());
    }

    /**
     * Test builds ask the update service whether a newer build is out.
     */
    public void checkForUpdate() {
        if (!yo.host.build.StoreInfo.isTestStore) return;
        net.hockeyapp.android.UpdateManager.register(fragment.getActivity(), HostConfig.getAppKey());
    }

    public void dispose() {
        fragment = null;
    }
}

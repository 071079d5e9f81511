/*
 * Shows an editable form of the landscape manifest (name, description, photo source, author, web
 * address, publish permission) and writes it back through the inherited save flow. Fields are
 * filled once: in onViewCreated when the data holder already has photo data, or else in
 * onPhotoDataLoaded. onPhotoDataLoaded also draws the thumbnail, picks the menu, enables fields by
 * isEditable and wires the activity's submit button. The menu items, the button and onClick all
 * lead to submit, which copies the fields into the manifest and, when the name is not empty,
 * requests storage permission and saves. onSaveFinished then advances with onAccept(5), or, when
 * the save began in onBackPressed, returns the result or goes back.
 */
package yo.lib.skyeraser.ui.erase;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.MenuRes;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import rs.lib.App;

import yo.lib.R;
import yo.lib.skyeraser.colorkill.ColorKillTransform;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EditFieldHelper;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

public class PropertiesFragment extends BaseSkyEraserFragment implements View.OnClickListener {
    private TextView landscapeName;
    private TextView photoSource;
    private EditText photoUrl;
    private TextView description;
    private SwitchCompat legalNoteSwitch;
    private Button submitButton;
    private ImageView thumbPreview;
    private View thumbPlaceholder;
    private TextView photoAuthor;
	/**
	 * Inflated by onCreateOptionsMenu only when positive, so no menu appears until
	 * updateOptionsMenu has seen loaded photo data.
	 */
	@MenuRes
	private int menuResId = -1;
    /**
     * Set only by onBackPressed when leaving starts a save, so onSaveFinished closes the dialog
     * instead of moving to the next step.
     */
    private boolean returnPending;
    /**
     * True once populateFields has run, so a later onPhotoDataLoaded does not overwrite text
     * already filled in or typed by the user.
     */
    private boolean fieldsFilled;

    public PropertiesFragment() {
        super("PropertiesFragment");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (getEraserActivity().discoveryMode) {
            App.getInstance().analytics.logEvent("dse_properties", new Bundle());
        }
        // A screen view hit is sent each time the view is created, including after the fragment's
        // view is recreated.
        Tracker tracker = App.getInstance().getTracker();
        tracker.setScreenName("SeProperties");
        tracker.send(new HitBuilders.AppViewBuilder().build());
        thumbPreview = (ImageView)view.findViewById(R.id.thumb_preview);
        thumbPlaceholder = view.findViewById(R.id.thumb_preview_placeholder);
        landscapeName = (TextView) view.findViewById(R.id.landscape_name);
        landscapeName.setHint(rs.lib.locale.RsLocale.localize("Landscape name"));

        TextView sourceCaption = (TextView) view.findViewById(R.id.source_caption);
        sourceCaption.setText(rs.lib.locale.RsLocale.localize("Photo source"));

        photoAuthor = (TextView) view.findViewById(R.id.author);
        photoAuthor.setHint(rs.lib.locale.RsLocale.localize("Author"));

        photoSource = (TextView) view.findViewById(R.id.details);
        photoSource.setHint(rs.lib.locale.RsLocale.localize("Details"));

        photoUrl = (EditText) view.findViewById(R.id.www);
        photoUrl.setHint(rs.lib.locale.RsLocale.localize("www"));

        description = (TextView) view.findViewById(R.id.description);
        description.setHint(rs.lib.locale.RsLocale.localize("Description"));

        legalNoteSwitch = (SwitchCompat) view.findViewById(R.id.landscape_legal_note_switch);
        legalNoteSwitch.setText(
                rs.lib.locale.RsLocale.localize("I give my permission to include this landscape inside YoWindow collection")
        );
        // Writes the switch state straight into the manifest; the equality check turns the
        // callback into a no-op when onPhotoDataLoaded sets the switch to the manifest's own
        // value.
        legalNoteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                PhotoData data = getPhotoData();
                // Toggling before photo data is loaded leaves no trace in any manifest.
                if (data == null) return;
                LandscapeInfo info = data.landscapeInfo;
                if (isChecked == info.getManifest().isAllowPublish()) return;
                info.getManifest().setAllowPublish(isChecked);
            }
        });

        // Looked up in the activity's view rather than this fragment's layout, so the activity
        // must hold a view with R.id.button; its click listener is attached only in
        // onPhotoDataLoaded.
        submitButton = (Button) getActivity().findViewById(R.id.button);
        submitButton.setText(rs.lib.locale.RsLocale.getDoneText());
        // Fields are filled from the holder's photo data here when it is already present,
        // otherwise in onPhotoDataLoaded; thumbnail, enabled state and click handling wait for it.
        PhotoData loadedData = getDataHolder().getPhotoData();
        fieldsFilled = loadedData != null;
        if (fieldsFilled) {
            populateFields(loadedData.landscapeInfo);
        }
    }

    @Override
    public void onPhotoDataLoaded(PhotoData data) {
        super.onPhotoDataLoaded(data);
        // The thumbnail is built at the preview_thumb_side pixel size and replaces the placeholder
        // view.
        int thumbSize = getResources().getDimensionPixelSize(R.dimen.preview_thumb_side);
        Bitmap thumb = ColorKillTransform.createThumbnail(data, thumbSize);
        thumbPreview.setImageBitmap(thumb);
        thumbPlaceholder.setVisibility(View.GONE);
        thumbPreview.setVisibility(View.VISIBLE);
        // The menu can only be chosen now, since it depends on hasSourceUri of the loaded data.
        updateOptionsMenu();
        if (!fieldsFilled) {
            populateFields(data.landscapeInfo);
            fieldsFilled = true;
        }
        setFieldsEnabled(data);
        // From here on, clicks on the activity's button reach onClick.
        submitButton.setOnClickListener(this);

        legalNoteSwitch.setChecked(
                data.landscapeInfo.getManifest().isAllowPublish()
        );
    }

    /**
     * A photo with a source URI gets the forward menu, any other the accept menu;
     * invalidateOptionsMenu makes the activity call onCreateOptionsMenu again. Without photo data
     * nothing changes.
     */
    private void updateOptionsMenu() {
        if (getPhotoData() != null) {
            boolean forwardMode = getPhotoData().hasSourceUri();
			if (forwardMode) {
				menuResId = R.menu.sky_eraser_forward;
			}
			else {
				menuResId = R.menu.sky_eraser_accept;
			}
	        getActivity().invalidateOptionsMenu();
        }
    }
    
    /**
     * Every input, including the publish switch, follows PhotoData.isEditable; the submit button
     * is not touched here.
     */
    private void setFieldsEnabled(PhotoData data) {
        boolean enabled = data.isEditable();
        landscapeName.setEnabled(enabled);
        description.setEnabled(enabled);
        legalNoteSwitch.setEnabled(enabled);
        photoAuthor.setEnabled(enabled);
        photoUrl.setEnabled(enabled);
        photoSource.setEnabled(enabled);
    }

    /**
     * An empty or null manifest value leaves the field's current text as it is, and only the name
     * field is put into an explicit empty state.
     */
    private void populateFields(LandscapeInfo info) {
        LandscapeManifest manifest = info.getManifest();

        if (!TextUtils.isEmpty(manifest.getName())) {
            landscapeName.setText(manifest.getName());
            // The cast requires the layout's landscape_name view to be an EditText.
            EditFieldHelper.applyFilledState((EditText)landscapeName);
        }
        else {
            EditFieldHelper.applyEmptyState((EditText)landscapeName);
        }

        if (! TextUtils.isEmpty(manifest.getDescription())) {
            description.setText(manifest.getDescription());
        }

        if (! TextUtils.isEmpty(manifest.getPhotoSource())) {
            photoSource.setText(manifest.getPhotoSource());
        }

        if (! TextUtils.isEmpty(manifest.getPhotoAuthor())) {
            photoAuthor.setText(manifest.getPhotoAuthor());
        }

        if (! TextUtils.isEmpty(manifest.getPhotoUrl())) {
            photoUrl.setText(manifest.getPhotoUrl());
        }

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (this.menuResId > 0) {
		    inflater.inflate(this.menuResId, menu);
	    }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.landscape_properties_fragment, container, false);
    }

	/**
	 * Forward and accept both run the same submit; any other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
        boolean submit = false;
        if (id == R.id.forward) {
            submit = true;
        }
		else if (id == R.id.accept) {
            submit = true;
        }

        if (submit) {
            submit();
            return true;
        }

		return super.onOptionsItemSelected(item);
	}

    /**
     * Does nothing without photo data; otherwise toggles the soft keyboard, sends analytics
     * events, and starts a save only when saveFieldsToManifest accepts the fields.
     */
    private void submit() {
        PhotoData photoData = this.getPhotoData();
        if (photoData == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
        if (getEraserActivity().discoveryMode) {
            App.getInstance().analytics.logEvent("dse_landscape_made", new Bundle());
        }
        LandscapeInfo info = this.getDataHolder().getPhotoData().landscapeInfo;
        Tracker tracker = App.getInstance().getTracker();
        // The event label comes from the manifest's wantSky flag: "sky" when true, "sky skipped"
        // otherwise.
        tracker.send((new HitBuilders.EventBuilder()).setCategory("sky_eraser").setAction("photo_landscape_made").setLabel(
                info.getManifest().wantSky() ? "sky" : "sky skipped"
        ).build());

        if (this.saveFieldsToManifest(info)) {
            // A photo without a source URI is passed to the save request as a camera photo.
            boolean photoFromCamera = !photoData.hasSourceUri();
            this.requestStoragePermissionAndSave(photoFromCamera);
        }
    }

    /**
     * With save-on-exit off, or when returnPending was not set, the flow moves on with
     * onAccept(5); otherwise the dialog host returns its result if finish-on-exit is set, or goes
     * back with the same code 5.
     */
    @Override
    protected void onSaveFinished() {
        if (!isSaveOnExit() || !this.returnPending) {
            this.getOnAcceptListener().onAccept(5);
        }
        else if (this.isFinishOnExit()) {
            this.getDialogHost().returnResult();
        }
        else {
            this.getDialogHost().goBack(5);
        }

        super.onSaveFinished();
    }

    /**
     * Returns false only for an empty name. The name is stored untrimmed and is stored even when
     * empty, before the check; a name of two spaces is not empty and passes. The other four fields
     * are trimmed, so " Alps " is stored as "Alps", and null text becomes an empty string.
     */
    private boolean saveFieldsToManifest(LandscapeInfo info) {
        String nameString = this.landscapeName.getText().toString();
        LandscapeManifest manifest = info.getManifest();
        // Because the comparison runs before the emptiness check, clearing a name still flags the
        // landscape as updated even though the method returns false.
        markChanged(manifest.getName(), nameString);
        manifest.setName(nameString);
        if (TextUtils.isEmpty(nameString)) {
            // The error text reuses the field's hint, and focus moves to the name field so the
            // error is visible.
            this.landscapeName.setError(rs.lib.locale.RsLocale.localize("Landscape name"));
            this.landscapeName.requestFocusFromTouch();
            return false;
        }

        String descriptionString = this.description.getText() == null?"":this.description.getText().toString().trim();
        this.markChanged(manifest.getDescription(), descriptionString);
        manifest.setDescription(descriptionString);
        String photoSourceString = this.photoSource.getText() == null?"":this.photoSource.getText().toString().trim();
        this.markChanged(manifest.getPhotoSource(), photoSourceString);
        manifest.setPhotoSource(photoSourceString);
        String authorString = this.photoAuthor.getText() == null?"":this.photoAuthor.getText().toString().trim();
        this.markChanged(manifest.getPhotoAuthor(), authorString);
        manifest.setPhotoAuthor(authorString);
        String urlString = this.photoUrl.getText() == null?"":this.photoUrl.getText().toString().trim();
        this.markChanged(manifest.getPhotoUrl(), urlString);
        manifest.setPhotoUrl(urlString);
        return true;
    }

    /**
     * Once any field has been flagged as changed, the flag stays set. The comparison is case
     * sensitive, so "alps" to "Alps" counts as a change.
     */
    private void markChanged(String fromString, String toString) {
        // Trace: "Alps" to "Alps" leaves the flag false, while null to "" sets it, since
        // "".equals(null) is false.
        if (!this.isLandscapeUpdated()) {
            this.setLandscapeUpdated(!toString.equals(fromString));
        }

    }

    @Override
    protected String getTitle() {
        return rs.lib.locale.RsLocale.localize("Properties");
    }

    /**
     * Only the activity's submit button is handled; any other id is ignored.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.button) {
            submit();
        }
    }

    protected boolean isFullscreenEnabled() {
        return false;
    }

    @Override
    public boolean requiresMask() {
        return true;
    }

    // Stores the edited fields; if changes must be saved on exit, starts saving and consumes the call.
    @Override
    public boolean onBackPressed() {
        // The superclass gets the first chance to consume the back press.
        if (super.onBackPressed() == true) return true;
        PhotoData photo = getPhotoData();
        // Photos with a source URI and non-editable photos leave at once without the fields being
        // stored.
        if (photo == null || photo.hasSourceUri()) return false;
        if (!photo.isEditable()) return false;
        // True only when the name is empty, which consumes the back press and keeps the user here
        // with the name error shown.
        boolean result = !saveFieldsToManifest(getDataHolder().getPhotoData().landscapeInfo);
        // A save starts only for valid fields with at least one difference from the manifest;
        // returnPending sends the finished save to the return or back branch of onSaveFinished.
        if (isSaveOnExit() && !result && isLandscapeUpdated()) {
            returnPending = true;
            requestStoragePermissionAndSave(true);
            return true;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Required for onCreateOptionsMenu to be called for this fragment.
        setHasOptionsMenu(true);
    }
}

/*
 * Static helpers: the storage permissions to request at runtime, and a free-form speech intent
 * that is both probed for a handler and launched from a fragment.
 */
package yo.lib.android.util;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.speech.RecognizerIntent;
import android.support.v4.app.Fragment;

/**
 * Storage permissions and the system's speech recognizer.
 */
public class AndroidStorageUtils {

    public static String[] getStoragePermissions() {
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    }

    public static boolean isVoiceRecognitionAvailable(Context context) {
        // True when at least one installed activity handles the same intent that
        // startVoiceRecognition sends; check this first to avoid its ActivityNotFoundException.
        return !context.getPackageManager().queryIntentActivities(createVoiceRecognitionIntent(), 0).isEmpty();
    }

    /**
     * The result comes to the fragment's onActivityResult with the request code; throws
     * ActivityNotFoundException when no recognizer is installed.
     */
    public static void startVoiceRecognition(Fragment fragment, int requestCode) {
        fragment.startActivityForResult(createVoiceRecognitionIntent(), requestCode);
    }

    private static Intent createVoiceRecognitionIntent() {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        // The free-form model asks for open dictation rather than short search phrases.
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        return intent;
    }
}

// Replacement of the leanback library's SpeechRecognitionCallback (com.android.support:leanback-v17), which is not
// served here: asked to recognize speech when the user starts voice input.
package android.support.v17.leanback.widget;

public interface SpeechRecognitionCallback {
    void recognizeSpeech();
}

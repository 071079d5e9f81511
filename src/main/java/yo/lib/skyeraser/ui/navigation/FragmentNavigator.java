/*
 * Static helpers that create each sky eraser screen fragment, attach a Bundle of exit flags and
 * sometimes a preview mode, and commit it into one fixed container. Every open method except
 * openHorizonPreview goes through showFragment, which replaces whatever the container holds;
 * openHorizonPreview instead adds its fragment on top. A back stack entry made with firstInStack
 * true is tagged "first_fragment", and popFirst unwinds the stack down to and including that
 * tagged entry. The boolean parameter order differs between methods: openRoot, openRotate and
 * openCrop take firstInStack before addToBackStack, while openEditor, openEditorFull and
 * showFragment take addToBackStack first.
 */
package yo.lib.skyeraser.ui.navigation;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import yo.lib.R2;
import yo.lib.skyeraser.ui.erase.EditorFragment;
import yo.lib.skyeraser.ui.erase.EraseChoiceFragment;
import yo.lib.skyeraser.ui.erase.PreviewFragment;
import yo.lib.skyeraser.ui.erase.PropertiesFragment;
import yo.lib.skyeraser.ui.erase.RotateFragment;
import yo.lib.skyeraser.ui.erase.SelectActionFragment;

/**
 * Navigation manager
 */
public class FragmentNavigator {
    /**
     * Every transaction in this class targets this single container view.
     */
    private static final int containerId = R2.id.sky_eraser_fragment_container;

    /**
     * Stores both exit flags under fixed string keys, so any fragment that reads them must use
     * exactly these key strings.
     */
    private static Bundle createArgs(boolean saveOnExit, boolean finishOnExit) {
        Bundle args = new Bundle();
        args.putBoolean("arg_save_on_exit", saveOnExit);
        args.putBoolean("arg_finish_on_exit", finishOnExit);
        return args;
    }

    /**
     * Defaults finishOnExit to false.
     */
    private static Bundle createArgs(boolean saveOnExit) {
        return createArgs(saveOnExit, false);
    }

    /**
     * The root screen is always opened with saveOnExit false and finishOnExit true.
     */
    public static void openRoot(FragmentManager fragmentManager, boolean firstInStack, boolean addToBackStack) {
        showFragment(fragmentManager, new SelectActionFragment(), createArgs(false, true), addToBackStack, firstInStack);
    }

    public static void openRotate(FragmentManager fragmentManager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit) {
        openRotate(fragmentManager, firstInStack, addToBackStack, saveOnExit, false);
    }

    public static void openCrop(FragmentManager fragmentManager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit) {
        openCrop(fragmentManager, firstInStack, addToBackStack, saveOnExit, false);
    }

    public static void openCrop(FragmentManager fragmentManager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        Fragment f = new PreviewFragment();
        Bundle args = createArgs(saveOnExit, finishOnExit);
        // Preview mode 3 is the crop screen; openHorizon uses mode 2, the horizon screen,
        // for the same fragment.
        args.putInt("preview_mode", 3);
        showFragment(fragmentManager, f, args, addToBackStack, firstInStack);
    }

    public static void openRotate(FragmentManager fragmentManager, boolean firstInStack, boolean addToBackStack, boolean saveOnExit, boolean finishOnExit) {
        Fragment f = new RotateFragment();
        showFragment(fragmentManager, f, createArgs(saveOnExit, finishOnExit), addToBackStack, firstInStack);
    }

    /**
     * Always pushed onto the back stack untagged, so popFirst never stops at a horizon screen, and
     * finishOnExit is false here.
     */
    public static void openHorizon(FragmentManager fragmentManager, boolean saveOnExit) {
        Fragment f = new PreviewFragment();
        Bundle args = createArgs(saveOnExit);
        args.putInt("preview_mode", 2);
        showFragment(fragmentManager, f, args, true, false);
    }

    /**
     * Takes addToBackStack before firstInStack, the reverse of openRoot and openRotate; swapping
     * the two arguments silently changes the stack behaviour.
     */
    public static void openEditor(FragmentManager fragmentManager, boolean addToBackStack, boolean firstInStack) {
        openEditorFull(fragmentManager, addToBackStack, firstInStack, false);
    }

    /**
     * The editor is always opened with saveOnExit false; only finishOnExit is configurable.
     */
    public static void openEditorFull(FragmentManager fragmentManager, boolean addToBackStack, boolean firstInStack, boolean finishOnExit) {
        Fragment f = new EditorFragment();
        showFragment(fragmentManager, f, createArgs(false, finishOnExit), addToBackStack, firstInStack);
    }

    /**
     * Properties is always added to the back stack and never tagged as the first entry.
     */
    public static void openProperties(FragmentManager fragmentManager, boolean saveOnExit, boolean finishOnExit) {
        Fragment f = new PropertiesFragment();
        showFragment(fragmentManager, f, createArgs(saveOnExit, finishOnExit), true, false);
    }

    /**
     * No Bundle is passed, so the fragment's arguments are left as they are, with neither exit
     * flag set.
     */
    public static void openStart(FragmentManager fragmentManager, boolean addToBackStack) {
        Fragment f = new EraseChoiceFragment();
        showFragment(fragmentManager, f, addToBackStack, false);
    }

    public static void openProperties(FragmentManager fragmentManager, boolean saveOnExit) {
        openProperties(fragmentManager, saveOnExit, false);
    }

    /**
     * Forwards a null Bundle, which commitFragment takes to mean the fragment's arguments are not
     * touched.
     */
    private static void showFragment(FragmentManager fragmentManager, Fragment f, boolean addToBackStack, boolean firstInStack) {
        showFragment(fragmentManager, f, null, addToBackStack, firstInStack);
    }

    private static void showFragment(FragmentManager fragmentManager, Fragment f, Bundle args, boolean addToBackStack, boolean firstInStack) {
        commitFragment(fragmentManager, f, args, addToBackStack, firstInStack, true);

    }

    /**
     * Arguments are set before the transaction begins, because a fragment's arguments have to be
     * in place before it is attached. The commit is asynchronous, so the fragment is not yet in
     * the container when this method returns.
     */
    private static void commitFragment(FragmentManager fragmentManager, Fragment f, Bundle args, boolean addToBackStack, boolean firstInStack, boolean isReplace) {
        if (args != null) {
            f.setArguments(args);
        }

        FragmentTransaction trans = fragmentManager.beginTransaction();
        applyTransitions(trans);
        if (isReplace) {
            trans.replace(containerId, f);
        } else {
            trans.add(containerId, f);
        }
        if (addToBackStack) {
            // firstInStack has an effect only together with addToBackStack; without a back stack
            // entry there is nothing to tag.
            trans.addToBackStack(firstInStack ? "first_fragment" : null);
        }
        trans.commit();
    }

    /**
     * Pops synchronously; with POP_BACK_STACK_INCLUSIVE the tagged entry itself is removed, along
     * with everything pushed after it. The boolean result is ignored.
     */
    public static void popFirst(FragmentManager fragmentManager) {
        fragmentManager.popBackStackImmediate("first_fragment", FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    /**
     * The bitmap is handed straight to the fragment instance rather than through the Bundle, and
     * no exit flags are set. A horizonLevel of -1 leaves the "horizonLevel" key out entirely. The
     * fragment is added rather than replaced, so the screen beneath stays in the container, and
     * the entry goes on the back stack untagged.
     */
    public static void openHorizonPreview(FragmentManager fragmentManager, int previewMode, int horizonLevel, Bitmap photo) {
        Fragment f = new PreviewFragment();
        ((PreviewFragment) f).setPreviewBitmap(photo);
        Bundle args = new Bundle();
        args.putInt("preview_mode", previewMode);
        if (horizonLevel != -1) {
            args.putInt("horizonLevel", horizonLevel);
        }
        commitFragment(fragmentManager, f, args, true, false, false);
    }

    /**
     * Passes -1, so the Bundle carries only the preview mode.
     */
    public static void openHorizonPreviewDefault(FragmentManager fragmentManager, int previewMode, Bitmap photo) {
        openHorizonPreview(fragmentManager, previewMode, -1, photo);
    }

    /**
     * Runs on every transaction before the fragment is placed; its body sets no animations.
     */
    private static void applyTransitions(FragmentTransaction transaction) {
    }
}

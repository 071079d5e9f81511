/*
 * Base activity that holds back its content until a LocaleSettings controller is ready. onCreate
 * checks readiness and either runs the content step at once or registers it with the controller's
 * onReady. That step sets contentReady and calls attachFragment, which runs initContent and then
 * places a fragment from createFragment in the container, unless one is already there or the
 * activity is finishing. onDestroy runs the subclass teardown hooks only if the content step ran,
 * and back presses are offered to a hosted BaseYoFragment before the default handling.
 */
package yo.lib.android;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.IdRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;

import rs.lib.LocaleSettings;
import rs.lib.Logger;

import yo.lib.R2;

public abstract class BaseYoActivity<F extends Fragment> extends AppCompatActivity {
    static {
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Gates the lifecycle logging in onStart, onResume, onPause, onStop and onDestroy.
     */
    public static boolean debugLog = false;

    /**
     * Kept from onCreate so the deferred content step can pass it to initContent and
     * createFragment.
     */
    private Bundle savedState;
    private LocaleSettings controller;

    /**
     * -1 means there is no fragment container; the constructor without an id leaves it so, and
     * then no fragment is created.
     */
    @IdRes
    private int containerId = -1;

    private Toolbar toolbar;
    /**
     * Set only by the content step; onDestroy calls onPreDestroy and onPostDestroy only when it is
     * true, so teardown runs only after initContent has run.
     */
    private boolean contentReady = false;
    /**
     * Set once in onDestroy; the content step and attachFragment check it, so a controller that
     * becomes ready after destruction causes nothing.
     */
    private boolean destroyed = false;
    private F hostedFragment;

    public BaseYoActivity(LocaleSettings controller, int containerId) {
        this(controller);
        this.containerId = containerId;
    }

    public BaseYoActivity(LocaleSettings controller) {
        this.controller = controller;
    }

    /*
     * Called right after super.onCreate(), before the content is initialised.
     */
    protected void onPreCreate(Bundle savedInstanceState) {
    }

    protected void onPreDestroy() {

    }

    protected void onPostDestroy() {

    }

    /**
     * Initialises the content once the controller is ready, before the fragment is attached.
     */
    protected abstract void initContent(Bundle savedInstanceState);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onPreCreate(savedInstanceState);
        this.savedState = savedInstanceState;
        Logger.logCrashOnly(getClass().getSimpleName() + ".onCreate()");
        // A null controller counts as ready.
        boolean controllerReady = controller == null || controller.isReady();
        Fragment attachedFragment = null;
        // This finds a fragment that the system restored into the container after the activity was
        // recreated.
        if (containerId != -1) {
            attachedFragment = getSupportFragmentManager().findFragmentById(containerId);
        }
        // If the controller is not ready, the restored fragment is removed at once with commitNow
        // so it is not shown before the content exists; attachFragment later finds the container
        // empty and creates a new one.
        if (!controllerReady && attachedFragment != null) {
            getSupportFragmentManager().beginTransaction().remove(attachedFragment).commitNow();
        }
        // When the controller is ready, the restored fragment is reused; attachFragment then sees
        // it in the container and skips createFragment.
        if (controllerReady && attachedFragment != null) {
            hostedFragment = (F) attachedFragment;
        }
        Runnable contentRunnable = new Runnable() {

            @Override
            public void run() {
                // The controller may call this back after the activity was destroyed.
                if (destroyed) return;
                contentReady = true;
                BaseYoActivity.this.attachFragment();
            }
        };
        // The content is set up right away, or deferred until the controller is ready
        if (controllerReady) {
            contentRunnable.run();
        } else {
            controller.onReady(contentRunnable);
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        if (debugLog) Logger.log(getClass().getSimpleName() + ".onStart()");
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (debugLog) Logger.log(getClass().getSimpleName() + ".onResume()");
    }

    @Override
    protected void onPause() {
        if (debugLog) Logger.log(getClass().getSimpleName() + ".onPause()");
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (debugLog) Logger.log(getClass().getSimpleName() + ".onStop()");
        super.onStop();
    }

    @Override
    protected final void onDestroy() {
        if (debugLog) Logger.log(getClass().getSimpleName() + ".onDestroy()");
        // A second call throws in test mode and is otherwise ignored.
        if (destroyed) {
            if (Logger.testMode) {
                throw new RuntimeException("Already destroyed");
            }
            return;
        }
        destroyed = true;
        // The two hooks run on either side of super.onDestroy, the first before the platform
        // teardown and the second after it.
        if (contentReady) {
            onPreDestroy();
        }
        super.onDestroy();
        if (contentReady) {
            onPostDestroy();
        }
    }

    @Override
    public void onBackPressed() {
        // While the controller is not ready, only the default back handling runs here.
        if (!canFinish()) {
            super.onBackPressed();
            return;
        }
        BaseYoFragment fragment = null;
        // Only a BaseYoFragment in the container may intercept back; if consumesBackPress returns
        // true, the press ends there.
        if (containerId != -1 && getSupportFragmentManager().findFragmentById(containerId) instanceof BaseYoFragment) {
            fragment = (BaseYoFragment) getSupportFragmentManager().findFragmentById(containerId);
        }
        if (fragment != null && fragment.consumesBackPress()) {
            return;
        }
        defaultBackPressed();
    }

    public boolean canFinish() {
        return controller == null || controller.isReady();
    }

    public F getHostedFragment() {
        return hostedFragment;
    }

    private void attachFragment() {
        if (destroyed) {
            return;
        }
        // initContent runs before the fragment is created, so the fragment can rely on what it
        // sets up.
        initContent(savedState);
        boolean hasContainer = containerId != -1;
        boolean finishing = isFinishing();
        boolean fragmentAttached = getSupportFragmentManager().findFragmentById(containerId) != null;
        if (hasContainer && !finishing && !fragmentAttached) {
            hostedFragment = createFragment(savedState);
            // This may run from the controller's ready callback at any point in the lifecycle,
            // including after state was saved, when a plain commit would throw.
            getSupportFragmentManager().beginTransaction().replace(containerId, hostedFragment).commitAllowingStateLoss();
        }
    }

    /**
     * Subclasses that pass a container id override this to supply the fragment placed there.
     */
    protected F createFragment(Bundle savedInstanceState) {
        return null;
    }

    /**
     * Calls the platform back handling directly, skipping the fragment check in onBackPressed.
     */
    protected void defaultBackPressed() {
        super.onBackPressed();
    }

    /**
     * Finds the toolbar lazily and installs it as the action bar once; if the layout has none,
     * null is returned and the lookup repeats on the next call.
     */
    protected Toolbar getToolbar() {
        if (toolbar == null) {
            toolbar = findViewById(R2.id.toolbar_actionbar);
            if (toolbar != null) setSupportActionBar(toolbar);
        }
        return toolbar;
    }

    /**
     * The parent is taken from the manifest first, then from parentClass; with neither, this falls
     * back to a back press. If the parent must start a new task, the parent stack is rebuilt
     * instead of navigating within the current task.
     */
    public static void navigateUp(Activity activity, Class<? extends Activity> parentClass) {
        Intent upIntent = NavUtils.getParentActivityIntent(activity);
        if (upIntent == null && parentClass != null) {
            try {
                upIntent = NavUtils.getParentActivityIntent(activity, parentClass);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (upIntent == null) {
            activity.onBackPressed();
        } else if (NavUtils.shouldUpRecreateTask(activity, upIntent)) {
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(activity);
            stackBuilder.addNextIntentWithParentStack(upIntent);
            stackBuilder.startActivities();
        } else {
            NavUtils.navigateUpTo(activity, upIntent);
        }
    }

    public boolean isContentReady() {
        return contentReady;
    }

    public LocaleSettings getController() {
        return controller;
    }
}

/*
 * Runs up to two New Year figures that walk the streets, held in a two-slot list. The primary slot
 * is filled when the controller is enabled and its figure re-enters a random street each time it
 * exits. At a CIS location a secondary slot is also used: its figure is disposed when it exits and
 * a one-shot timer brings a new one after a random delay. Both the exit listener and the timer
 * tick run back into spawn and enterRandomly, and dispose must be called last because it nulls the
 * timer.
 */
package yo.lib.yogl.town.street;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;
import rs.lib.util.RandomUtil;
import rs.lib.util.TextUtil;

import rs.lib.actor.ActorEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.yogl.stage.landscape.monitors.NewYearMonitor;
import yo.lib.yogl.town.creature.StreetWalkScript;
import yo.lib.yogl.town.man.NewMan;
import yo.lib.yogl.town.man.moroz.Moroz;

public class MorozClausController {

    private boolean myIsEnabled;
    private String myPrimaryName;
    private String mySecondaryName;
    /**
     * Runs when a figure leaves its street. The primary re-enters while the controller is enabled.
     * Otherwise the man is detached, disposed and its slot cleared, and a secondary is scheduled
     * to come back only while still enabled. So after setEnabled(false), figures already walking
     * finish their walk and are then removed here.
     */
    private EventListener onManExit = new EventListener() {

        @Override
        public void onEvent(Event e) {
            Moroz moroz = (Moroz) ((ActorEvent) e).actor;
            int index = myMen.indexOf(moroz);
            if (index == -1) {
                rs.lib.Logger.failWith("moroz not found in array");
                return;
            }

            moroz.selectStreetLocation(null);

            if (myIsEnabled && index == PRIMARY) {
                enterRandomly(index, moroz);
            }
            else {
                moroz.onExit.removeListener(this);
                moroz.dispose();
                if (myMen.get(index) == null) {
                    rs.lib.Logger.logSevere("moroz man is not found");
                }
                myMen.set(index, null);
                if (myIsEnabled && index == SECONDARY && mySecondaryName != null) {
                    scheduleSecondarySpawn();
                }
            }

        }
    };
    public static final int PRIMARY = 0;
    public static final int SECONDARY = 1;
    /**
     * Fixed-size list with PRIMARY and SECONDARY slots; a null slot means no figure currently
     * exists for it.
     */
    private List<Moroz> myMen = Arrays.asList(new Moroz[2]);
    private MenController myHost;
    /**
     * Secondary respawn delay, picked at random between 5 and 300 seconds.
     */
    private static final Range SECONDARY_SPAWN_RANGE_MS = new Range(5000, 300000);
    private DelayTimer myTimer;
    private final EventListener tick = new EventListener() {

        @Override
        public void onEvent(Event e) {
            spawn(SECONDARY);
        }
    };

    public MorozClausController(MenController host) {
        myHost = host;
        // The delay given here is replaced by scheduleSecondarySpawn before each start.
        myTimer = new DelayTimer(1000, 1);
        myTimer.onTick.addListener(tick);
    }

    public void dispose() {
        // The exit listener is removed before each man is disposed, so onManExit does not react to
        // these figures again.
        if (myMen.get(PRIMARY) != null) {
            Moroz man = myMen.get(PRIMARY);
            man.selectStreetLocation(null);
            man.onExit.removeListener(onManExit);
            man.dispose();
            myMen.set(PRIMARY, null);
        }
        if (myMen.get(SECONDARY) != null) {
            Moroz man = myMen.get(SECONDARY);
            man.selectStreetLocation(null);
            man.onExit.removeListener(onManExit);
            man.dispose();
            myMen.set(SECONDARY, null);
        }
        myTimer.onTick.removeListener(tick);
        if (myTimer.isRunning()) {
            myTimer.stop();
        }
        // The timer is nulled, so setEnabled(true) or scheduleSecondarySpawn after dispose would
        // fail on it.
        myTimer = null;
    }

    public void setEnabled(boolean value) {
        if (myIsEnabled == value) {
            return;
        }
        myIsEnabled = value;
        // Disabling only stops a pending secondary respawn; figures already on the street are
        // cleaned up by onManExit when they leave.
        if (!value) {
            if (myTimer.isRunning()) {
                myTimer.stop();
            }
            return;
        }
        LocationInfo info = myHost.getStreetLife().getLandscape().getStageModel().getLocation().getInfo();
        // Names are reset on every enable, so only a CIS location has a secondary.
        myPrimaryName = "claus";
        mySecondaryName = null;
        if (info.isCis()) {
            myPrimaryName = "moroz";
            mySecondaryName = "claus";
        }
        // A secondary is scheduled only if its slot is empty, so re-enabling while a secondary is
        // still walking does not queue a second one.
        spawn(PRIMARY);
        if (mySecondaryName != null) {
            if (myMen.get(SECONDARY) == null) {
                scheduleSecondarySpawn();
            }
        }
    }

    /**
     * Reuses the figure already in the slot, or creates one and stores it, then places it on a
     * random street.
     */
    public void spawn(int index) {
        Moroz man = myMen.get(index);
        if (man == null) {
            man = createMan(index);
            myMen.set(index, man);
        }

        enterRandomly(index, man);
    }

    public Moroz createMan(int index) {
        Moroz man = (Moroz) myHost.getFactory().createMan("moroz");
        // Auto-dispose is turned off so the controller decides in onManExit whether to reuse or
        // dispose the figure.
        man.autoDisposeOnExit = false;
        String name;
        // The role follows from whether the primary is "moroz" and whether this is the primary
        // slot. At a CIS location the primary becomes MOROZ and the secondary CLAUS. Elsewhere the
        // primary name is "claus", so false == true gives CLAUS for the primary.
        if (CoreUtil.equalsNullSafe(myPrimaryName, "moroz") == (index == PRIMARY)) {
            man.role = NewMan.MOROZ;
            name = "moroz";
        }
        else {
            man.role = NewMan.CLAUS;
            name = "claus";
        }

        ArrayList<String> tapSounds = new ArrayList<String>();
        // Builds three tap sound names from the role name, a dash and TextUtil.twoDigits of 1, 2
        // and 3.
        for (int i = 0; i < 3; i++) {
            tapSounds.add(name + "-" + TextUtil.twoDigits(i + 1));
        }

        man.tapSoundNames = tapSounds.toArray(new String[tapSounds.size()]);
        man.getParticleHost().particleManager = myHost.getStreetLife().getParticleManager();

        man.randomise();
        man.onExit.addListener(onManExit);
        return man;
    }

    private void enterRandomly(int index, Moroz man) {
        Street street = myHost.randomiseStreet();
        // In debug mode the random street is replaced by the first street listed in
        // manStreetIndices.
        if (NewYearMonitor.DEBUG) {
            street = myHost.getStreetLife().streets.get(myHost.getStreetLife().manStreetIndices.get(0));
        }
        man.selectStreetLocation(myHost.randomiseStreetEntrance(street));
        man.runScript(new StreetWalkScript(man, street));
    }

    private void scheduleSecondarySpawn() {
        // Cancelling first drops any countdown already running, so only one secondary spawn is
        // pending at a time.
        myTimer.cancel();
        myTimer.setDelay((long) RandomUtil.randomValue(SECONDARY_SPAWN_RANGE_MS));
        myTimer.start();
    }
}

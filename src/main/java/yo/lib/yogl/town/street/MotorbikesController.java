/*
 * Spawns motorbikes with riders on the street through the spawn hooks of
 * AbstractStreetSpawnController. doSpawn picks a bike type by weight, builds the bike with its
 * driver and maybe a passenger, places it and starts it. Riders are non-interactive seated men
 * whose armature is frozen on a riding frame. Spawning is allowed only in the hour window checked
 * by doCanSpawn.
 */
package yo.lib.yogl.town.street;

import dragonBones.Armature;

import rs.lib.Range;
import rs.lib.util.RandomUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.yogl.town.man.ClassicCreatureFactory;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManBody;
import yo.lib.yogl.town.man.NewMan;
import yo.lib.yogl.town.man.NewManBody;
import yo.lib.yogl.town.motorbike.Harley;
import yo.lib.yogl.town.motorbike.Motorbike;
import yo.lib.yogl.town.motorbike.Vespa;

public class MotorbikesController extends AbstractStreetSpawnController {

    private static final Range DELAY_RANGE = new Range(5000, 120000);
    /**
     * COUNT must be declared before the type constants: class initialisation gives VESPA 0 and
     * HARLEY 1 and leaves COUNT at 2, which sizes the probabilities array.
     */
    private static int COUNT = 0;
    public static final int VESPA = COUNT++;
    public static final int HARLEY = COUNT++;
    /**
     * Weights per bike type, read by RandomUtil.pickWeightedIndex; by default a Vespa is chosen 9
     * times in 10.
     */
    public float[] probabilities;

    public MotorbikesController(StreetLife host) {
        super(host);
        myDelayRange = DELAY_RANGE;
        probabilities = new float[COUNT];
        probabilities[VESPA] = 0.9f;
        probabilities[HARLEY] = 0.1f;
    }

    @Override
    protected int doProvideSaturateCount() {
        // One bike is returned about one time in ten, otherwise none.
        return (float) Math.random() < 0.1 ? 1 : 0;
    }

    @Override
    protected void doSpawn(boolean firstSpawn) {
        int type = RandomUtil.pickWeightedIndex(probabilities);
        Motorbike bike = randomise(type);
        bike.randomiseLocation(firstSpawn);
        bike.start();
    }

    public Motorbike randomise(int type) {
        // Any type other than HARLEY, including an unknown index, gives a Vespa.
        if (type == HARLEY) {
            return randomiseHarley();
        }
        else {
            return randomiseVespa();
        }
    }

    private Motorbike randomiseVespa() {
        Motorbike vespa = new Vespa(myHost);
        vespa.randomise();
        // The bike starts moving at its own preferred speed.
        vespa.xSpeed = vespa.getPreferredSpeed();

        Man man = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");
        NewManBody body = (NewManBody) man.getBody();
        man.setInteractive(false);
        man.canBeBig = false;
        // Riders get no projector, and their Z is set to the bike's, so they are drawn at the
        // bike's depth.
        man.setProjector(null);
        man.setZ(vespa.getZ());
        // Half of drivers wear a helmet. A helmet has a visor half the time, and glass is rolled
        // only when there is no visor. In 70% of cases the helmet takes the bike's colour.
        if (Math.random() < 0.5) {
            body.selectHelmet();
            body.helmetVisor = Math.random() < 0.5;
            if (!body.helmetVisor) {
                body.helmetGlass = Math.random() < 0.5;
            }
            if (Math.random() < 0.7) {
                body.hatColor = vespa.getColor();
            }
        }
        man.randomise();
        // The seated armature is stopped on the riding frame, and the right shoulder and forearm
        // bones are hidden.
        Armature armature = man.getBody().selectArmature("Sit");
        armature.getAnimation().gotoAndStop("vespa_driver");
        armature.findBone("ShoulderRight").setVisible(false);
        armature.findBone("ForearmRight").setVisible(false);
        vespa.selectDriver(man);
        man.getScaleX();
        // A passenger woman is added in half of the spawns.
        if (Math.random() < 0.5) {
            man = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");
            ManBody woman = (ManBody) man.getBody();
            man.setInteractive(false);
            man.canBeBig = false;
            man.setProjector(null);
            man.setZ(vespa.getZ());
            // If the driver has this exact skin tone, the passenger copies it 70% of the time.
            if (body.skinTone == 5592405 && Math.random() < 0.7) {
                woman.skinTone = 5592405;
            }
            // A helmeted driver raises the passenger's helmet chance from 0.5 to 0.8.
            float helmetProbability = body.hasHelmet() ? 0.8f : 0.5f;
            if (Math.random() < helmetProbability) {
                woman.selectHelmet();
                woman.helmetVisor = Math.random() < 0.5;
                if (!woman.helmetVisor) {
                    woman.helmetGlass = Math.random() < 0.5;
                }
                if (Math.random() < 0.7) {
                    woman.hatColor = vespa.getColor();
                }
            }
            man.randomise();
            man.getBody().selectArmature("Sit").getAnimation().gotoAndStop("vespa_passenger");
            vespa.selectPassenger(man);
        }

        return vespa;
    }

    private Motorbike randomiseHarley() {
        Motorbike harley = new Harley(myHost);
        harley.randomise();
        harley.xSpeed = harley.getPreferredSpeed();

        Man man = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "new_man");
        NewManBody body = (NewManBody) man.getBody();
        man.setInteractive(false);
        man.canBeBig = false;
        man.setProjector(null);
        man.setZ(harley.getZ());
        // A Harley driver always gets the BIKER role and skips the helmet rolls used for Vespa
        // riders.
        man.role = NewMan.BIKER;
        man.randomise();
        Armature armature = man.getBody().selectArmature("Sit");
        armature.getAnimation().gotoAndStop("harley_driver");
        // The right arm bones and the right thigh and leg bones are hidden for the Harley riding
        // pose.
        armature.findBone("ShoulderRight").setVisible(false);
        armature.findBone("ForearmRight").setVisible(false);
        armature.findBone("ThighRight").setVisible(false);
        armature.findBone("LegRight").setVisible(false);
        harley.selectDriver(man);
        float feelsTemp = myHost.getLandscape().getStageModel().getWeather().feelsLikeTemperature.safeValue;
        // A passenger rides along only in 25% of spawns and only when the feels-like temperature
        // is above 18.
        if (Math.random() < 0.25 && feelsTemp > 18) {
            man = (Man) ClassicCreatureFactory.create(myHost.getCreatureContext(), "woman");
            ManBody woman = (ManBody) man.getBody();
            man.setInteractive(false);
            man.canBeBig = false;
            man.setProjector(null);
            man.setZ(harley.getZ());
            if (body.skinTone == 5592405 && Math.random() < 0.7) {
                woman.skinTone = 5592405;
            }
            man.randomise();
            man.getBody().selectArmature("Sit").getAnimation().gotoAndStop("harley_passenger");

            harley.selectPassenger(man);
        }

        return harley;
    }

    @Override
    protected boolean doCanSpawn() {
        float hour = myHost.stageModel.moment.getLocalRealHour();
        String season = myHost.stageModel.getDay().getSeasonId();
        // The hour must be strictly between 7 and 24, so 7.5 passes and exactly 7 does not.
        boolean value = hour > 7 && hour < 24 && season != SeasonMap.SEASON_WINTER;

        return value;
    }
}

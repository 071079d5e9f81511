/*
 * Randomises and applies the outfit of a town man drawn with DragonBones armatures. randomise runs
 * first: it caches the feels-like temperature, picks skin, hair and umbrella, branches on the
 * man's role to choose hat, coat, pants and shoes, then fills in hand item, sleeves, gloves and
 * socks from what was already chosen. buildArmature then reads those shared fields to show, tint
 * or remove named child sprites on the head, body, hand and leg bones. The three costume roles
 * skip the randomising and instead reveal a named costume sprite on each bone, then prune every
 * hidden sprite. Indices such as hatIndex, coatIndex and shoeIndex select entries in the weight
 * arrays and in HAT_NAMES, so the counter-built constants must stay in step with those arrays.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;
import dragonBones.Bone;

import java.util.ArrayList;
import java.util.Arrays;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.util.CoreUtil;
import rs.lib.util.MathUtil;
import rs.lib.util.RandomUtil;

public class NewManBody extends ManBody {
    /**
     * Handed to the superclass field sitFrontPostureCount in the constructor.
     */
    public static final int SIT_FRONT_POSTURE_COUNT = 8;

    public static final String MOROZ_SKIN = "moroz";
    public static final String BEAR_SKIN = "bear";
    public static final String CLAUS_SKIN = "claus";

    /**
     * Child names of costume sprites: removeSkins strips all of them from regular men, and
     * makeSkinVisible reveals one of them for a costume role.
     */
    private static final String[] SKINS = new String[] {
            BEAR_SKIN, MOROZ_SKIN, CLAUS_SKIN
    };
    /**
     * Offset added to the bear's hat position after the hat is enlarged in updateBear, multiplied
     * by myMan.vectorScale.
     */
    private static final Point2 BEAR_HAT_SHIFT = new Point2(-5.25f, -3.5874999f);
    private NewMan myMacho;

    /**
     * Static counters give consecutive indices in declaration order: HAIR is 0, BALD is 1 and
     * HAIR_COUNT ends at 2.
     */
    private static int HAIR_COUNT = 0;
    private static final int HAIR = HAIR_COUNT++;
    private static final int BALD = HAIR_COUNT++;

    /**
     * Hat indices start at 1 because index 0 means no hat ("no" in HAT_NAMES); CUP is 1 through
     * SUMMER_HAT at 10, leaving HAT_COUNT at 11, the length of both HAT_NAMES and pHat.
     */
    private static int HAT_COUNT = 1;
    private static final int CUP = HAT_COUNT++;
    private static final int CAP = HAT_COUNT++;
    private static final int HAT = HAT_COUNT++;
    private static final int USHANKA = HAT_COUNT++;
    private static final int BASEBALL_CAP = HAT_COUNT++;
    private static final int CYLINDER = HAT_COUNT++;
    private static final int PANAMA = HAT_COUNT++;
    private static final int MILITARY_HAT = HAT_COUNT++;
    private static final int PEAKED_HAT = HAT_COUNT++;
    public static final int SUMMER_HAT = HAT_COUNT++;
    // Child names of the hats in the head display, indexed by hat index
    private static final String[] HAT_NAMES = new String[] {
            "no",
            "cup",
            "cap",
            "hat",
            "ushanka",
            "baseballHat",
            "cylinder",
            "panama",
            "militaryHat",
            "peakedHat",
            "summerHat"
    };

    /**
     * Coat indices run from TSHIRT at 0 to WINTER_JACKET at 4, so pCoat holds five weights.
     */
    private static int COAT_COUNT = 0;
    private static final int TSHIRT = COAT_COUNT++;
    private static final int SHIRT_LONG = COAT_COUNT++;
    private static final int JACKET = COAT_COUNT++;
    private static final int COAT = COAT_COUNT++;
    private static final int WINTER_JACKET = COAT_COUNT++;

    /**
     * Values for sleeves; 0 means bare arms and -1 means not yet chosen.
     */
    public static int SLEEVE_LONG = 1;
    public static int SLEEVE_SHORT = 2;

    /**
     * Hand item 0 means empty hands; DIPLOMAT, PORTFEL and VIOLIN are 1 to 3.
     */
    private static int HAND_ITEM_COUNT = 1;
    private static final int DIPLOMAT = HAND_ITEM_COUNT++;
    private static final int PORTFEL = HAND_ITEM_COUNT++;
    private static final int VIOLIN = HAND_ITEM_COUNT++;

    /**
     * BOOT is 0, SHOE 1 and SHOE2 2; pShoe[SHOE2] is never given a weight in this class, so SHOE2
     * only comes from an explicit role choice.
     */
    private static int SHOE_COUNT = 0;
    private static final int BOOT = SHOE_COUNT++;
    private static final int SHOE = SHOE_COUNT++;
    private static final int SHOE2 = SHOE_COUNT++;

    /**
     * Feels-like temperature cached by randomise; every temperature-driven weight and updateBear
     * read it, so it holds 0 until randomise has run.
     */
    private float myTemperature;

    private float[] pHair = new float[HAIR_COUNT];
    public int hairIndex = HAIR;
    private boolean baldHair = false;
    public boolean haveBeard = false;
    public boolean haveMoustache = false;

    /**
     * Scratch weight arrays, zeroed and refilled before each weighted pick; pHat is also borrowed
     * for the hair pick.
     */
    private float[] pHat = new float[HAT_COUNT];
    private float[] pCoat = new float[COAT_COUNT];
    private int coatIndex = 0;
    private boolean scarf = false;
    private int scarfColor = 0xffffff;
    private boolean shirtChest = false;
    private boolean bodyChest = false;
    private boolean shirtCollar = false;
    private boolean tie = false;
    private boolean bowTie = false;
    private int bowTieColor = 0x555555;
    private boolean stripedTShirt = false;
    private int stripeColor = 0xffffff;
    private boolean buttons = false;
    private int sleeves = -1; // 0 - no, 1 - long, 2 - short
    private int gloves = -1; // 0 - no, 1 - yes
    private int glovesColor = 0xffffff;

    private float[] pHandItem = new float[HAND_ITEM_COUNT];
    private int handItem = 0;
    private int handItemColor = 0xffffff;

    private boolean pelvis = false;
    private boolean pants = false;
    private int pantsColor = 0xffffff;

    /**
     * -1 means undecided; only 1 shows the sock sprite in updateLeg.
     */
    private int socks = -1;
    private int socksColor = 0xffffff;

    private float[] pShoe = new float[SHOE_COUNT];
    public int shoeIndex = BOOT;

    public NewManBody(NewMan macho, ArmatureFactory arm) {
        super(macho, arm);
        myMacho = macho;
        sitFrontPostureCount = SIT_FRONT_POSTURE_COUNT;
    }

    /**
     * The order before, role, after matters: role methods build on the skin and hair already
     * chosen, and randomiseAfter derives sleeves, gloves and socks from the coat, shoes and pants
     * the role picked.
     */
    @Override
    public void randomise() {
        myTemperature = myMan.getWeather().feelsLikeTemperature.safeValue;

        // Costume roles stop here with only the temperature cached; their look is set while
        // building the armature.
        if (myMan.role == NewMan.BEAR ||
                myMan.role == NewMan.MOROZ ||
                myMan.role == NewMan.CLAUS) return;

        randomiseBefore();

        int role = myMan.role;
        if (role == NewMan.CAPITALIST) {
            randomiseCapitalist();
        } else if (role == NewMan.SOLDIER) {
            randomiseSoldier();
        } else if (role == NewMan.BUBBA) {
            randomiseBubba();
        } else if (role == NewMan.SUMMER_COSTUME) {
            randomiseSummerCostume();
        } else if (role == NewMan.BIKER) {
            randomiseBiker();
        } else {
            // anyone
            randomiseAnyone();
        }

        randomiseAfter();
    }

    private void randomiseBefore() {
        randomiseSkin();

        randomiseHair();

        randomiseUmbrella();
    }

    private void randomiseAfter() {

        // Weights for empty hands, diplomat, portfel and violin, so empty hands dominate.
        pHandItem[0] = 0.8f;
        pHandItem[DIPLOMAT] = 0.1f;
        pHandItem[PORTFEL] = 0.02f;
        pHandItem[VIOLIN] = 0.05f;
        handItem = RandomUtil.pickWeightedIndex(pHandItem);

        // Only set when nothing chose a behaviour earlier (-1); a man holding an item keeps the
        // hand down, which makes updateHand hide the swinging primary hand.
        if (primaryHandBehavior == -1) {
            primaryHandBehavior = HAND_MOTION;
            if (handItem != 0) primaryHandBehavior = HAND_DOWN;
        }

        if (coatIndex == COAT) buttons = Math.random() < 0.5;

        // Sleeves must be decided before gloves, since randomiseGloves never gives gloves to bare
        // arms.
        if (sleeves == -1) randomiseSleeves();

        if (gloves == -1) randomiseGloves();

        // A visible collar needs the skin-tone chest patch, and a tie or bow tie needs the shirt
        // chest behind it.
        if (shirtCollar) bodyChest = true;
        if (tie || bowTie) shirtChest = true;

        pelvis = coatIndex == TSHIRT ||
                coatIndex == SHIRT_LONG ||
                coatIndex == JACKET;

        // Socks come last because they depend on shoeIndex and pants, both set by the role method.
        if (socks == -1) randomiseSocks();
    }

    private void randomiseAnyone() {
        // The hat comes first: canWearHatWithTie reads hatIndex and the scarf may copy hatColor.
        randomiseHat();

        // COAT keeps weight 0 here, so winter jacket, long shirt, jacket and a quadrupled T-shirt
        // weight compete; at 10° the winter jacket weight is (16-10)/(16-5) ≈ 0.55 and the jacket
        // weight (10-8)/(15-8) ≈ 0.29.
        Arrays.fill(pCoat, 0);
        pCoat[WINTER_JACKET] = getCoatP(WINTER_JACKET);
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG);
        pCoat[JACKET] = getCoatP(JACKET);
        pCoat[TSHIRT] = getCoatP(TSHIRT) * 4;

        coatIndex = RandomUtil.pickWeightedIndex(pCoat);

        // T-shirts draw from the child palette, every other coat from the man palette.
        int[] allowedColors = coatIndex == TSHIRT ? ChildColor.COAT : ManColor.COAT;
        coatColor = RandomUtil.pickRandomInt(allowedColors);

        // A jacket gets a tie half the time when the hat allows one, else a bow tie in 90% of the
        // remaining cases (0.1 < random); the collar appears only when neither is worn.
        if (coatIndex == COAT) {
            tie = true;
        } else if (coatIndex == JACKET) {
            if (canWearHatWithTie()) {
                tie = 0.5 < Math.random();
                if (!tie) {
                    bowTie = 0.1 < Math.random();
                    bowTieColor = RandomUtil.pickRandomInt(ManColor.BOW_TIE);
                }
            }
            if (!tie && !bowTie) shirtCollar = true;
        } else if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5;
            stripedTShirt = Math.random() < 0.1;
            stripeColor = RandomUtil.pickRandomInt(ChildColor.COAT);
        } else if (coatIndex == SHIRT_LONG) {
            shirtCollar = Math.random() < 0.5;
        }

        // Scarf odds are half a weight falling from 1 at 0° to 0 at 8°, so 4° gives 0.5 × 0.5 =
        // 0.25; its colour is either a scarf colour or the hat colour, with equal odds.
        float scarfP = MathUtil.mapRange(myTemperature, 0, 8, 1, 0);
        scarf = Math.random() < scarfP * 0.5;
        scarfColor = Math.random() < 0.5 ? RandomUtil.pickRandomInt(ManColor.SCARF) : hatColor;

        pants = true;
        // Only T-shirt wearers may go without pants; pantsColor is still drawn because updateLeg
        // always tints the thigh with it.
        if (coatIndex == TSHIRT) pants = randomisePants();
        pantsColor = pants ? RandomUtil.pickRandomInt(ManColor.PANTS) : RandomUtil.pickRandomInt(ChildColor.COAT);

        // The shoe weight rises from 0.01 at 5° to 1 at 15° and boots take the remainder, so at
        // 10° SHOE is about 0.505 and BOOT 0.495.
        pShoe[SHOE] = MathUtil.mapRange(myTemperature, 5, 15, 0.01f, 1);
        pShoe[BOOT] = 1 - pShoe[SHOE];
        shoeIndex = RandomUtil.pickWeightedIndex(pShoe);

        // Above 10° shoe colours come from the sneaker palette, otherwise from business shoes.
        int[] shoeColors = myTemperature > 10 ? ManColor.SNEAKERS : ManColor.BUSINESS_SHOES;

        shoeColor = RandomUtil.pickRandomInt(shoeColors);
    }

    private void randomiseHat() {
        // hatIndex -1 means not yet chosen; any other value, such as one set by updateBear, is
        // kept and only recoloured. Temperature weights are filled only for role 0, so for other
        // roles every hat weight stays 0.
        int hat = hatIndex;
        if (hat == -1) {
            Arrays.fill(pHat, 0);

            if (myMan.role == 0) {
                pHat[MILITARY_HAT] = 0.5f;
                pHat[HAT] = MathUtil.mapRange(myTemperature, 5, 16, 1, 0);
                pHat[CAP] = MathUtil.mapRange(myTemperature, -5, 10, 0, 1);
                pHat[BASEBALL_CAP] = MathUtil.mapRange(myTemperature, 10, 25, 0, 1);
                pHat[PANAMA] = pHat[BASEBALL_CAP];
                pHat[PEAKED_HAT] = pHat[BASEBALL_CAP];
                pHat[SUMMER_HAT] = MathUtil.mapRange(myTemperature, 20, 25, 0, 1);
                pHat[CUP] = MathUtil.mapRange(myTemperature, 5, 16, 1, 0);
                pHat[USHANKA] = MathUtil.mapRange(myTemperature, -5, 0, 1, 0);
            }

            // A separate no-hat roll can override the weighted pick; getNoHatP grows with warmth.
            hat = RandomUtil.pickWeightedIndex(pHat);

            float noHatP = getNoHatP();

            if (Math.random() < noHatP) hat = 0;

            hatIndex = hat;
        }

        // Baseball-cap colours are the fallback; formal hats, fur hats and the military hat get
        // their own palettes, the military hat switching to military colours 20% of the time.
        int[] allowedColors = ManColor.BASEBALL_CAP;

        if (hat == CYLINDER || hat == HAT || hat == CAP) {
            allowedColors = ManColor.BUSINESS_HAT;
        } else if (hat == USHANKA || hat == CUP) {
            allowedColors = ManColor.USHANKA;
        } else if (hat == MILITARY_HAT) {
            allowedColors = ManColor.BUSINESS_HAT;
            if (Math.random() < 0.2) allowedColors = ManColor.MILITARY;
        }


        hatColor = RandomUtil.pickRandomInt(allowedColors);
    }

    private void randomiseSleeves() {
        // Long sleeves unless wearing a T-shirt, which gives bare arms 20% of the time and short
        // sleeves otherwise.
        sleeves = SLEEVE_LONG;

        if (coatIndex == TSHIRT) {
            if (Math.random() < 0.2) {
                sleeves = 0;
            } else {
                sleeves = SLEEVE_SHORT;
            }
        }
    }

    private void randomiseSocks() {
        // Socks are only rolled for SHOE, or for SHOE2 without pants, and then worn 30% of the
        // time; in any other case socks stays -1 and no sock is drawn.
        if (shoeIndex == SHOE || (shoeIndex == SHOE2 && !pants)) {
            socks = (Math.random() < 0.3) ? 1 : 0;
            socksColor = RandomUtil.pickRandomInt(ManColor.SOCKS);
        }
    }

    private void randomiseGloves() {
        // Glove chance falls from 1 at -5° to 0 at 15°, so 5° gives 0.5; bare arms never get
        // gloves, and glove colour copies the hat or the coat colour with equal odds.
        gloves = 0;
        if (sleeves != 0) {
            float p = MathUtil.mapRange(myTemperature, -5, 15, 1, 0);
            if (Math.random() < p) gloves = 1;
        }

        if (gloves != 0) {
            if (Math.random() < 0.5) {
                glovesColor = hatColor;
            } else {
                glovesColor = coatColor;
            }
        }
    }

    private void randomiseHair() {
        // Hair colour is set to 0 when skinTone is 0x555555, so skin has to be chosen before hair,
        // as randomiseBefore does.
        hairColor = RandomUtil.pickRandomInt(ManColor.HAIR);
        if (skinTone == 0x555555) hairColor = 0;

        // pHat is borrowed as scratch: after zeroing, only index 0 (HAIR) at 0.9 and index 1
        // (BALD) at 0.1 carry weight.
        Arrays.fill(pHat, 0);

        pHat[HAIR] = 0.9f;
        pHat[BALD] = 0.1f;

        hairIndex = RandomUtil.pickWeightedIndex(pHat);

        // Half of the bald men also show the baldHair sprite.
        if (hairIndex == BALD) baldHair = Math.random() < 0.5;

        haveBeard = Math.random() < 0.1;
        haveMoustache = Math.random() < 0.1;

        hairColor = RandomUtil.pickRandomInt(ManColor.HAIR);
        if (skinTone == 0x555555) hairColor = 0;
    }

    private boolean randomisePants() {
        // Pants chance falls from 1 at 10° to 0 at 30°, so 20° gives 0.5.
        float p = MathUtil.mapRange(myTemperature, 10, 30, 1, 0);
        return Math.random() < p;
    }

    private void randomiseUmbrella() {
        umbrellaBackground = RandomUtil.pickRandomInt(ManColor.UMBRELLA);
    }

    private float getNoHatP() {
        // No-hat chance rises from 0 at 0° to 0.8 at 30°, so 15° gives 0.4.
        return MathUtil.mapRange(myTemperature, 0, 30, 0, 1) * 0.8f;
    }

    private float getCoatP(int coatIndex) {
        // COAT and WINTER_JACKET share the weight falling from 1 at 5° to 0 at 16°; the other
        // coats get their own ranges, and an unknown index gets 0.
        float p = MathUtil.mapRange(myTemperature, 5, 16, 1, 0);
        if (coatIndex == COAT) {
            p = p;
        } else if (coatIndex == WINTER_JACKET) {
            p = p;
        } else if (coatIndex == TSHIRT) {
            p = MathUtil.mapRange(myTemperature, 18, 25, 0, 1);
        } else if (coatIndex == SHIRT_LONG) {
            p = MathUtil.mapRange(myTemperature, 15, 25, 1, 0);
        } else if (coatIndex == JACKET) {
            p = MathUtil.mapRange(myTemperature, 8, 15, 0, 1);
        } else {
            p = 0;
        }

        return p;
    }

    @Override
    public Armature buildArmature(String s) {
        // Costume roles show a whole costume sprite per bone; everyone else first loses the
        // costume sprites, then has head, body, hand and leg parts toggled. The PelvisFront step
        // runs only on the SitFront armature, whose body pelvis updateBody hides.
        Armature armature = super.buildArmature(s);

        if (myMan.role == NewMan.BEAR) {
            updateBear(armature);
        } else if (myMan.role == NewMan.MOROZ) {
            updateMoroz(armature);
        } else if (myMan.role == NewMan.CLAUS) {
            updateClaus(armature);
        } else {
            removeSkins(armature);
            updateHead(armature);
            updateBody(armature);
            if (CoreUtil.equalsNullSafe(armature.name, "SitFront"))
                updatePelvisFront(armature);
            updateHands(armature);
            updateLegs(armature);
        }

        return armature;
    }

    private void updateBear(Armature armature) {
        // Three quarters of bears stay hatless; the rest get an ushanka, or above 15° one of
        // ushanka, cap or summer hat. hatIndex is set before randomiseHat so that method keeps the
        // choice and only picks a colour.
        ArrayList<Integer> bearHats = new ArrayList<>();
        bearHats.add(USHANKA);
        if (myTemperature > 15) {
            bearHats.add(CAP);
            bearHats.add(SUMMER_HAT);
        }

        hatIndex = 0;
        if (Math.random() < 0.25) hatIndex = (Integer) RandomUtil.pickRandom(bearHats.toArray());
        randomiseHat();

        // Everything is hidden, the bear sprites revealed, the hat shown again by updateHat, and
        // only then are hidden sprites removed, so this order keeps the hat.
        hideExtraBones(armature);
        hideNestedDisplayObjects(armature);

        makeSkinVisible(armature, BEAR_SKIN);

        Bone headBone = armature.findBone("Head");
        DisplayObjectContainer head = (DisplayObjectContainer) headBone.getDisplay();

        DisplayObject hatSprite = updateHat(head);
        if (hatSprite != null) {
            // The hat is enlarged (1.3 for the ushanka, 1.5 for others) and moved by
            // BEAR_HAT_SHIFT times vectorScale; a vectorScale of 1 moves it by about (-5.25,
            // -3.59).
            float scale = hatIndex == USHANKA ? 1.3f : 1.5f;
            hatSprite.setScaleX(scale);
            hatSprite.setScaleY(scale);

            hatSprite.setX(hatSprite.getX() + BEAR_HAT_SHIFT.x * myMan.vectorScale);
            hatSprite.setY(hatSprite.getY() + BEAR_HAT_SHIFT.y * myMan.vectorScale);
        }

        removeInvisibleDisplayObjects(armature);
    }

    private void updateMoroz(Armature armature) {
        // White skin tone with a near-white beard and moustache over the Moroz sprites; unlike the
        // bear and Claus it does not call hideExtraBones, so the HandDown, HandUmbrella and
        // Umbrella bones keep their visibility.
        skinTone = 0xffffff;
        hairColor = 0xeeeeee;

        hideNestedDisplayObjects(armature);

        makeSkinVisible(armature, MOROZ_SKIN);

        Bone headBone = armature.findBone("Head");
        DisplayObjectContainer head = (DisplayObjectContainer) headBone.getDisplay();
        updateFace(head);
        childWithColor(true, head, "beard", hairColor);
        childWithColor(true, head, "moustache", hairColor);

        removeInvisibleDisplayObjects(armature);
    }

    private void updateClaus(Armature armature) {
        // Same face and beard treatment as updateMoroz, but the extra hand and umbrella bones are
        // hidden.
        skinTone = 0xffffff;
        hairColor = 0xeeeeee;

        hideExtraBones(armature);
        hideNestedDisplayObjects(armature);

        makeSkinVisible(armature, CLAUS_SKIN);

        Bone headBone = armature.findBone("Head");
        DisplayObjectContainer head = (DisplayObjectContainer) headBone.getDisplay();
        updateFace(head);
        childWithColor(true, head, "beard", hairColor);
        childWithColor(true, head, "moustache", hairColor);

        removeInvisibleDisplayObjects(armature);
    }

    private void updateHead(Armature armature) {
        Bone headBone = armature.findBone("Head");
        DisplayObjectContainer head = (DisplayObjectContainer) headBone.getDisplay();
        updateFace(head);

        updateHair(armature, head);

        updateHat(head);
    }

    private void updateFace(DisplayObjectContainer head) {
        // Expects a "skin" child on the head display.
        DisplayObject skin = head.getChildByName("skin");
        skin.setVisible(true);
        skin.setColorLight(skinTone);
    }

    protected void updateHair(Armature armature, DisplayObjectContainer head) {
        // Brows are always shown; hair, bald hair, beard and moustache follow the randomised
        // flags, all tinted with hairColor.
        boolean isNormalHair = hairIndex == HAIR;
        childWithColor(isNormalHair, head, "hair", hairColor);
        childWithColor(baldHair, head, "baldHair", hairColor);
        childWithColor(true, head, "brow", hairColor);
        childWithColor(haveBeard, head, "beard", hairColor);
        childWithColor(haveMoustache, head, "moustache", hairColor);
    }
    
    protected DisplayObject updateHat(DisplayObjectContainer head) {
        // Walks hat indices 1 to 10, so the "no" entry is never looked up, and shows each hat
        // sprite only when it matches hatIndex. The summer hat is not tinted: it is made visible
        // and, when not chosen, removed from the head. Returns the chosen sprite, or null when no
        // index matches, such as for hatIndex 0.
        int count = HAT_NAMES.length;
        DisplayObject hatSprite = null;
        for (int i = 1; i < count; i++) {
            String name = HAT_NAMES[i];

            boolean isVisible = hatIndex == i;
            if (i == SUMMER_HAT) {
                DisplayObject child = head.getChildByName(name);
                child.setVisible(true);
                if (child != null && !isVisible) head.removeChild(child);
            } else {
                childWithColor(isVisible, head, name, hatColor);
            }

            if (isVisible) {
                hatSprite = head.getChildByName(name);
            }
        }

        updateHelmet(head);
        return hatSprite;
    }

    private void updateBody(Armature armature) {
        // One coat layer per coatIndex; the tshirt sprite also forms the base under the long
        // shirt, and stripes can appear only over those two.
        Bone bodyBone = armature.findBone("Body");
        DisplayObjectContainer body = (DisplayObjectContainer) bodyBone.getDisplay();

        boolean isVisible = coatIndex == COAT;
        childWithLight(isVisible, body, "coat", coatColor);

        isVisible = coatIndex == WINTER_JACKET;
        childWithLight(isVisible, body, "winterJacket", coatColor);

        isVisible = coatIndex == JACKET;
        childWithLight(isVisible, body, "jacket", coatColor);

        isVisible = coatIndex == TSHIRT || coatIndex == SHIRT_LONG;
        childWithLight(isVisible, body, "tshirt", coatColor);

        childWithLight(isVisible && stripedTShirt, body, "tShirtStripes", stripeColor);

        isVisible = coatIndex == SHIRT_LONG;
        childWithLight(isVisible, body, "shirtLong", coatColor);

        childWithLight(shirtCollar, body, "shirtCollar", coatColor);

        childWithColor(shirtChest, body, "shirtChest", shirtColor);

        childWithLight(bodyChest, body, "bodyChest", skinTone);

        updateChild(tie, body, "tie");

        childWithColor(bowTie, body, "bowTie", bowTieColor);

        updateScarf(armature);

        updateChild(buttons, body, "buttons");

        isVisible = coatIndex == TSHIRT || coatIndex == SHIRT_LONG ||
                coatIndex == JACKET;
        // On SitFront the pelvis is drawn by the PelvisFront bone instead, so it is hidden here.
        isVisible = isVisible && !CoreUtil.equalsNullSafe(armature.name, "SitFront");
        childWithLight(isVisible, body, "pelvis", pantsColor);
    }

    private void updatePelvisFront(Armature armature) {
        // Only T-shirt wearers show the PelvisFront bone, tinted with pantsColor.
        Bone pelvisFrontBone = armature.findBone("PelvisFront");
        DisplayObject pelvisFront = (DisplayObject) pelvisFrontBone.getDisplay();
        boolean isVisible = coatIndex == TSHIRT;
        pelvisFrontBone.setVisible(isVisible);
        if (isVisible) pelvisFront.setColorLight(pantsColor);
    }

    private void updateScarf(Armature armature) {
        boolean isVisible;
        // Front, Back and SitFront armatures carry the scarf on the head bone, all others on the
        // body bone.
        Bone scarfBone = armature.findBone(CoreUtil.equalsNullSafe(armature.name, "Front") ||
                CoreUtil.equalsNullSafe(armature.name, "Back") ||
                CoreUtil.equalsNullSafe(armature.name, "SitFront") ? "Head" : "Body");
        DisplayObjectContainer scarfSprite = (DisplayObjectContainer) scarfBone.getDisplay();
        isVisible = scarf;
        childWithLight(isVisible, scarfSprite, "scarf", scarfColor);
    }

    private void updateHands(Armature armature) {
        // HandDown is shown only for HAND_DOWN and dressed only then; the side hands and the
        // umbrella hand are always passed on, and updateHand decides their visibility.
        Bone handDownBone = armature.findBone("HandDown");
        if (handDownBone != null) {
            handDownBone.setVisible(primaryHandBehavior == HAND_DOWN);
            if (handDownBone.isVisible()) {
                updateHand(armature, "Down");
            }
        }

        updateHand(armature, "Left");
        updateHand(armature, "Right");

        updateHand(armature, "Umbrella");
    }

    private void updateHand(Armature armature, String handName) {
        // Handles two layouts: a single Hand bone with optional shoulder and forearm children, or
        // separate Shoulder and Forearm bones.
        DisplayObjectContainer shoulder = null;
        DisplayObjectContainer hand;
        DisplayObjectContainer forearm = null;

        Bone handBone = armature.findBone("Hand" + handName);
        if (handBone != null) {
            // The hand is hidden only when the behaviour is not HAND_MOTION and this is the
            // primary side; with HAND_DOWN and primary side "Left", HandLeft is hidden because
            // HandDown replaces it, while HandRight stays.
            if (!(primaryHandBehavior == HAND_MOTION || !CoreUtil.equalsNullSafe(myPrimaryHandSide, handName))) {
                handBone.setVisible(false);
                return;
            }
            hand = (DisplayObjectContainer) handBone.getDisplay();

            shoulder = (DisplayObjectContainer) hand.getChildByName("shoulder");
            if (shoulder != null) forearm = (DisplayObjectContainer) hand.getChildByName("forearm");

            // Shows the held item child whose index matches handItem; with handItem 0 all three
            // are hidden.
            childWithLight(handItem == DIPLOMAT, hand, "diplomat", handItemColor);
            childWithLight(handItem == PORTFEL, hand, "portfel", handItemColor);
            childWithLight(handItem == VIOLIN, hand, "violin", handItemColor);
        } else {
            Bone shoulderBone = armature.findBone("Shoulder" + handName);
            if (shoulderBone != null) {
                shoulder = (DisplayObjectContainer) shoulderBone.getDisplay();
                Bone forearmBone = armature.findBone("Forearm" + handName);
                forearm = (DisplayObjectContainer) forearmBone.getDisplay();
            }

            // Without a Hand bone the shoulder stands in as the hand; with no Shoulder bone
            // either, the method returns below.
            handBone = shoulderBone;
            hand = shoulder;
        }

        if (handBone == null) return;

        if (shoulder != null) {
            // Gloves replace the skin colour on every exposed arm part. Long sleeves cover
            // shoulder and forearm, shoulder skin shows with bare arms or short sleeves, and
            // forearm skin is always shown.
            int skinToneToUse = skinTone;
            if (gloves == 1) skinToneToUse = glovesColor;

            childWithLight(sleeves == SLEEVE_LONG, shoulder, "sleeve", coatColor);
            childWithLight(sleeves == SLEEVE_SHORT, shoulder, "shortSleeve", coatColor);
            childWithLight(sleeves == 0 || sleeves == SLEEVE_SHORT, shoulder, "skin", skinToneToUse);

            childWithLight(sleeves == SLEEVE_LONG, forearm, "sleeve", coatColor);
            childWithLight(true, forearm, "skin", skinToneToUse);
        } else {
            childWithLight(sleeves == SLEEVE_LONG, hand, "sleeve", coatColor);
            childWithLight(sleeves == SLEEVE_SHORT, hand, "shortSleeve", coatColor);
            // The single-sprite layout stores the colour in the inherited skinColor field rather
            // than in a local.
            skinColor = skinTone;
            if (gloves == 1) skinColor = glovesColor;
            childWithLight(true, hand, "skin", skinColor);
        }
    }

    @Override
    protected void doUpdateUmbrellaContent(DisplayObjectContainer umbrella, DisplayObjectContainer umbrellaHandle) {
        // Moroz carries a "moroz" child in place of the umbrella canopy, and the superclass
        // styling runs only for a real umbrella.
        boolean forMoroz = myMan.role == NewMan.MOROZ;
        updateChild(forMoroz, umbrella, "moroz");
        updateChild(!forMoroz, umbrella, "umbrella");
        if (!forMoroz) super.doUpdateUmbrellaContent(umbrella, umbrellaHandle);
    }

    private void updateLegs(Armature armature) {
        updateLeg(armature, "Left");
        updateLeg(armature, "Right");
    }

    private void updateLeg(Armature armature, String legName) {
        // The thigh either has its own bone or is a "thigh" child beside an inner "leg" container
        // that then replaces leg.
        Bone legBone = armature.findBone("Leg" + legName);
        DisplayObjectContainer leg = (DisplayObjectContainer) legBone.getDisplay();

        DisplayObject thigh;

        Bone thighBone = armature.findBone("Thigh" + legName);

        if (thighBone != null) {
            thigh = (DisplayObject) thighBone.getDisplay();
        } else {
            thigh = leg.getChildByName("thigh");
            leg = (DisplayObjectContainer) leg.getChildByName("leg");
        }

        // Without a thigh nothing on this leg is dressed.
        if (thigh == null) return;
        thigh.setColorLight(pantsColor);

        childWithLight(pants, leg, "pants", pantsColor);

        DisplayObject skin = leg.getChildByName("skin");
        if (skin != null) {
            // Skin shows with open shoes or without pants
            if (shoeIndex == SHOE || shoeIndex == SHOE2 || !pants) {
                skin.setColorLight(skinTone);
            } else {
                leg.removeChild(skin);
            }
        }

        childWithColor(socks == 1, leg, "sock", socksColor);

        // Boots show neither shoe child.
        childWithColor(shoeIndex == SHOE, leg, "shoe", shoeColor);
        childWithColor(shoeIndex == SHOE2, leg, "shoe2", shoeColor);
    }

    @Override
    protected String getUmbrellaSideHandName(Armature armature) {
        // Profile and Front armatures hold the umbrella in the primary hand; other armatures use
        // the hand opposite the primary side, read from myArmature.
        String name = "Hand";
        if (CoreUtil.equalsNullSafe(armature.name, "Profile") ||
                CoreUtil.equalsNullSafe(armature.name, "Front")) return getPrimaryHandName(armature);
        name += CoreUtil.equalsNullSafe(getPrimaryHandSide(myArmature), "Left") ? "Right" : "Left";
        return name;
    }

    @Override
    protected String getPrimaryHandName(Armature armature) {
        // HAND_DOWN yields "HandDown", otherwise "Hand" plus the side, such as "HandLeft".
        if (primaryHandBehavior == HAND_DOWN) return "HandDown";
        return "Hand" + getPrimaryHandSide(armature);
    }

    private void randomiseSoldier() {
        // One military colour serves hat, coat and pants; 10% go hatless, and hatColor takes the
        // colour only when it is not -1. A T-shirt gets a collar half the time, otherwise a tie
        // half the time.
        int color = RandomUtil.pickRandomInt(ManColor.MILITARY);

        int hat = MILITARY_HAT;
        if (Math.random() < 0.1) hat = 0;
        hatIndex = hat;
        if (hatColor != -1) hatColor = color;

        Arrays.fill(pCoat, 0);
        pCoat[COAT] = getCoatP(COAT);
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG);
        pCoat[TSHIRT] = getCoatP(TSHIRT) * 4;

        coatIndex = RandomUtil.pickWeightedIndex(pCoat);
        coatColor = color;
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5;
            if (!shirtCollar) {
                tie = 0.5 < Math.random();
            }
        }

        pants = true;
        pantsColor = color;

        shoeIndex = SHOE;
        shoeColor = RandomUtil.pickRandomInt(ManColor.BUSINESS_SHOES);
    }

    private void randomiseBubba() {
        // Fixed look: summer hat 90% of the time, a collared striped T-shirt, no pants and
        // sneakers; since pants is false and shoes are SHOE, randomiseAfter still rolls socks.
        int hat = SUMMER_HAT;
        if (Math.random() < 0.1) hat = 0;
        hatIndex = hat;

        coatIndex = TSHIRT;
        coatColor = RandomUtil.pickRandomInt(ManColor.BUBBA_TSHIRT);

        shirtCollar = true;
        stripedTShirt = true;
        stripeColor = RandomUtil.pickRandomInt(ManColor.BUBBA_STRIPES);

        pants = false;
        pantsColor = 0xeeeeee;

        shoeIndex = SHOE;
        shoeColor = RandomUtil.pickRandomInt(ManColor.SNEAKERS);
    }

    private void randomiseSummerCostume() {
        // Four hats weigh equally before the temperature-based no-hat roll; one colour serves hat,
        // jacket, pants and shoes. A bow tie comes 20% of the time (0.8 < random), otherwise a
        // collar.
        int color = RandomUtil.pickRandomInt(ManColor.SUMMER_COSTUME);

        Arrays.fill(pHat, 0);
        pHat[HAT] = 1;
        pHat[PANAMA] = 1;
        pHat[CAP] = 1;
        pHat[SUMMER_HAT] = 1;

        int hat = RandomUtil.pickWeightedIndex(pHat);

        if (Math.random() < getNoHatP()) hat = 0;

        hatIndex = hat;
        if (hatColor != -1) hatColor = color;

        coatIndex = JACKET;
        coatColor = color;

        bowTie = 0.8 < Math.random();
        bowTieColor = RandomUtil.pickRandomInt(ManColor.BOW_TIE);
        if (!bowTie) shirtCollar = true;

        pants = true;
        pantsColor = color;

        shoeIndex = SHOE;
        shoeColor = color;
    }

    private void randomiseCapitalist() {
        // Hat and cylinder weights fall from 1 at 5° to 0 at 25°, the cap rises from 0 at -5° to 1
        // at 10°, and only COAT carries coat weight. Then a tie half the time, else a bow tie 90%
        // of the time, and the shirt chest follows either.
        Arrays.fill(pHat, 0);
        pHat[HAT] = MathUtil.mapRange(myTemperature, 5, 25, 1, 0);
        pHat[CYLINDER] = MathUtil.mapRange(myTemperature, 5, 25, 1, 0);
        pHat[CAP] = MathUtil.mapRange(myTemperature, -5, 10, 0, 1);

        hatIndex = RandomUtil.pickWeightedIndex(pHat);
        if (hatColor != -1) hatColor = RandomUtil.pickRandomInt(ManColor.BUSINESS_HAT);

        Arrays.fill(pCoat, 0);
        pCoat[COAT] = getCoatP(COAT);

        coatIndex = RandomUtil.pickWeightedIndex(pCoat);
        coatColor = RandomUtil.pickRandomInt(ManColor.COAT);
        if (coatIndex == TSHIRT) {
            shirtCollar = Math.random() < 0.5;
            if (!shirtCollar) {
                tie = 0.5 < Math.random();
            }
        }
        if (Math.random() < 0.5) {
            tie = true;
        } else {
            bowTie = 0.1 < Math.random();
        }
        shirtChest = tie || bowTie;

        pants = true;
        pantsColor = RandomUtil.pickRandomInt(ManColor.PANTS);

        shoeIndex = SHOE;
        shoeColor = RandomUtil.pickRandomInt(ManColor.BUSINESS_SHOES);
    }

    private void randomiseBiker() {
        // No-hat weight rises from 0 at 5° to 1 at 25° against cup 1 and military hat 0.5; hat,
        // coat and pants use 0x303030, the hat only when hatColor is -1. SHOE2 with random pants
        // means socks are rolled only when pants is false.
        Arrays.fill(pHat, 0);
        pHat[0] = MathUtil.mapRange(myTemperature, 5, 25, 0, 1);
        pHat[CUP] = 1;
        pHat[MILITARY_HAT] = 0.5f;

        hatIndex = RandomUtil.pickWeightedIndex(pHat);
        if (hatColor == -1) hatColor = 0x303030;

        Arrays.fill(pCoat, 0);
        pCoat[SHIRT_LONG] = getCoatP(SHIRT_LONG);
        pCoat[TSHIRT] = getCoatP(TSHIRT);

        coatIndex = RandomUtil.pickWeightedIndex(pCoat);
        coatColor = 0x303030;

        pants = randomisePants();
        pantsColor = 0x303030;

        shoeIndex = SHOE2;
        shoeColor = RandomUtil.pickRandomInt(ManColor.BUSINESS_SHOES);
    }

    private boolean canWearHatWithTie() {
        // True for no hat, HAT, USHANKA, CYLINDER, SUMMER_HAT and an unset -1; the six other hats
        // rule out a tie.
        return hatIndex != CAP && hatIndex != CUP && hatIndex != BASEBALL_CAP &&
                hatIndex != PANAMA && hatIndex != MILITARY_HAT && hatIndex != PEAKED_HAT;
    }

    private void hideExtraBones(Armature armature) {
        // Expects all three bones to exist, since each findBone result is used directly.
        armature.findBone("HandDown").setVisible(false);
        armature.findBone("HandUmbrella").setVisible(false);
        armature.findBone("Umbrella").setVisible(false);
    }

    private void removeSkins(Armature armature) {
        // Skips bones whose display is not a container; every costume-named child is removed
        // outright, so regular men never show one.
        ArrayList<Bone> bones = armature.getBones();
        for (int i = 0, len = bones.size(); i < len; i++) {
            Bone bone = bones.get(i);
            if (!(bone.getDisplay() instanceof DisplayObjectContainer)) continue;

            DisplayObjectContainer display = (DisplayObjectContainer) bone.getDisplay();

            for (int j = 0, len2 = SKINS.length; j < len2; j++) {
                DisplayObject skinSprite = display.getChildByName(SKINS[j]);
                if (skinSprite == null) continue;
                skinSprite.parent.removeChild(skinSprite);
            }
        }
    }

    private void hideNestedDisplayObjects(Armature armature) {
        // Hides the direct children of every bone, treating each bone display as a container; the
        // bone displays themselves keep their visibility.
        ArrayList<?> bones = armature.getBones();
        for (int i = 0, len = bones.size(); i < len; i++) {
            Bone bone = (Bone) bones.get(i);
            DisplayObjectContainer display = (DisplayObjectContainer) bone.getDisplay();
            for (int j = 0, len1 = display.children.size(); j < len1; j++) {
                DisplayObject sprite = display.getChildAt(j);
                sprite.setVisible(false);
            }
        }
    }

    private void removeInvisibleDisplayObjects(Armature armature) {
        // A hidden bone display is detached from its parent; otherwise its hidden children are
        // removed, looping backwards so removals do not shift indices still to be visited. The
        // Umbrella bone is skipped, so its hidden children survive.
        ArrayList<Bone> bones = armature.getBones();
        for (int i = 0, len = bones.size(); i < len; i++) {
            Bone bone = bones.get(i);
            DisplayObjectContainer display = (DisplayObjectContainer) bone.getDisplay();
            if (CoreUtil.equalsNullSafe(bone.name, "Umbrella")) continue;

            if (!display.isVisible()) {
                display.parent.removeChild(display);
            } else {
                for (int j = display.children.size() - 1; j >= 0; j--) {
                    DisplayObject sprite = display.getChildAt(j);
                    if (!sprite.isVisible()) sprite.parent.removeChild(sprite);
                }
            }
        }
    }

    private void makeSkinVisible(Armature armature, String skinName) {
        // Reveals the named costume child on each bone that has one; everything else stays hidden
        // until removeInvisibleDisplayObjects drops it.
        ArrayList<?> bones = armature.getBones();
        for (int i = 0, len = bones.size(); i < len; i++) {
            Bone bone = (Bone) bones.get(i);
            DisplayObjectContainer display = (DisplayObjectContainer) bone.getDisplay();
            DisplayObject skinSprite = display.getChildByName(skinName);
            if (skinSprite != null) {
                skinSprite.setVisible(true);
            }
        }
    }
}

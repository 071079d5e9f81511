/*
 * In doInit, builds the second house's yard: the house, a bench, fences and a shadow, with depths
 * set by pseudo-Z. In doStart, registers the gate, door entrance and bench with the street life
 * and wires a BenchDoorController to them. doStart needs house.door from doInit and a street
 * assigned beforehand, because the gate reads both when it is built.
 */
package yo.lib.yogl.town.housing;

import rs.lib.Range;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.ShadowPart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.town.bench.BenchPart;
import yo.lib.yogl.town.street.DoorLocation;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLife;

public class HouseTwoArea extends LandscapePart {
    
    /**
     * Unscaled fence z, scaled for fence depth and passed as the controller's streetZ, for example
     * 860 at scale 1.
     */
    private static int fenceZBase = 860;
    
    public HouseTwoHouse house;
    public BenchPart bench;
    public Street street;
    public HouseTwoGate gate;
    public DoorLocation door;
    public BenchDoorController benchDoorController;
    private StreetLife streetLife;
    
    public HouseTwoArea(StreetLife streetLife) {
        super(null);
        this.streetLife = streetLife;
    }
    
    @Override
    protected void doInit() {
        float vs = getVectorScale();
        house = new HouseTwoHouse("first_line_house_2", 245);
        add(house);
        house.setVisible(isVisible());
        bench = new BenchPart("bench1", 245, 2);
        bench.z = 930.0968f * vs;
        bench.setPseudoZ(bench.z);
        bench.seatScreenY = 1101 * vs;
        bench.xRange = new Range(170 * vs, 190 * vs);
        add(bench);
        
        float z = fenceZBase;
        LandscapePart fence = new StaticObjectPart("fence2", 245);
        fence.setPseudoZ(z * vs);
        add(fence);
        fence = new StaticObjectPart("fence3", 245);
        fence.setPseudoZ(z * vs);
        add(fence);
        fence = new StaticObjectPart("fence4", 245);
        fence.setPseudoZ(974 * vs);
        add(fence);
        fence = new StaticObjectPart("fence5", 245);
        // fence5 keeps its default pseudo-Z, unlike the three fences before it.
        add(fence);
        ShadowPart shadow = new ShadowPart("shadow", 245);
        shadow.setPseudoZ(852 * vs);
        add(shadow);
    }
    
    @Override
    protected void doStart() {
        gate = new HouseTwoGate(this, "area2");
        streetLife.addGateLocation(gate);
    
        door = new DoorLocation(streetLife, house.door, "area2.house.door");
        streetLife.addEntranceLocation(door);
        
        streetLife.benches.add(bench);
        
        // Built after the gate, which reaches the controller only when an enter script is
        // requested, so no man may enter before this runs.
        benchDoorController = new BenchDoorController(street, bench, door, gate, fenceZBase * getVectorScale());
        benchDoorController.attach();
    }
}

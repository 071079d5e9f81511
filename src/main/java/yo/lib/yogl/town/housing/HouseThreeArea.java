/*
 * In doInit, builds the third house's yard: the house, a bench, decor and fences, each depth set
 * by pseudo-Z. In doStart, registers the gate, door entrance and bench with the street life and
 * wires a BenchDoorController to them. doStart relies on doInit having created the house, because
 * the gate and door location read house.door. The gate also reads street, so street must be
 * assigned before start.
 */
package yo.lib.yogl.town.housing;

import rs.lib.Range;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.town.bench.BenchPart;
import yo.lib.yogl.town.street.DoorLocation;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLife;

public class HouseThreeArea extends LandscapePart {
    
    /**
     * Unscaled fence z. Scaled by the vector scale, it sets both fence depth and the controller's
     * streetZ, for example 860 at scale 1.
     */
    private static int fenceZBase = 860;
    public HouseThreeHouse house;
    public BenchPart bench;
    public Street street;
    public HouseThreeGate gate;
    public DoorLocation door;
    public BenchDoorController benchDoorController;
    private StreetLife streetLife;
    
    public HouseThreeArea(StreetLife streetLife) {
        super(null);
        this.streetLife = streetLife;
    }
    
    @Override
    protected void doInit() {
        float z;
        LandscapePart part;
        house = new HouseThreeHouse("first_line_house_3", 245);
        add(house);
        house.setVisible(isVisible());
        float vs = getVectorScale();
        bench = new BenchPart("loungePlace", 245, 2);
        bench.z = 929.0968f * vs;
        // Pseudo-Z matches bench.z, the z that seat routes walk to before reaching the seat.
        bench.setPseudoZ(bench.z);
        bench.seatScreenY = 1106 * vs;
        bench.xRange = new Range(844 * vs, 873 * vs);
        add(bench);
        
        add(new StaticObjectPart("bush2", 245));
        add(new PostboxPart("postbox", 245));
        add(new StaticObjectPart("grill", 245));
        add(new StaticObjectPart("pool", 245));
        add(new StaticObjectPart("thuya4", 245));
        add(new StaticObjectPart("thuya5", 245));
        add(new StaticObjectPart("thuya6", 245));
        
        z = fenceZBase;
        part = new StaticObjectPart("fence6", 245);
        part.setPseudoZ(z * vs);
        add(part);
        
        part = new StaticObjectPart("fence7", 245);
        part.setPseudoZ(974 * vs);
        add(part);
        
        part = new StaticObjectPart("fence8", 245);
        part.setPseudoZ(z * vs);
        add(part);
        
        add(new StaticObjectPart("fence9", 245));
    }
        
    @Override
    protected void doStart() {
        gate = new HouseThreeGate(this, "area3");
        streetLife.addGateLocation(gate);
    
        door = new DoorLocation(streetLife, house.door, "area3.house.door");
        streetLife.addEntranceLocation(door);
        
        streetLife.benches.add(bench);
        
        // Built after the gate, which reaches the controller only when an enter script is
        // requested. A man entering before this line runs would find no controller.
        benchDoorController = new BenchDoorController(street, bench, door, gate, fenceZBase * getVectorScale());
        benchDoorController.attach();
    }
}

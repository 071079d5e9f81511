/*
 * Places a gate on the owner's street, at the x of the house door's enter point and at the
 * street's z1. Every entering man is handed to the owner's BenchDoorController, and no exit script
 * is given.
 */
package yo.lib.yogl.town.housing;

import rs.lib.script.Script;

import yo.lib.yogl.town.house.SimpleDoor;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.Street;

public class HouseTwoGate extends GateLocation {
    private HouseTwoArea owner;
    
    public HouseTwoGate(HouseTwoArea owner, String id) {
        super();
        
        this.owner = owner;
        this.id = id;
        
        SimpleDoor door = owner.house.door;
        Street street = owner.street;
        road = street;
        x = door.enterScreenPoint.x;
        z = street.z1;
    }

    @Override
    public Script createEnterScript(Man man) {
        return owner.benchDoorController.enter(man);
    }

    @Override
    public Script createExitScript(Man man, float z) {
        return null;
    }
}

/*
 * Ties one house door, its bench and its street gate together so men move between them. A man
 * arriving through the gate either walks to a reserved seat or goes straight in at the door. A man
 * emerging from the door either sits down or walks out to the gate. A man leaving a seat either
 * goes inside or walks back to the street. One busy flag covers the door scripts and is mirrored
 * onto the gate, and attach() must run once after construction to install the bench and door
 * handlers.
 */
package yo.lib.yogl.town.housing;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import yo.lib.yogl.town.bench.BenchLocation;
import yo.lib.yogl.town.bench.BenchPart;
import yo.lib.yogl.town.bench.BenchSeat;
import yo.lib.yogl.town.house.Door;
import yo.lib.yogl.town.man.DoorScript;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManRouteScript;
import yo.lib.yogl.town.street.DoorLocation;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.MenController;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLocation;

public class BenchDoorController {
    
    /**
     * True while a door script started here is running; it changes only through setBusy, so the
     * gate always matches it.
     */
    private boolean busy;
    public Street street;
    public BenchPart bench;
    public DoorLocation door;
    public GateLocation gate;
    /**
     * Street-side z of the yard: seat routes from the gate pass 20 to 40 units beyond it, and exit
     * scripts use it as z2.
     */
    private float streetZ;
    
    /**
     * Called when a man leaves a seat. When the door is free, a 50% draw sends him inside through
     * doorWalkRoute; otherwise benchWalkRoute takes him back to the street.
     */
    private BenchPart.ExitHandler seatExitHandler = new BenchPart.ExitHandler() {

        @Override
        public void onExit(BenchSeat seat) {
            Script script = Math.random() < .5 && !busy ? doorWalkRoute(seat) : benchWalkRoute(seat);
            seat.man.runScript(script);
        }

    };
    
    /**
     * Called when a man emerges from the house door. He is placed at the door, then either
     * reserves a seat and walks to it, or heads out toward the gate.
     */
    private DoorLocation.SpawnHandler spawnHandler = new DoorLocation.SpawnHandler() {

        @Override
        public void handleSpawn(DoorLocation door, Man man) {
            if (busy) Logger.logSevere("Door is busy");
            BenchDoorController.this.door.door.spawnMan(man);
            Script script;
            if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < .5) {
                BenchSeat seat = bench.reserveSeat(man);
                script = seatScript(seat);
            }
            else {
                script = exitScript(man);
            }
            // These listeners hold busy for the whole chosen script, on top of any listeners that
            // script sets for its own door part.
            script.onStartSignal.add(new EventListener() {
                
                @Override
                public void onEvent(Event event) {
                    setBusy(true);
                }
            });
            script.onFinishSignal.add(new EventListener() {
                
                @Override
                public void onEvent(Event event) {
                    setBusy(false);
                }
            });
            man.runScript(script);
        }

    };
    
    public BenchDoorController(Street street, BenchPart bench, DoorLocation door, GateLocation gate, float streetZ) {
        this.street = street;
        this.bench = bench;
        this.door = door;
        this.gate = gate;
        this.streetZ = streetZ;
    }
    
    /**
     * Overwrites any handler already set on the bench or the door, so only the last controller
     * attached to them takes effect.
     */
    public void attach() {
        bench.exitHandler = seatExitHandler;
        door.spawnHandler = spawnHandler;
    }
    
    /**
     * Builds the script for a man arriving through the gate. Because && binds before ||, a busy
     * door on its own forces the seat branch. Otherwise all four seat conditions, including the
     * 50% draw, must hold, or he walks straight in at the door.
     */
    public Script enter(Man man) {
        Script script;
        if (man.canSitFront && bench.isGoodCondition() && bench.haveVacantSeat() && Math.random() < .5 || busy) {
            BenchSeat seat = bench.reserveSeat(man);
            script = seatRoute(seat);
        }
        else {
            script = doorOnly(man);
        }
        return script;
    }
    
    /**
     * Walks from where the man stands to a z 20 to 40 past streetZ, then to the seat's x, then to
     * bench.z, then onto the seat; each middle point sets one coordinate. With streetZ 860 the
     * first z lies in [880, 900).
     */
    private ManRouteScript seatRoute(BenchSeat seat) {
        Man man = seat.man;

        ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
        StreetLocation p;
        
        p = new StreetLocation();
        p.z = (float)(streetZ + 20 + Math.random() * 20);
        route.add(p);

        p = new StreetLocation();
        p.x = seat.getX();
        route.add(p);
        
        p = new StreetLocation();
        p.z = bench.z;
        route.add(p);
        
        route.add(new BenchLocation(seat));
        
        ManRouteScript script = new ManRouteScript(man, route);
        script.startFromCurrentLocation = true;
        return script;
    }
    
    /**
     * Door entry for a man coming from the gate; busy is held for the whole door script.
     */
    private DoorScript doorOnly(Man man) {
        if (busy) Logger.logSevere("Door is busy");
        DoorScript script = new DoorScript(man, door);
        script.direction = 3;
        script.onStartSignal.add(new EventListener() {
        
            @Override
            public void onEvent(Event event) {
                setBusy(true);
            }
        });
        script.onFinishSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(false);
            }
        });
        return script;
    }
    
    /**
     * Route back to the street: up from the seat to bench.z - 2, across to the door's enter x,
     * then to a random street z. If the walk was not cancelled, returnToGate then sends him on.
     */
    private ManRouteScript benchWalkRoute(final BenchSeat seat) {
        final Man man = seat.man;
        Door d = door.door;
        
        ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
        StreetLocation p;
        
        p = new StreetLocation();
        p.x = seat.getX();
        p.z = bench.z;
        route.add(p);
        
        p = new StreetLocation();
        p.x = seat.getX();
        p.z = bench.z - 2;
        route.add(p);
        
        p = new StreetLocation();
        // The offset is 2 * enterRadius * (0.5 - random), which lies in (-enterRadius,
        // enterRadius]; with a radius of 8 x lands within 8 of the enter point, and with 0 exactly
        // on it.
        p.x = (float)(d.enterScreenPoint.x + (2 * d.enterRadius) * (.5 - Math.random()));
        route.add(p);
        
        p = new StreetLocation();
        p.road = street;
        p.z = street.randomiseZ();
        route.add(p);
        
        ManRouteScript script = new ManRouteScript(man, route);
        script.onFinishCallback = new Script.ScriptFinishListener() {
            
            @Override
            public void onEvent(Script s) {
                if (s.isCancelled()) return;
                returnToGate(man);
            }
        };
        return script;
    }
    
    /**
     * Uses the same first three points as benchWalkRoute. An uncancelled finish then starts a
     * direction-3 door script, as doorOnly does. Busy follows only this walk's own start and
     * finish.
     */
    private ManRouteScript doorWalkRoute(BenchSeat seat) {
        if (busy) Logger.logSevere("Door is busy");
        final Man man = seat.man;
        
        ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
        StreetLocation location;
        
        location = new StreetLocation();
        location.x = seat.getX();
        location.z = bench.z;
        route.add(location);
        
        location = new StreetLocation();
        location.x = seat.getX();
        location.z = bench.z - 2;
        route.add(location);
        
        Door d = door.door;
        location = new StreetLocation();
        location.x = (float)(d.enterScreenPoint.x + (2 * d.enterRadius) * (.5 - Math.random()));
        route.add(location);
        
        ManRouteScript script = new ManRouteScript(man, route);
        script.onFinishCallback = new Script.ScriptFinishListener() {
            
            @Override
            public void onEvent(Script s) {
                if (s.isCancelled()) return;
                
                DoorScript script = new DoorScript(man, door);
                script.direction = 3;
                man.runScript(script);
            }
        };
        script.onStartSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(true);
            }
        });
        script.onFinishSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(false);
            }
        });
        return script;
    }
    
    /**
     * Sequence for a man leaving the house to sit: a door script with z2 = bench.z that holds busy
     * while it runs, then a walk to the seat's x and onto the seat.
     */
    private SequenceScript seatScript(BenchSeat seat) {
        if (busy) Logger.logSevere("Door is busy");
        Man man = seat.man;

        SequenceScript s = new SequenceScript();
        
        DoorScript insideScript = new DoorScript(man, door);
        insideScript.direction = 4;
        insideScript.z2 = bench.z;
        insideScript.onStartSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(true);
            }
        });
        insideScript.onFinishSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(false);
            }
        });
        s.add(insideScript);

        ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
        StreetLocation p;
        
        p = new StreetLocation();
        p.x = seat.getX();
        route.add(p);
        

        route.add(new BenchLocation(seat));

        ManRouteScript routeScript = new ManRouteScript(man, route);
        routeScript.startFromCurrentLocation = true;
        s.add(routeScript);
        return s;
    }
    
    /**
     * Door exit toward the street with z2 = streetZ. An uncancelled finish clears busy and starts
     * the walk from the gate; a cancelled one returns early and leaves busy to any other finish
     * listener.
     */
    private Script exitScript(final Man man) {
        if (busy) Logger.logSevere("Door is busy");
        DoorScript script = new DoorScript(man, door);
        script.direction = 4;
        script.z2 = streetZ;
        script.onStartSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                setBusy(true);
            }
        });
        
        script.onFinishSignal.add(new EventListener() {
            
            @Override
            public void onEvent(Event event) {
                Script.ScriptEvent se = (Script.ScriptEvent)event;
                if (se.script.isCancelled()) return;
                setBusy(false);
                returnToGate(man);
            }
        });
        return script;
    }
    
    /**
     * Gets a random finish for this gate from the man's MenController, routes from the gate to it
     * with that controller's router, and runs the route. A finish equal to the gate is logged, but
     * the route is still built.
     */
    private void returnToGate(Man man) {
        MenController c = man.getStreetLife().getMenController();
        
        StreetLocation finish = c.randomiseRouteFinish(man, gate);
        if (finish == gate) Logger.logSevere("start == finish");
        ArrayList<StreetLocation> route = new ArrayList<StreetLocation>();
        c.getRouter().buildRoute(gate, finish, route);
        man.runScript(new ManRouteScript(man, route));
    }
    
    /**
     * Repeated values are ignored, so the gate hears only real changes.
     */
    private void setBusy(boolean value) {
        if (busy == value) return;
        busy = value;
        updateBusy();
    }
    
    private void updateBusy() {
        gate.setBusy(busy);
    }
}

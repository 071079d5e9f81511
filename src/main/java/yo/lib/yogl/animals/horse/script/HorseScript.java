/*
 * Base for the horse scripts: it accepts only a Horse and casts myActor back to Horse.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.actor.ActorScript;

import yo.lib.yogl.animals.horse.Horse;

public class HorseScript extends ActorScript {
	
	public HorseScript(Horse horse) {
		super(horse);
		
	}
	
	public Horse getHorse(){
		return (Horse)myActor;
	}
	
}

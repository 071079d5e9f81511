/*
 * An event that carries a Thunderbolt, typed by one of four string constants: the bolt's start,
 * flash start, flash end or finish.
 */
package yo.lib.yogl.stage.model.thunder;

import rs.lib.event.Event;

public class ThunderboltEvent extends Event {
    public static final String START = "boltStart";
    public static final String FLASH_START = "boltFlashStart";
    public static final String FLASH_END = "boltFlashEnd";
    public static final String FINISH = "boltFinish";
    private Thunderbolt myBolt;

    public ThunderboltEvent(String type, Thunderbolt bolt) {
        super(type);
        myBolt = bolt;
    }

    public Thunderbolt getBolt() {
        return myBolt;
    }
}

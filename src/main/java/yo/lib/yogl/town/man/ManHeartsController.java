/*
 * Animates hearts that rise from a man's head, grow and fade. start records the head height and
 * spawns the first heart. Each tick then moves, scales and fades the live hearts, removes any that
 * are fully faded, and counts down 1500 units of dt to the next spawn.
 */
package yo.lib.yogl.town.man;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.DisplayObject2;
import rs.lib.util.RandomUtil;

public class ManHeartsController {

	private ArrayList<DisplayObject> myHearts = new ArrayList<DisplayObject>();
	private Man myMan;
	private boolean myIsRunning = false;
	private float mySpawnTimer = -1;
	private float myYSpeed = 1;
	private float myScaleSpeed = 1;
	private float myBaseY;
	
	public ManHeartsController (Man man) {
		myMan = man;
		
		myYSpeed = myMan.getLandscape().getVectorScale()*0.01f*1.5f;
		myScaleSpeed = 1 / 20000f;
	}
	
	public void start() {
        // Element 5 of the head display's custom transform becomes the base Y from which spawn
        // positions and fade heights are measured.
        myBaseY = ((DisplayObjectContainer)myMan.getBody().getCurrentArmature().findBone("Head").getDisplay()).getCustomTransform()[5];

        myIsRunning = true;
        
        scheduleNextSpawn();		
		spawn();
	}
	
	public void tick (float dt) {
		if (!myIsRunning) return;
		
		float vs = myMan.getLandscape().getVectorScale();
		
		for (int i = 0, n = myHearts.size(); i < n; i++) {
			DisplayObject h = myHearts.get(i);
			
			h.setY(h.getY() - myYSpeed*dt);

			float s = h.getScaleX() + myScaleSpeed * dt;
			h.setScaleX(s);
			h.setScaleY(s);
			
			float alpha = 1;
			
			// fade out above the head
			float minY = myBaseY - 40*vs;
			if (h.getY() < minY) {
				float k = 20*vs;				
				alpha = (k - (minY - h.getY()))/k;
			}
			
			if (alpha < 0) {
				myHearts.remove(i);
				// Stepping i and n back keeps the heart that shifted into this slot from being
				// skipped.
				i--;
				n--;
				myMan.getContainer().removeChild(h);
				alpha = 0;
			}
			
			h.setAlpha(alpha);
		}
		
		// A timer of -1 means no spawn is pending; it is reset to 1500 right after each spawn.
		if (mySpawnTimer != -1) {
			mySpawnTimer -= dt;
			
			if (mySpawnTimer < 0) {
				spawn();
				mySpawnTimer = -1;
				scheduleNextSpawn();
			}
		}
	}
	
	private void scheduleNextSpawn () {
		mySpawnTimer = 1.5f * 1000f;
	}
	
	private void spawn() {
		float vs = myMan.getLandscape().getVectorScale();

		DisplayObject2 h = (DisplayObject2)myMan.getLandscape().getYoStage().getTextureController().landscapeShareTask.getSpriteTree().createDisplayObject("Heart");
		h.setPivotX(h.getWidth()/2);
		
		float sc = 0.8f*vs;
		h.setScaleX(sc);
		h.setScaleY(sc);
		
		myMan.getContainer().addChild(h);
		myHearts.add(h);
		
		h.setAlpha(RandomUtil.randomFloat(0.5f, 1));
		h.setX(RandomUtil.randomFloat(-4, 4)*vs);
		h.setY(myBaseY - vs*4);
	}
	
	public void dispose() {
		
	}
	
}

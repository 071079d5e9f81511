/*
 * Builds and holds an animated animal, a horse or a cow by role, as an Actor whose content is a
 * TrackStack. createHorseSource loads each track's numbered frames from an atlas, using a per-role
 * table of frame counts, and sets pivots by role and screen density. The constructor wraps such
 * animations in a stack that starts on the head-down track. The scripts drive the stack through
 * the public headDown and firstLeg fields, and those two fields also choose the stop track.
 */
package yo.lib.yogl.animals.horse;

import java.util.ArrayList;

import rs.lib.ScreenInfo;
import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;
import rs.lib.util.TextUtil;
import rs.lib.actor.Actor;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackScript;
import rs.lib.view.box.HorseSource;
import rs.lib.view.box.TrackStack;
import rs.lib.texture.TextureAtlas;

import yo.lib.yogl.animals.horse.script.HorseStopScript;

public class Horse extends Actor{
	/**
	 * Track geometry is in pixels at twenty per meter, so both body widths come to 2.5 * 20 = 50.
	 */
	public static final float PIXELS_PER_METER = 20;
	public static final float BODY_TURN_WIDTH = 2.5f * PIXELS_PER_METER;
	public static final float BODY_WIDTH = 2.5f * PIXELS_PER_METER;
	public static int ROLE_COUNT = 2;
	public static final int ROLE_HORSE = 0;
	public static final int ROLE_COW = 1;
	public static final String WALK = "walk";
	public static final int WALK_FRAME_COUNT = 33;
	public static final String WALK_HEAD_DOWN = "walk_head_down";
	public static final int WALK_HEAD_DOWN_FRAME_COUNT = 81;
	public static final String TURN = "turn";
	public static final String START_WALK_LEFT = "start_walk_left";
	public static final String START_WALK_RIGHT = "start_walk_right";
	public static final String START_WALK_HEAD_DOWN_LEFT = "start_walk_head_down_left";
	public static final String START_WALK_HEAD_DOWN_RIGHT = "start_walk_head_down_right";
	public static final String STOP_WALK_LEFT = "stop_walk_left";
	public static final String STOP_WALK_RIGHT = "stop_walk_right";
	public static final String STOP_WALK_HEAD_DOWN_LEFT = "stop_walk_head_down_left";
	public static final String STOP_WALK_HEAD_DOWN_RIGHT = "stop_walk_head_down_right";
	public static final String GRAZE_LEFT = "graze_left";
	public static final String GRAZE_RIGHT = "graze_right";
	public static final String HEAD_DOWN = "head_down";
	/**
	 * All fourteen track names; each per-role table below lists the same fourteen names in another
	 * order.
	 */
	public static final String[] TRACK_NAMES = new String[] {
		WALK, WALK_HEAD_DOWN, TURN, START_WALK_LEFT, START_WALK_RIGHT,
		START_WALK_HEAD_DOWN_LEFT, START_WALK_HEAD_DOWN_RIGHT,
		STOP_WALK_LEFT, STOP_WALK_RIGHT, STOP_WALK_HEAD_DOWN_LEFT, STOP_WALK_HEAD_DOWN_RIGHT,
		GRAZE_LEFT, GRAZE_RIGHT, HEAD_DOWN
	};
	
	/**
	 * Frame counts per track for the horse; createHorseSource requests exactly this many numbered
	 * frames from the atlas for each track.
	 */
	public static final TrackInfo[] HORSE_TRACKS_INFO = new TrackInfo[] {
			new TrackInfo(GRAZE_LEFT, 81),
			new TrackInfo(GRAZE_RIGHT, 81),
			new TrackInfo(HEAD_DOWN, 21),
			new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 25),
			new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 24),
			new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 25),
			new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 25),
			new TrackInfo(START_WALK_LEFT, 16),
			new TrackInfo(START_WALK_RIGHT, 16),	
			new TrackInfo(STOP_WALK_LEFT, 16),
			new TrackInfo(STOP_WALK_RIGHT, 15),
			new TrackInfo(TURN, 161),
			new TrackInfo(WALK, WALK_FRAME_COUNT),
			new TrackInfo(WALK_HEAD_DOWN, WALK_HEAD_DOWN_FRAME_COUNT)
	};
	public static final TrackInfo[] COW_TRACKS_INFO = new TrackInfo[] {
		new TrackInfo(GRAZE_LEFT, 51),
		new TrackInfo(GRAZE_RIGHT, 51),
		new TrackInfo(HEAD_DOWN, 21),
		new TrackInfo(START_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(START_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_LEFT, 31),
		new TrackInfo(STOP_WALK_HEAD_DOWN_RIGHT, 31),
		new TrackInfo(START_WALK_LEFT, 15),
		new TrackInfo(START_WALK_RIGHT, 15),	
		new TrackInfo(STOP_WALK_LEFT, 29),
		new TrackInfo(STOP_WALK_RIGHT, 29),
		new TrackInfo(TURN, 283),
		new TrackInfo(WALK, 49),
		new TrackInfo(WALK_HEAD_DOWN, 101)
	};
	
	public TextureRegion debugTexture;
	private int myRole = 0;
	
	/**
	 * Pose state shared with the scripts: headDown is set when a head script completes. Scripts
	 * add a stop step only while firstLeg is nonzero; a firstLeg of 1 selects the left stop and
	 * graze variants, and any other value selects the right ones.
	 */
	public boolean headDown = false;
	public int firstLeg = 0;
	public float vectorScale = 1;

	public Horse(int role, FrameAnimation[] ttt){
		super(createTrackStack(ttt));
		myRole = role;
	}

	/**
	 * Static because it runs inside the super() call, before the instance exists; the new stack
	 * starts on HEAD_DOWN.
	 */
	private static TrackStack createTrackStack(FrameAnimation[] ttt){
		TrackStack trackStack = new TrackStack(ttt);
		trackStack.name = "horse_track_stack";
		trackStack.selectTrackByName(HEAD_DOWN);
		return trackStack;
	}
	
	@Override
	protected void doBeforeChildrenDispose() {
		getTrackStack().dispose();
	}

	
	public void stop(){
		HorseStopScript script = new HorseStopScript(this); 
		runScriptSmooth(script);
	}
	public TrackStack getTrackStack(){
		return (TrackStack)myContent;
	}
	
	/**
	 * Chooses among four stop tracks, for example head down with firstLeg 1 gives
	 * STOP_WALK_HEAD_DOWN_LEFT, and head up with firstLeg 2 gives STOP_WALK_RIGHT.
	 */
	public TrackScript createStopTrackScript(){
		String trackName;
		if(headDown) trackName = firstLeg== 1 ? STOP_WALK_HEAD_DOWN_LEFT : STOP_WALK_HEAD_DOWN_RIGHT; else
		trackName = firstLeg == 1 ?	STOP_WALK_LEFT : STOP_WALK_RIGHT;
		Track track = getTrackStack().selectTrackByName(trackName);
		return new TrackScript(track);
	}
	
	public int getRole(){
		return myRole;
	}
	
	public static HorseSource createHorseSource(int role, TextureAtlas textureAtlas){
		// A missing atlas yields null instead of a source.
		if(textureAtlas == null) return null;
		ArrayList<FrameAnimation> ttList = new ArrayList<FrameAnimation>();
		TrackInfo[] trackInfos = null;
		// Only ROLE_HORSE and ROLE_COW select a frame table.
		if(role == ROLE_HORSE) trackInfos = HORSE_TRACKS_INFO; else
		if(role == ROLE_COW) trackInfos = COW_TRACKS_INFO;
		for(int k=0; k < trackInfos.length; k++){
			TrackInfo trackInfo = trackInfos[k];
			int nframes = trackInfo.nframes;
			TextureRegion[] animTextures = new TextureRegion[nframes];
			for(int i = 0; i < nframes; i++){
				// Frame names join the track name, an underscore and TextUtil.twoDigits of the
				// index, for indices 0 to nframes - 1.
				String numberedFrame = trackInfo.name + "_" + TextUtil.twoDigits(i);
				TextureRegion txtrRegion = textureAtlas.createTextureRegion(numberedFrame);
				animTextures[i] = txtrRegion;
			}
			FrameAnimation tt = new FrameAnimation(animTextures);
			tt.name = trackInfo.name;
			float scale = 1;
			// The first frame's texture uploadHeight is read as a density; -1 keeps scale at 1,
			// and any other value gives that density's scale relative to density 1.
			int density = animTextures[0].getTexture().uploadHeight;
			if(density != -1) scale = ScreenInfo.getDensityScale(density)/ScreenInfo.getDensityScale(1);
			if(role == ROLE_HORSE){
				// At scale 1, ts is 0.5, so the horse pivot is 57/2*0.5 = 14.25 by 112/2*0.5 = 28,
				// and the turn track shifts x by 11*0.5 = 5.5.
				float ts = 0.5f * scale;
				tt.setPivotX(57f/2*ts);
				tt.setPivotY(112f/2*ts);
				if(trackInfo.name == TURN) tt.setPivotX(tt.getPivotX() + 11*ts);
			}
			else if(role == ROLE_COW) {
				// At scale 1, ts is 0.25, so the cow pivot is 236/4*0.25 = 14.75 by 320/4*0.25 =
				// 20, and the turn track moves by +8 in x and -0.5 in y.
				float ts = 0.25f * scale;			
				tt.setPivotX(236f/4*ts);
				tt.setPivotY(320f/4*ts);
				if(trackInfo.name == TURN) {
					tt.setPivotX(tt.getPivotX() + 32*ts);
					tt.setPivotY(tt.getPivotY() - 2*ts);
				}
			}
			
			ttList.add(tt);
		}
		
		return new HorseSource(ttList.toArray(new FrameAnimation[ttList.size()]));
	}
	
	public static String getRoleName(int role){
		// Any role other than ROLE_HORSE is named cow.
		return role == ROLE_HORSE ? "horse" : "cow";
	}
	
	/**
	 * Pairs a track name with the number of frames loaded for it.
	 */
	public static class TrackInfo{

		public String name;
		public int nframes;
		public TrackInfo(String name, int nframes) {
			this.name = name;
			this.nframes = nframes;
		}
		
	}
	
}

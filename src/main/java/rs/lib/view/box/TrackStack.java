/*
 * Holds Tracks keyed by name, and of their animations only the selected one is a child of this
 * container. A selection may name a track not added yet; addTrack shows that track once it
 * arrives. Switching the selection stops and removes the old animation before adding the new one.
 * removeAll, also run before the container's children are disposed, detaches the shown animation,
 * disposes every track and drops the map.
 */
package rs.lib.view.box;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.FrameAnimation;
import rs.lib.util.CoreUtil;

public class TrackStack extends DisplayObjectContainer
{
	private boolean selectionLocked;
	private HashMap<String, Track> tracksByName;
	private String selectedName;

	public TrackStack (FrameAnimation[] arr)
	{
		super();
			
		selectionLocked = false;
		tracksByName = new HashMap<String, Track>();
			
		if (arr != null) addTracks(arr);
	}
		
	@Override
	protected void doBeforeChildrenDispose ()
	{
		removeAll();
	}

	public void addTracks (FrameAnimation[] arr)
	{
		int len = arr.length;
		for (int i = 0; i < len; i++)
		{
			FrameAnimation animation = arr[i];
			Track track = new Track(animation);
			addTrack(track);
		}
	}
		
	public void addTrack (Track t)
	{
		if (t == null)
		{
			Logger.logSevere("TrackStack.add(), track missing");
			return;
		}
			
		String name = t.getName();
		if (name == null)
		{
			Logger.logSevere("TrackStack.add(), name missing, track.mc=" + t.
				getAnimation());
			return;
		}
			
		Track track1 = tracksByName.get(name);
		if (track1 != null)
		{
			Logger.logSevere("TrackStack.add(), track is already added, name=" +
				name);
			return;
		}
			
		tracksByName.put(name, t);
			
		if (CoreUtil.equalsNullSafe(selectedName, name)) addChild(t.getAnimation());
	}
		
	public void removeAll ()
	{
		if (tracksByName == null)
		{
			Logger.logSevere("TrackStack.removeAll(), myNameToTrack==null");
			return;
		}
			
		Track t = getSelectedTrack();
		if (t != null) removeChild(t.getAnimation());

		for (String key : tracksByName.keySet())
		{
			t = tracksByName.get(key);
			if (t == null) continue;
				
			FrameAnimation animation = t.getAnimation();
				
			t.dispose();
			animation.setThread(this.getThread());
		}

		tracksByName.clear();
		// Once the map is gone, a second removeAll only logs.
		tracksByName = null;
	}
		
	public void selectTrack (Track track)
	{
		selectTrackByName(track.getName());
	}
		
	public Track selectTrackByName (String name)
	{
		if (selectionLocked) return null;
			
		// Reselecting the current name returns its track and leaves the children as they are.
		if (CoreUtil.equalsNullSafe(selectedName, name)) return tracksByName.get(selectedName);
			
		// remove current mc, if it exists
		if (selectedName != null)
		{
			Track track = tracksByName.get(selectedName);
			// A selected name that has no track has nothing to remove.
			if (track == null)
			{
				Logger.logSevere("TrackStack.selectTrackByName(), not found, name=" +
					selectedName);
			}
			else
			{
				track.setPlaying(false);
				removeChild(track.getAnimation());
			}
		}
			
		// The name is stored even when no track has it yet, so a later addTrack with that name
		// shows it; null clears the selection.
		selectedName = name;
			
		if (selectedName == null) return null;

		// add new mc, if it exists in binding collection
		Track t = tracksByName.get(selectedName);
		if (t == null) return null;
			
		addChild(t.getAnimation());
			
		return t;
	}
		
	public Track getSelectedTrack ()
	{
		if (selectedName == null) return null;
			
		return tracksByName.get(selectedName);
	}

	public Track getTrackByName (String name)
	{
		return tracksByName.get(name);
	}
}

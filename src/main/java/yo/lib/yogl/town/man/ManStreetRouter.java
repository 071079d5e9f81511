/*
 * Plans a walking route across a town grid of streets and avenues and returns the ordered
 * StreetLocations a figure passes through, with turns carrying the direction code to walk in.
 * buildRoute swaps gate endpoints for plain locations on the same street and puts the gates back
 * at the ends. buildStreetRoute either links two points on one road or runs a level-by-level
 * search in which visitRoad grows a tree of StreetPathNodes over crossing roads. A randomly chosen
 * winner is then walked back through its parents to form the route. The search state lives in
 * fields that are reset on each search.
 */
package yo.lib.yogl.town.man;

import java.util.ArrayList;

import rs.lib.Logger;

import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.street.Avenue;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.Intersection;
import yo.lib.yogl.town.street.Road;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLife;
import yo.lib.yogl.town.street.StreetLocation;
import yo.lib.yogl.town.street.StreetPathNode;

public class ManStreetRouter {
	/**
	 * Slack over the best distance found so far: with a best of 40, nodes up to 55 are still kept,
	 * so near-equal alternatives remain candidates.
	 */
	private static final float MAX_DISTANCE_OVERHEAD = 15;
	
	private ArrayList<StreetPathNode> myWinnerNodes = new ArrayList<StreetPathNode>();
	private ArrayList<StreetPathNode> myCurrentLeafNodes = new ArrayList<StreetPathNode>();
	private StreetLocation myTarget;
	private float myBestDistance;
	private StreetLife myMap;
	private ArrayList<StreetLocation> myRoute;

	
	public ManStreetRouter(StreetLife map) {
		myMap = map;
	}

	
	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish) {
		return buildRoute(start, finish, null);
	}
	

			
	public ArrayList<StreetLocation> buildRoute(StreetLocation start, StreetLocation finish, ArrayList<StreetLocation> route) {
		// A caller's list is reused and emptied, and the same list is returned.
		myRoute = (route == null ? new ArrayList<StreetLocation>() : route);
		myRoute.clear(); 
		
		StreetLocation realStart = start;
		// A gate start becomes a plain location on its street at the same x with a randomised z,
		// and the gate itself is put back at the front after routing; its road must be a Street
		// because of the cast.
		if(start instanceof GateLocation) {
			realStart = new StreetLocation();
			Street s = (Street) start.road;
			realStart.road = s;
			realStart.x = start.x;
			realStart.z = s.randomiseZ();
		}
		StreetLocation realFinish = finish;
		// A gate finish is likewise replaced by a plain location at its x on the same street, and
		// the gate is appended after routing.
		if(finish instanceof GateLocation) {
			realFinish = new StreetLocation();
			realFinish.road = (Street) finish.road;
			realFinish.x = finish.x;			
		}
		
		buildStreetRoute(realStart, realFinish);
		
		if(start != realStart)
			myRoute.add(0, start);		
		if(finish != realFinish)
			myRoute.add(finish);
		return myRoute;
	}
	
	
	private void buildStreetRoute(StreetLocation start, StreetLocation finish) {			
		Road startRoad = start.road;
		Road finishRoad = finish.road;
		
		// On a shared road the route is just start and finish. Direction codes: on a street 2
		// means x increases and 1 means it decreases; on an avenue 3 means z increases and 4 means
		// it decreases.
		if(startRoad == finishRoad) {
			myRoute.add(start);
			if(start.road instanceof Street)
				start.direction = (finish.x > start.x ? 2 : 1);
			if(start.road instanceof Avenue)
				start.direction = (finish.z < start.z ? 4 : 3);
			myRoute.add(finish);
			return;
		}		
		
		myTarget = finish;
		myWinnerNodes.clear();
		myBestDistance = Float.MAX_VALUE;
		myCurrentLeafNodes.clear();		
		
		// Root of the search tree; its position is measured along its own road, x on a street and
		// z on an avenue.
		StreetPathNode startNode = new StreetPathNode(null);
		startNode.road = start.road;
		if(start.road instanceof Street) {
			startNode.position = start.x;
			visitRoad(startNode);				
		} else 
			if(start.road instanceof Avenue) {
				startNode.position = start.z; //due to fact this road is an avenue
				visitRoad(startNode);				
			}					
		
		// Breadth-first by level: each pass expands only the leaves present when it began, while
		// children go to the back of the list; at most 100 levels are processed.
		int i = 100;		
		while(myCurrentLeafNodes.size() != 0) { //loop by all branches
			int levelSize = myCurrentLeafNodes.size();
			for(int j = 0; j < levelSize; j++)
				visitRoad(myCurrentLeafNodes.remove(0));
			i--;
			if(i == 0) {
				Logger.logSevere("ManStreetRouter.buildStreetRoute(), too many loops");
				break;				
			}
		}
		
		if(myWinnerNodes.size() == 0)
			return;
		
		// Any winner inside the slack may be picked, so repeated calls between the same points can
		// give different routes.
		StreetPathNode currPathNode = myWinnerNodes.get((int)(Math.random()*myWinnerNodes.size()));
		StreetPathNode prevPathNode = null;
		StreetLocation prevLocation = null;
		i = 100;
		// Walks from the winner up to the root, prepending, so the list ends in start-to-target
		// order; each location holds only its road plus, at turns, a direction.
		for(StreetPathNode pathNode = currPathNode; pathNode != null; pathNode = pathNode.parent) {
			StreetLocation loc = createLocationFromPathNode(pathNode);
			if(prevPathNode != null) {
				// Street after avenue: the avenue node's position is the z where it was entered,
				// so below the next street's z2 means walking up (3), otherwise down (4).
				if(prevPathNode.road instanceof Street && pathNode.road instanceof Avenue) {
					Street st = (Street)prevPathNode.road;
					loc.direction = (pathNode.position < st.z2 ? 3 : 4);
				} else				
				if(prevPathNode.road instanceof Avenue && pathNode.road instanceof Street) {
					// Avenue after street: the street node's position is the x where it was
					// entered, and comparing it with the avenue's x1 gives 2 or 1; if the avenue
					// is the target road, its location's direction comes from the target z against
					// the street's z2.
					Avenue av = (Avenue)prevPathNode.road;
					Street st = (Street)pathNode.road;
					loc.direction = (pathNode.position < av.x1 ? 2 : 1);
					float z = st.z2;
					if(prevPathNode.road == myTarget.road)
						prevLocation.direction = (myTarget.z > z ? 3 : 4);
				}								
			}
			myRoute.add(0, loc);
			i--;
			if(i == 0) {
				Logger.logSevere("too many cycles");
				break;				
			}
			prevLocation = loc;
			prevPathNode = pathNode;
		}
		
		// The root's location stands for the start road; start replaces it, inheriting its
		// direction, and the target is appended.
		start.direction = myRoute.remove(0).direction;
		myRoute.add(0, start);
		myRoute.add(myTarget);
		
	}
	

		
	
	private StreetLocation createLocationFromPathNode(StreetPathNode pathNode) {
		StreetLocation loc = new StreetLocation();
		loc.road = pathNode.road;
		return loc;
	}


	/**
	 * Records the node as a winner when it reaches the target road,
	 * otherwise queues new leaf nodes for the roads crossing this one.
	 * @param pathNode
	 */
	private void visitRoad(StreetPathNode pathNode) {				
		if(pathNode.road instanceof Street) {
			Street street = (Street)pathNode.road;
			// Reaching the target road adds the remaining stretch to the target's resolved
			// position; nodes beyond the slack over the best are dropped, and others become
			// winners.
			if(myTarget.road != null && myTarget.road == street) {
				//we meet in the middle we have a winner node
				pathNode.distance += Math.abs(pathNode.position - myTarget.resolvePosition());
					if(pathNode.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
						return;
					myWinnerNodes.add(pathNode);
					if(pathNode.distance < myBestDistance)
						myBestDistance = pathNode.distance;
					return;
			}
			//intersections	go via avenue to destination
			float visitStartPosition = pathNode.position;			
			// Each crossing avenue not already on this branch becomes a child at this street's z2,
			// costing the x distance from the current position to where the avenue meets the
			// street.
			for(int i = 0, counter = street.intersections.size(); i < counter; i++) {				
				Intersection ins = street.intersections.get(i);
				Avenue newAvenue = myMap.avenues.get(ins.avenueIndex);
				if(haveRoadUpTree(pathNode.parent, newAvenue))
					continue;
				float distance = newAvenue.getXForZ(street.z2); 
				StreetPathNode someNode = new StreetPathNode(pathNode);
				someNode.road = newAvenue;
				someNode.distance = pathNode.distance + Math.abs(distance - visitStartPosition);
				someNode.position = street.z2;
				// Exceeding the slack returns from the whole method, so later intersections of
				// this road are not queued either.
				if(someNode.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
					return;
				myCurrentLeafNodes.add(someNode);				
			}
		} else				
		if(pathNode.road instanceof Avenue) {
			Avenue avenue = (Avenue)pathNode.road;
			if(myTarget.road != null && myTarget.road == avenue) {
				//we meet in the middle we have a winner node
				pathNode.distance += Math.abs(pathNode.position - myTarget.resolvePosition());
					if(pathNode.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
						return;
					if(pathNode.distance < myBestDistance)
						myBestDistance = pathNode.distance;
					myWinnerNodes.add(pathNode);
					return;
			}
			//intersections	go via avenue to destination
			float visitStartPosition = pathNode.position;
			for(int i = 0, counter = avenue.intersections.size(); i < counter; i++) {				
				Intersection ins = avenue.intersections.get(i);				
				Street newStreet = myMap.streets.get(ins.streetIndex);				
				// Car streets are never entered.
				if(newStreet instanceof CarStreet)
					continue;
				if(haveRoadUpTree(pathNode.parent, newStreet))
					continue;
				// On an avenue the cost is the z distance to the crossing street, and the child's
				// position is the avenue's x1.
				float distance = newStreet.z2; 
				StreetPathNode someNode = new StreetPathNode(pathNode);
				someNode.road = newStreet;
				someNode.distance = pathNode.distance + Math.abs(distance - visitStartPosition);
				someNode.position = avenue.x1;				
				if(someNode.distance > myBestDistance + MAX_DISTANCE_OVERHEAD)
					return;
				myCurrentLeafNodes.add(someNode);				
			}			
		}		
	}


	/**
	 * Checks the node and its ancestors for the road so a branch cannot revisit one; after 100
	 * steps it logs and reports false.
	 */
	private static boolean haveRoadUpTree(StreetPathNode pathNode, Road road) {
		int i = 100;
		while(pathNode != null) {
			if(pathNode.road == road)
				return true;
			pathNode = pathNode.parent;
			i--;
			if(i == 0) {
				Logger.logSevere("too many cycles");
				break;				
			}
		}
		return false;
	}


	/**
	 * Joins each location's toString with newlines and no trailing newline; an empty route gives
	 * an empty string.
	 */
	public static String formatRoute(ArrayList<StreetLocation> route) {
		String res = "";
		for(int i = 0, counter = route.size(); i < counter; i++) {			
			StreetLocation loc = route.get(i);
			if(res != "")
				res += "\n";
			res += loc.toString();
		}
		return res;
	}

}

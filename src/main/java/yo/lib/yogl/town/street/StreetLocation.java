/*
 * A route point on a road, with an id for lookup and x, y and z left NaN until set. On a Street,
 * resolvePosition returns x1 for anchor ID_START, x2 for ID_END and x otherwise; on any other
 * road, or none, it returns z.
 */
package yo.lib.yogl.town.street;

public class StreetLocation{
	
	public static final int ID_START = 1;
	public static final int ID_END = 2;
	
	public String id = null;
	public Road road = null;
	public StreetLane lane = null;

	public int anchor = -1;
	
	public float x = Float.NaN;
	public float y = Float.NaN;
	public float z = Float.NaN;
	
	public int direction = 0;
	
	public Boolean bigThreat = false;
	
	public static StreetLocation poi(String id, float x){
		StreetLocation poi = new StreetLocation();
		poi.id = id;
		poi.x = x;
		return poi;
	}
	
	/**
	 * For example, anchor ID_END with x = 40 still returns the street's x2.
	 */
	public float resolvePosition(){
		
		if(road instanceof Street){
			if(anchor == StreetLocation.ID_START)
				return road.x1;
			else if(anchor == StreetLocation.ID_END)
				return road.x2;
			else
				return x;
		}else{
			return z;
		}
	}
	
	@Override
	public String toString() {
		String result = "";
		
		if(road instanceof Street)
			result = "street, id=" + road.id + ", x=" + x + ", anchor=" + anchor + ", direction=" + direction;
		else if(road instanceof Avenue)
			result = "avenue, id=" + road.id + ", z=" + z + ", anchor=" + anchor + ", direction=" + direction;
		
		
		return result;
	}
}

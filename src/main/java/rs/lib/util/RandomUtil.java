/*
 * Random values in ranges, random array picks and weighted picks, all built on Math.random. Range
 * and number methods accept a seed in [0,1) that replaces the random draw; NaN means draw a fresh
 * random number, which lets callers get repeatable results from a seed such as
 * getMinuteIntervalSeed's. Weighted picks walk the weights, subtracting each from a random point
 * in [0, sum) and taking the first entry that brings it to zero or below.
 */
package rs.lib.util;

import java.util.List;

import rs.lib.Logger;
import rs.lib.Range;

public class RandomUtil {
	
	/**
	 * Returns a seed that stays constant within each minuteStep interval of the day.
	 */
	public static float getMinuteIntervalSeed(long millis, float minuteStep){
		// Minutes into the UTC day, floored to a minuteStep boundary and divided by 1440; 125
		// minutes with step 15 gives 120/1440.
		float seed2 = (float)(Math.floor ( (millis%(24*60*60*1000)/(60*1000.0f))/minuteStep ) * minuteStep / (24*60f));
		// Non-negative millis stay within [0,1); negative millis give a negative remainder in
		// Java, and such values are logged.
		if (seed2<0 || seed2>1)
			Logger.logSevere("getMinuteIntervalSeed(), unexpected seed value"
					+ ", seed = " + seed2);
		return seed2;
	}
	
	public static float randomValue(Range range){
		return RandomUtil.randomValue(range, Float.NaN);
	}
	
	public static float randomValue(Range range, float seed){
		if (Float.isNaN(seed)) seed = (float)Math.random();
		// The seed is mapped linearly onto the range, so a range of 10..20 with seed 0.25 gives
		// 12.5.
		return range.getMin() + seed*(range.getMax()-range.getMin());
	}
	
	public static float randomFloat(float minValue, float maxValue){
		return RandomUtil.randomFloat(minValue, maxValue, Float.NaN);
	}
	
	public static float randomFloat(float minValue, float maxValue, float seed){
		if (Float.isNaN(seed)) seed = (float)Math.random();
		return minValue + seed*(maxValue-minValue);
	}
	
	public static int randomInt(int minValue, int maxValue){
		return RandomUtil.randomInt(minValue, maxValue, Float.NaN);
	}
	
	public static int randomInt(int minValue, int maxValue, float seed){
		// maxValue+1 makes the maximum reachable: for 1..3 with seed 0.99, 1 + 0.99*3 = 3.97,
		// which floors to 3. A seed of exactly 1 gives maxValue+1.
		float value = RandomUtil.randomFloat(minValue, maxValue+1, seed);
		return (int)Math.floor(value);
	}
	
	public static long randomLong(Range range){
		// Range bounds are cut to long and the result passes through the int-returning overload.
		return RandomUtil.randomInt((long) range.getMin(), (long) range.getMax());
	}
	
	public static int randomInt(long minValue, long maxValue){
		return RandomUtil.randomInt(minValue, maxValue, Float.NaN);
	}
	
	public static int randomInt(long minValue, long maxValue, float seed){
		// The long bounds are widened to float in randomFloat, so very large values lose
		// precision.
		float value = RandomUtil.randomFloat(minValue, maxValue+1, seed);
		return (int)Math.floor(value);
	}
	
	public static Object pickRandom(Object[] a){
		int i = RandomUtil.randomIndex(a);
		return a[i];
	}

	public static String pickRandom(String[] a){
		// The cast picks the Object[] overload of randomIndex rather than the String[] one.
		int i = RandomUtil.randomIndex((Object[]) a);
		return a[i];
	}
	
	public static int randomIndex(Object[] a){
		// Gives an index in [0, length); for an empty array it gives 0, and the caller's lookup
		// then throws.
		return (int)Math.floor(Math.random()*a.length);
	}

	public static int pickRandomInt(int[] a){
		int i = RandomUtil.randomIndex(a);
		return a[i];
	}
	
	public static int randomIndex(int[] a){
		return (int)Math.floor(Math.random()*a.length);
	}
	
	public static String pickRandomString(String[] a){
		int i = RandomUtil.randomIndex(a);
		return a[i];
	}

	public static int randomIndex(String[] a){
		return (int)Math.floor(Math.random()*a.length);
	}

	public static int pickWeightedIndex (float[] a){
		return RandomUtil.pickWeightedIndex(a, Float.NaN);
	}
	
	public static int pickWeightedIndex (float[] a, float sum){
		// NaN means no total was supplied, so it is summed from the weights here.
		if (Float.isNaN(sum)){
			sum = 0;
			for (float n : a) sum += n;
		}
		float r = (float)(Math.random()*sum);
		int n = a.length;
		for (int i=0; i<n; i++){
			r -= a[i];
			// With weights {1, 3} and r = 2.5, the first step leaves 1.5 and the second -1.5, so
			// index 1 is picked.
			if (r <= 0)
				return i;
		}
		// Reached only when rounding leaves r slightly above zero after every weight, so the last
		// index is taken.
		return n-1;
	}
	
	public static Object pickWeighted(List<WeightedChoice> a){
		return RandomUtil.pickWeighted(a, Float.NaN);
	}
	

	public static Object pickWeighted(List<WeightedChoice> a, float sum){
		if (Float.isNaN(sum)){
			sum = 0;
			int n = a.size();
			for (int i=0; i<n; i++){
				WeightedChoice probabilityCode = a.get(i);
				sum += probabilityCode.weight;
			}
		}
		String s = "";
		float r = (float)(Math.random()*sum);
		int n = a.size();
		for (int i=0; i<n; i++){
			WeightedChoice probabilityCode = a.get(i);
			r -= probabilityCode.weight;
			// Each step is logged into s so that the exception below can show how the walk went.
			s += i + ", probabilityCode=" + probabilityCode + ", r=" + r + "\n";
			if (r <= 0)
				return probabilityCode.value.getValue();
		}
		// Reached when the walk never gets r to zero or below, for example with an empty list, or
		// when a supplied sum is larger than the real total of the weights.
		throw new IllegalThreadStateException("sum=" + sum + ", r=" + r + ", a.size()=" + a.size() + ", log...\n" + s);
	}
	
}

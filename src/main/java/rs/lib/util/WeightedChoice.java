/*
 * Pairs a relative weight with the ValueSupplier that RandomUtil.pickWeighted calls when that
 * entry is drawn.
 */
package rs.lib.util;

public class WeightedChoice {

	/**
	 * Relative weight; only its share of the sum of all weights matters.
	 */
	public float weight;
	public ValueSupplier value;
	
	public WeightedChoice(float weight, ValueSupplier value){
		this.weight = weight;
		this.value = value;
	}
	
}

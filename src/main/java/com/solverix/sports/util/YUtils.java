/*
 * Sizes chart parts from 60% of a given height: the usable height, the gap between items, and a
 * bar height scaled by steps over max.
 */
package com.solverix.sports.util;

public class YUtils {

	public static int getYHeight(int height){
		return (int) (height*0.6);
	}
	
	public static int getMargin(int height,int count){
		// Example: height 500 and count 6 give 300/5 = 60; one item or none gives 0.
		return count>1?(int)(height*0.6/(count-1)):0;
	}
	
	public static int getCylinHeight(int height ,int max,int steps){
		// Example: height 500, max 10, steps 4 gives 4*300/10 = 120.
		return max!=0?(int) (steps*(height*0.6)/(max)):0;
	}
}

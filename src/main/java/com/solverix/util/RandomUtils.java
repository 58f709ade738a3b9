/*
 * Produces a pseudo-random non-negative int below 10 raised to range, capped at Integer.MAX_VALUE.
 */
package com.solverix.util;

/**
 * 获取随机数的工具类
 */
public class RandomUtils {
	/**
	 * 用于获取range位以内的任意非负数
	 * @param range 限制的最大位数
	 * @return 随机生成的数
	 */
	public static int getRandomInt(int range)throws Exception{
		// Builds "1" followed by range zeros, for example "1000" for range 3.
		StringBuffer strIntNum = new StringBuffer("1");
		for(int i = 0;i<range;i++){
			strIntNum.append("0");
		}
		// For range 3 the result is 0 to 999; range 0 or negative always yields 0.
		return (int) (Math.random() * Math.min(Double.parseDouble(strIntNum.toString()), Integer.MAX_VALUE));
	}
	
}

/*
 * Classifies scanned QR text by whether it starts with the service download address for type
 * person, group or activity.
 */
package com.solverix.util;

public class ScanRuleUtils {  
      
    /** 
     * 判断该字符串是否为用户的二维码内容
     * @param userNumber 扫描得到的字符串
     * @return 是用户二维码时返回true
     */  
    public static boolean isUserNumber(String userNumber) {
        // Matching is case-sensitive and by prefix only; a null argument throws
        // NullPointerException.
        return userNumber.startsWith("http://api.service.example:8080/eas/download?type=person"); // 用户号码
    }  
  
  
    /** 
     * 判断该字符串是否为群的二维码内容
     * @param groupNumber 扫描得到的字符串
     * @return 是群二维码时返回true
     */  
    public static boolean isGroupNumber(String groupNumber) {
        return groupNumber.startsWith("http://api.service.example:8080/eas/download?type=group"); // 群号码
    }  
      
    /** 
     * 判断该字符串是否为活动的二维码内容
     * @param eventStr 扫描得到的字符串
     * @return 是活动二维码时返回true
     */  
    public static boolean isEvent(String eventStr) {
        return eventStr.startsWith("http://api.service.example:8080/eas/download?type=activity"); // 活动
    }  
}

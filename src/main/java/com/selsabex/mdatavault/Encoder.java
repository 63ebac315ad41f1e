/*
 * Scrambles a string by reversing each half in place. The first half is the first length/2
 * characters, so "abcde" splits into ab and cde and becomes baedc.
 */
package com.selsabex.mdatavault;

public class Encoder {
	
	public static String encodeString(String unencodedString){
		
		char[] sourceChars = unencodedString.toCharArray();
		
		char[] firstHalf = new char[sourceChars.length/2];
		char[] reversedFirstHalf = new char[firstHalf.length];
		char[] secondHalf = new char[sourceChars.length-firstHalf.length];
		char[] reversedSecondHalf = new char[secondHalf.length];
		
		for(int i=0;i<firstHalf.length;i++){
			firstHalf[i] = sourceChars[i];
		}
		
		for(int i=firstHalf.length;i<sourceChars.length;i++){
			secondHalf[i-firstHalf.length] = sourceChars[i];
		}
		
		for(int i=0;i<firstHalf.length;i++){
			reversedFirstHalf[i] = firstHalf[firstHalf.length-i-1];
		}
		
		for(int i=0;i<secondHalf.length;i++){
			reversedSecondHalf[i] = secondHalf[secondHalf.length-i-1];
		}
		
		StringBuilder sb = new StringBuilder(sourceChars.length);
		for (char c : reversedFirstHalf) {
			sb.append(c);
		}
		
		for (char c : reversedSecondHalf) {
			sb.append(c);
		}
		
		return sb.toString();
				
	}
	
	/**
	 * Encoding is its own inverse because the split sizes depend only on the length: baedc splits
	 * into ba and edc and returns abcde.
	 */
	public static String decodeString(String encodedString){
		
		return encodeString(encodedString);
		
	}

}

package com.selsabex.mdatavault;

import android.text.InputFilter;
import android.text.Spanned;

public class MDVTextFilter implements InputFilter
{
	// Accepts the input as soon as one printable ASCII character (other than the backtick) is found
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	{
		for (int i = start; i < end; i++) 
		{
			int asciiChar = source.charAt(i); 
			if(asciiChar > 31 && asciiChar < 126 && asciiChar != 96) 
			{
				return null;
			}
		}
		return "";
	}
}

package com.selsabex.mdatavault;

import android.text.InputFilter;
import android.text.Spanned;

public class MDVTextFilter implements InputFilter
{
	// Keeps only the printable ASCII characters (other than the backtick and the tilde)
	public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) 
	{
		StringBuilder kept = new StringBuilder();
		for (int i = start; i < end; i++) 
		{
			int asciiChar = source.charAt(i); 
			if(asciiChar > 31 && asciiChar < 126 && asciiChar != 96) 
			{
				kept.append((char) asciiChar);
			}
		}
		// null accepts the input unchanged when every character is kept
		return kept.length() == end - start ? null : kept;
	}
}

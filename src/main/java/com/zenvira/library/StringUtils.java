/*
 * Tests whether a character, or every character of a string, is printable ASCII (32 to 126); an
 * empty string passes.
 */
package com.zenvira.library;

public class StringUtils 
{
	public static final String TAG = "StringUtils";
	
	public static boolean isValid( char c )
	{		
		return c >= 32 && c <= 126;
	}
	
	public static boolean isValid( String s )
	{
		for( int i = 0; i < s.length(); i++ )
		{
			if( !isValid( s.charAt(i) ) ) return false;
		}
		return true;
	}
}

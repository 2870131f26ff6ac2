/*
 * Keeps an ordered list of name/value string pairs and turns it into and out of one text of the
 * form name:value;name:value, with a backslash put before any backslash, semicolon or colon.
 * Lookups, set and remove scan the list in order and act on the first pair whose name matches.
 * getChecksum feeds every pair except "checksum" to a Hash object; applyChecksum stores the result
 * as the "checksum" pair and validChecksum compares against it, so applyChecksum belongs after the
 * last change and before encode.
 */
package com.zenvira.library;

import java.util.ArrayList;

/*
	Utility class for encoding and decoding strings to transfer between applications.
	String Params Encoded Example: "name:John;age:32".
*/

public class StringParams 
{
	public class StringPair
	{
		/**
		 * Neither field is null: the constructors and set() store "" in place of null.
		 */
		public String first;
		public String second;	
		public StringPair()
		{
			first = "";
			second = "";
		}		
		public StringPair( String name, String value )
		{
			if( value == null ) value = "";
			if( name == null ) name = "";
			first = name;
			second = value;
		}
	}
	
	private ArrayList<StringPair> mParams = new ArrayList<StringPair>();
	
	public static final String TAG = "StringParams";
	
	public StringParams()
	{}
	
	public StringParams( String string )
	{
		decode(string);
	}
	
	public void add( String name, String value )
	{
		mParams.add( new StringPair( name, value ) );
	}
	
	public void add( String name, int value )
	{
		mParams.add(new StringPair( name, String.valueOf(value) ));		
	}
	
	/**
	 * Returns "" when no pair matches, so a missing name and an empty value look the same.
	 */
	public String get( String name )
	{
		String value = "";
		for( int i = 0; i < mParams.size(); i++ )
		{
			StringPair p = mParams.get(i);
			if( p.first.equals(name) )
			{
				value = p.second;
				break;
			}
		}
		return value;
	}
	
	public boolean set( String name, String value )
	{
		if( value == null ) value = "";
		boolean v = false;
		for( int i = 0; i < mParams.size(); i++ )
		{
			StringPair p = mParams.get(i);
			if( p.first.equals(name) )
			{
				p.second = value;
				v = true;
				break;
			}
		}
		return v;
	}
	
	public void setOrAdd( String name, String value )
	{
		// add never checks for duplicates, so this is the way to keep one pair per name.
		if( !set( name, value ) ) add( name, value );
	}
	
	public void setOrAdd( String name, int value )
	{
		if( !set( name, String.valueOf(value) ) ) add( name, value );
	}
	
	public boolean remove( String name )
	{
		boolean v = false;
		for( int i = 0; i < mParams.size(); i++ )
		{
			StringPair p = mParams.get(i);			
			if( p.first.equals(name) )
			{
				v = mParams.remove(i) != null;
				break;
			}
		}
		return v;
	}
	
	private String escape( String value )
	{
		String v = "";
		for( int i = 0; i < value.length(); i++ )
		{
			char c = value.charAt(i);			
			// For example "a:b" becomes "a\:b", so decode keeps the colon inside the name.
			if( c == '\\' || c == ';' || c == ':' ) v += "\\";			
			v += c;
		}
		return v;
	}
		
	public String encode()
	{
		String v = "";
		for( int i = 0; i < mParams.size(); i++ )
		{
			StringPair p = mParams.get(i);			
			if( v.length() > 0 ) v+=";";
			v += escape( p.first );			
			// An empty value writes no colon; decode then reads the pair back with an empty value.
			if( p.second.length() > 0 ) 
			{
				v+=":";
				v += escape( p.second );
			}
		}		
		return v;
	}
	
	public void decode( String text )
	{
		mParams.clear();
		String param[] = new String[]{"",""};
		int p = 0;
		boolean esc = false;
		for( int i = 0; i < text.length(); i++ )
		{
			char c = text.charAt(i);			
			if( c == ';' && !esc )
			{
				// Pairs with an empty name, as from ";;" or ":x", are dropped.
				if( param[0].length() > 0 )
				{
					mParams.add( new StringPair(param[0], param[1]) );
				}
				p = 0;
				param[0] = "";
				param[1] = "";
			}
			else if( c == ':' && !esc && p == 0 )
			{
				// Only the first unescaped colon splits; later ones fall through and stay in the
				// value, so "a:b:c" gives name "a" and value "b:c".
				p = 1;
			}
			else if( c == '\\' && !esc )
			{
				esc = true;
			}
			else
			{
				param[p] += c;
				esc = false;
			}
		}
		// The last pair has no closing semicolon, so it is added here.
		if( param[0].length() > 0 )
		{
			mParams.add( new StringPair( param[0], param[1] ) );
		}
	}
	
	public int getChecksum()
	{		
		Hash hash = new Hash();
		for( int i = 0; i < mParams.size(); i++ )
		{
			StringPair p = mParams.get(i);			
			String s1 = p.first;
			// Skipping the checksum pair keeps the result the same before and after applyChecksum
			// stores it.
			if( s1.equals("checksum") ) continue;
			String s2 = p.second;			
			hash.add(s1);
			hash.add(s2);
		}
		return hash.get();
	}

	public void applyChecksum()
	{
		int v = getChecksum();
		setOrAdd("checksum",v);		 
	}
	
	public boolean validChecksum()
	{
		int v = getChecksum();		
		// A missing or non-numeric checksum entry is not valid.
		try {
			return v == Integer.parseInt(get("checksum"));
		} catch( NumberFormatException e ) {
			return false;
		}
	}

	public void clear()
	{
		mParams.clear();		
	}	
}

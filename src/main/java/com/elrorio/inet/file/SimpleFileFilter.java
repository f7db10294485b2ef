/*
 * Accepts files by name: the pattern given at construction builds one PatternMatcher, and both
 * accept methods end in its matches call, which is serialized by synchronized.
 */
package com.elrorio.inet.file;

import com.elrorio.util.Assert;
import com.elrorio.util.PatternMatcher;

public class SimpleFileFilter implements JFileFilter
{

	private final PatternMatcher matcher;

	public SimpleFileFilter( String pattern )
	{
		Assert.notNull( pattern );
		matcher = new PatternMatcher( pattern );
	}

	public boolean accept( JFile file )
	{
		Assert.notNull( file );
		return accept( file.getFilename() );
	}

	public synchronized boolean accept( String filename )
	{
		return matcher.matches( filename );
	}

}

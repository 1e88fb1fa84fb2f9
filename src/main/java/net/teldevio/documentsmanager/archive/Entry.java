/*
 * Wraps one ZipEntry and caches its name and directory flag. Equality and hashing use only the
 * full name, so two entries with the same path compare equal.
 */
package net.teldevio.documentsmanager.archive;

import java.util.zip.ZipEntry;

public class Entry
{
	public static final int ZIP = 0;
	public static final int RAR = 1;

	ZipEntry zEntry;
	private String fullName;
	private boolean isDirectory;
	int type = ZIP;

	public Entry(ZipEntry e)
	{
		zEntry = e;
		fullName = zEntry.getName();
		isDirectory = zEntry.isDirectory();
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((fullName == null) ? 0 : fullName.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Entry other = (Entry) obj;
		if (fullName == null)
		{
			if (other.fullName != null)
				return false;
		}
		else if (!fullName.equals(other.fullName))
			return false;
		return true;
	}
	
	public int getType()
	{
		return type;
	}

	public String getFullName()
	{
		return fullName;
	}

	public boolean isDirectory()
	{
		return isDirectory;
	}

	/**
	 * A directory's trailing slash is removed before cutting after the last slash, so "docs/sub/"
	 * gives "sub". A name with no slash gives index -1 + 1 = 0, which keeps the whole name.
	 */
	public String getDisplayName()
	{
		String s = fullName;
		
		if(isDirectory)
		{
			s = s.substring(0, s.length()-1);
		}
		
		return s.substring(s.lastIndexOf(getFileSeparator())+1);
	}
	
	public char getFileSeparator()
	{
		return '/';
	}
	
	/**
	 * ZipEntry.getSize returns -1 when the uncompressed size is not recorded in the archive.
	 */
	public long getSize()
	{
		return zEntry.getSize();
	}
}

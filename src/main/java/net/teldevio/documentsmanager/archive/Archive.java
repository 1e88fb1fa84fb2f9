/*
 * Wraps a ZIP file as a list of Entry objects read once at construction, then answers
 * directory-style queries over that flat list of slash-separated names. getDir picks the entries
 * directly under a prefix, directories first; getAllFilesInDir and countFiles recurse through it;
 * getParent looks up the entry named by the parent path. Extraction goes through the Zip held by
 * the same object.
 */
package net.teldevio.documentsmanager.archive;

import android.util.Log;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;

public class Archive
{
	public static final int ZIP = 0;
	public static final int RAR = 1;
	public static final String TAG = Archive.class.getSimpleName();

	private List<Entry> entries;
	private Zip zip;
	private int type = ZIP;

	public Archive(String path, int type) throws IOException
	{
		this.type = type;

		zip = new Zip(path);
		entries = init();
	}

	/**
	 * The type is resolved from the MIME type before delegating: only application/zip and
	 * application/octet-stream are accepted, and every other MIME type, RAR included, throws.
	 */
	public Archive(String path, String mime) throws IOException, UnsupportedArchiveException
	{
		this(path,getTypeFormMime(mime,path));
	}
	
	private static int getTypeFormMime(String mime, String path) throws UnsupportedArchiveException
	{
		int type = ZIP;
		
		if(mime.equals("application/x-rar-compressed"))
		{
			throw new UnsupportedArchiveException(mime+" unsupported"); // no RAR reader: only ZIP archives are read
		}
		else if(mime.equals("application/zip") || mime.equals("application/octet-stream"))
		{
			type = ZIP;
		}
		else
		{
			throw new UnsupportedArchiveException(mime+" unsupported");
		}
		
		return type;
	}
	
	private static String getExtension(String path)
	{
		return path.substring(path.lastIndexOf(".") + 1);
	}
	
	private List<Entry> init() throws IOException
	{
		List<Entry> entries = new LinkedList<Entry>();

		for(ZipEntry z:zip.entries())
		{
			entries.add(new Entry(z));
		}

		return entries;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * Drops the last character, which is the trailing slash for a directory, then keeps everything
	 * up to the last slash: "a/b/" becomes "a/b" and then "a/". A top-level name such as "a/"
	 * gives "", and the result is null when no entry carries the computed name.
	 */
	public Entry getParent(Entry e)
	{
		Entry r = null;
		String parentPath = e.getFullName().substring(0,e.getFullName().length()-1);
		parentPath = parentPath.substring(0,parentPath.lastIndexOf(getFileSeparator())+1);

		for(Entry i:entries)
		{
			if(i.getFullName().equals(parentPath))
			{
				r = i;
				break;
			}
		}
		
		return r;
	}

	public List<Entry> getDir(Entry e)
	{
		return (e!=null)?getDir(e.getFullName()):null;
	}

	public List<Entry> getAllFiles()
	{
		List<Entry> entries = new LinkedList<Entry>();

		for(Entry e:this.entries)
		{
			if(!e.isDirectory())
			{
				entries.add(e);
			}
		}

		return entries;
	}

	public List<Entry> getAllFilesInDir(Entry e)
	{
		List<Entry> entries = new LinkedList<Entry>();
		
		for(Entry i:getDir(e))
		{
			if(i.isDirectory())
			{
				entries.addAll(getAllFilesInDir(i));
			}
			else
			{
				entries.add(i);
				Log.d(TAG, i.getFullName());
			}
		}

		return entries;
	}

	/**
	 * A directory counts every file beneath it at any depth, and a plain file counts as one.
	 */
	public int countFiles(List<Entry> files)
	{
		int count = 0;

		for(Entry e:files)
		{
			count += countFiles(e);
		}

		return count;
	}

	public int countFiles(Entry e)
	{
		int count = 0;

		if(e.isDirectory())
		{
			count += getAllFilesInDir(e).size();
		}
		else
		{
			count++;
		}

		return count;
	}
	
	public List<Entry> getRootDir()
	{
		return getDir("");
	}
	
	/**
	 * The prefix test alone would also match deeper names, so the equality check keeps only direct
	 * children: for dir "a/", "a/b/c.txt" has display name "c.txt", and "a/c.txt" differs from the
	 * full name, so it is left out. Zip.entries reverses the archive order and the inserts at
	 * index 0 here reverse it again, so the children come back in the archive's own order.
	 */
	private List<Entry> getDir(String dir)
	{
		List<Entry> folder = new LinkedList<Entry>();
		List<Entry> tempFiles = new LinkedList<Entry>();

		for(Entry e:entries)
		{
			if(e.getFullName().startsWith(dir) && e.getFullName().length() > dir.length())
			{
				if(e.isDirectory())
				{
					if(e.getFullName().equals(dir+e.getDisplayName()+getFileSeparator()))
					{
						folder.add(0,e);
					}
				}
				else
				{
					if(e.getFullName().equals(dir+e.getDisplayName()))
					{
						tempFiles.add(0,e);
					}
				}
			}
		}

		folder.addAll(tempFiles);
		return folder;
	}

	public List<Entry> entries()
	{
		return entries;
	}

	public char getFileSeparator()
	{
		return '/';
	}
	
	/**
	 * Directory entries are skipped by Zip.uncompress, so nothing is written for them.
	 */
	public void extract(Entry e, String dst) throws IOException
	{
		zip.uncompress(e.zEntry, dst);
	}
}

/*
 * Holds one package's name, source file, expected MD5 sum, optional destination path and transfer
 * info. Equality is based only on the source file path, so two entries with the same path but
 * different sums are equal. The downloader relies on this when it removes a finished package from
 * its pending list.
 */
package com.cisco.deploy;

import com.cisco.sftunnel.file.FileTransferInfo;

import java.io.File;

public class RequiredPackage
{
	String name;
	File file;
	String md5sum;
	File destpath;
	FileTransferInfo downloadInfo;
	
	/**
	 * Leaves every field null; exists then returns false, and toString and hashCode need setFile
	 * to be called first.
	 */
	public RequiredPackage()
	{
	}
	
	public RequiredPackage(String name, String file, String md5sum)
	{
		this.name = name;
		this.file = new File(file);
		this.md5sum = md5sum;
	}
	
	public RequiredPackage(String name, String file, String md5sum, String destpath)
    {
        this.name = name;
        this.file = new File(file);
        this.md5sum = md5sum;
        this.destpath = new File (destpath);
    }
	
	public boolean exists()
	{
		// A null file counts as missing; the result is also printed to standard output.
		boolean exists = (file != null && file.exists());
		System.out.println("check if required package exists at " + (file != null ? file.getAbsolutePath() : null) + ": " + exists);
        return exists;
	}
	
	public String getName()
	{
		return name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public File getFile()
	{
		return file;
	}
	
	public void setFile(String file)
	{
		this.file = new File(file);
	}
	
	public String getMd5sum()
	{
		return md5sum;
	}
	
	public void setMd5sum(String md5sum)
	{
		this.md5sum = md5sum;
	}
	
	public FileTransferInfo getDownloadInfo()
	{
		return downloadInfo;
	}
	
	public void setDownloadInfo(FileTransferInfo downloadInfo)
	{
		this.downloadInfo = downloadInfo;
	}

	public File getDestpath() 
	{
		// The fallback is stored, so after the first call with no destination, a later setFile
		// does not change the returned destination.
		if (destpath == null) {
			destpath = getFile();
		}
		
		return destpath;
	}

	public void setDestpath(File destpath) 
	{
		this.destpath = destpath;
	}
	
	@Override
	public String toString()
	{
	    return file.getAbsolutePath();
	}
	
	@Override
	public boolean equals(Object other)
	{
	    if (other instanceof RequiredPackage)
	    {
	        RequiredPackage otherPkg = (RequiredPackage)other;
	        // Compares File objects, which compare path strings, so the same file reached through
	        // differently written paths is not equal.
	        if (otherPkg.getFile().equals(this.getFile()))
	        {
	            return true;
	        }
	    }
	    return false;
	}
	
	@Override
	public int hashCode()
	{
	    // Hashes the absolute path string, matching equals for packages whose file paths are
	    // written the same way.
	    return this.toString().hashCode();
	}
}

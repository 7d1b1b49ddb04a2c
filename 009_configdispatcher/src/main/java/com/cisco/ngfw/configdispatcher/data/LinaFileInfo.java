package com.cisco.ngfw.configdispatcher.data;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Describes one file as both a deploy path and a Lina path, with a checksum used for comparison.
 */
public class LinaFileInfo
{
	private int id;
    private String name;
    private String deployPath;
    private String linaPath;
    private String checkSum;
    
    public LinaFileInfo()
    {
    }
    
    /**
     * Copy constructor. Every field is copied, including id, so the copy has the same toString and
     * hashCode as the source.
     */
    public LinaFileInfo(final LinaFileInfo linaFileInfo) 
    {
    	this.id = linaFileInfo.id;
    	this.name = linaFileInfo.name;
    	this.linaPath = linaFileInfo.linaPath;
    	this.deployPath = linaFileInfo.deployPath;
    	this.checkSum = linaFileInfo.checkSum;
	}
    

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeployPath() {
		return deployPath;
	}

	public void setDeployPath(String deployPath) {
		this.deployPath = deployPath;
	}

	public String getLinaPath() {
		return linaPath;
	}
	public void setLinaPath(String linaPath) {
		this.linaPath = linaPath;
	}
	
	public String getCheckSum() {
		return checkSum;
	}
	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}
	
	/* (non-Javadoc)
     * @see java.lang.Object#toString()
     */
    @Override
    public String toString() 
    {
        StringBuilder builder = new StringBuilder("[");
        builder.append("id: ").append(this.id).append("\n");
        builder.append("name: ").append(this.name).append("\n");
        builder.append("deployPath: ").append(this.deployPath).append("\n");
        builder.append("linaPath: ").append(this.linaPath).append("\n");
        builder.append("checksum: ").append(this.checkSum).append("\n");
        builder.append("]");
        return builder.toString();
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() 
    {
    	// The hash is taken from toString, so it covers id and every path field. Changing the
    	// toString format or the id changes the hash of an existing object.
    	return (toString().hashCode());
    }
    
    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) 
    {
    	if (obj instanceof LinaFileInfo) 
    	{
    		LinaFileInfo other = (LinaFileInfo) obj;
    		// Each field is compared null-safely. Null equals null; null against a non-null value
    		// fails at once.
    		if (((other.name == null) || (this.name == null))) 
    		{
    			if ((other.name == null) ^ (this.name == null)) 
    			{
    				return (false);
    			}
    		} 
    		else 
    		{
    			if ((!other.name.equals(this.name))) 
    			{
    				return (false);
    			}
    		}
    		
    		if (((other.deployPath == null) || (this.deployPath == null))) 
    		{
    			if ((other.deployPath == null) ^ (this.deployPath == null)) 
    			{
    				return (false);
    			}
    		} 
    		else 
    		{
    			if ((!other.deployPath.equals(this.deployPath))) 
    			{
    				return (false);
    			}
    		}
    		
    		if (((other.linaPath == null) || (this.linaPath == null))) 
    		{
    			if ((other.linaPath == null) ^ (this.linaPath == null)) 
    			{
    				return (false);
    			}
    		} 
    		else 
    		{
    			if ((!other.linaPath.equals(this.linaPath))) 
    			{
    				return (false);
    			}
    		}
    		
    		if (((other.checkSum == null) || (this.checkSum == null))) 
    		{
    			if ((other.checkSum == null) ^ (this.checkSum == null)) 
    			{
    				return (false);
    			}
    		} 
    		else 
    		{
    			if ((!other.checkSum.equals(this.checkSum))) 
    			{
    				return (false);
    			}
    		}
    		return (this.id == other.id);
    	}
    	
    	return (super.equals(obj));
    }
    
    /**
     * Never returns null. A null or empty input gives an empty list, and entries with a null
     * linaPath are left out.
     */
    public static List<String> getLinaPathList(List<LinaFileInfo> linaFileInfoList)
    {
    	List<String> result = new ArrayList<String>();

    	if ((linaFileInfoList == null) || (linaFileInfoList.isEmpty()) == true)
    	{
    		return (result);
    	}

    	for (LinaFileInfo linaFileInfo : linaFileInfoList)
    	{
    		if (linaFileInfo.linaPath != null)
    		{
    			result.add(linaFileInfo.linaPath);
    		}
    	}

    	return (result);
    }

    /**
     * Compares the Lina Path against the allowed list of root directories
     * And returns a list of invalid Lina paths.
     * 
     * @param linaFileInfoList files to check
     * @param rootDirList allowed root directories
     * @param linaRoot prefix every valid Lina path must start with
     * @return the Lina paths that are not valid
     */
    public static List<String> returnInvalidLinaPath(List<LinaFileInfo> linaFileInfoList, 
    		Collection<String> rootDirList, final String linaRoot) 
    {
		List<String> resultPaths = new ArrayList<String>();
		if ((linaFileInfoList == null) || linaFileInfoList.isEmpty()) 
		{
			return (resultPaths);
		}

		// Null entries and entries without a linaPath are skipped, so they never show up as
		// invalid.
		for (LinaFileInfo linaFileInfo : linaFileInfoList) 
		{
			if (linaFileInfo != null) 
			{
				if (linaFileInfo.linaPath != null)
				{
					if (!(linaFileInfo.isLinaPathValid(rootDirList, linaRoot)))
					{
						resultPaths.add(linaFileInfo.linaPath);
					}
				}
			}
		}
		return resultPaths;
    }
    
    /**
     * Indicates whether supplied linaPath starts with any of the rootDirs
     * or not.
     * 
     * @param rootDirList allowed root directories
     * @param startsWith prefix the Lina path must also start with
     * @return true if the Lina path starts with one of the root directories
     */
    public boolean isLinaPathValid(Collection<String> rootDirList, final String startsWith)
    {
		// A null prefix becomes the empty string, which skips the prefix check. The check then
		// depends only on the root directories.
		String nonNullStartsWith = startsWith;
    	boolean isLinaPathInDirList = false;
    	if (nonNullStartsWith == null)
    	{
    		nonNullStartsWith = "";
    	}
    	
    	// Normalizing removes "." and ".." segments, so "/a/../b" is checked as "/b".
    	Path path = Paths.get(this.linaPath).normalize();
    	
    	// A null or empty root list leaves the result false, so every path counts as invalid.
    	if ((rootDirList != null) && (rootDirList.isEmpty() == false))
    	{
	    	for (String rootDir: rootDirList)
	    	{
	    		if (rootDir == null)
	    		{
	    			continue;
	    		}
	    			
	    		// Both prefixes are matched on whole path elements of the normalized path,
	    		// case-sensitively. For example, "/ngfw/a" passes root "/ngfw/" with prefix "/ngfw",
	    		// but "/ngfw2/a" and "/NGFW/a" do not. The Lina prefix check is repeated on each pass but
	    		// does not depend on rootDir.
	    		if (path.startsWith(rootDir) && 
	    				(nonNullStartsWith.isEmpty() || path.startsWith(nonNullStartsWith)))
	    		{
	    			isLinaPathInDirList = true;
	    			break;
	    		}
	    	}
    	}
    	return (isLinaPathInDirList);
    }    
    
    
    /**
     * Same contract as getLinaPathList, but it collects deployPath.
     */
    public static List<String> getDeployPathList(List<LinaFileInfo> linaFileInfoList)
    {
    	List<String> result = new ArrayList<String>();

    	if ((linaFileInfoList == null) || (linaFileInfoList.isEmpty()) == true)
    	{
    		return (result);
    	}

    	for (LinaFileInfo linaFileInfo : linaFileInfoList)
    	{
    		if (linaFileInfo.deployPath != null)
    		{
    			result.add(linaFileInfo.deployPath);
    		}
    	}

    	return (result);
    }

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
}

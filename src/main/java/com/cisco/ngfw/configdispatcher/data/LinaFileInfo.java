package com.cisco.ngfw.configdispatcher.data;

import com.cisco.ngfw.configdispatcher.enums.Constants;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class LinaFileInfo {

	private static Logger logger = Logger.getLogger(LinaFileInfo.class);
	private int id;
	private String name;
	private String deployPath;
	private String linaPath;
	private String checkSum;

	public LinaFileInfo() {
	}

	public LinaFileInfo(LinaFileInfo linaFileInfo) {
		this.id = linaFileInfo.id;
		this.name = linaFileInfo.name;
		// The copy turns a null linaPath into "". A copy of an object with a null path therefore
		// differs from it in equals and toString.
		this.linaPath = linaFileInfo.linaPath == null ? "" : linaFileInfo.linaPath;
		this.deployPath = linaFileInfo.deployPath;
		this.checkSum = linaFileInfo.checkSum;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDeployPath() {
		return this.deployPath;
	}

	public void setDeployPath(String deployPath) {
		this.deployPath = deployPath;
	}

	public String getLinaPath() {
		return this.linaPath;
	}

	public void setLinaPath(String linaPath) {
		this.linaPath = linaPath;
	}

	public String getCheckSum() {
		return this.checkSum;
	}

	public void setCheckSum(String checkSum) {
		this.checkSum = checkSum;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder("[");

		builder.append("id: ").append(id).append("\n");
		builder.append("name: ").append(this.name).append("\n");

		builder.append("deployPath: ").append(this.deployPath).append("\n");
		builder.append("linaPath: ").append(this.linaPath).append("\n");
		builder.append("checksum: ").append(this.checkSum).append("\n");
		builder.append("]");

		return builder.toString();
	}

	@Override
	public int hashCode() {
		// The hash is built from toString, so it covers id as well as the four string fields.
		return this.toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {

		// Each field is compared in turn, and two nulls count as equal. Any mismatch returns
		// false. When every field matches, the result is whether the ids match.
		if (obj instanceof LinaFileInfo) {

			LinaFileInfo other = (LinaFileInfo) obj;

			if ((other.name != null) && (this.name != null)) {

				if (!other.name.equals(this.name)) {

					return false;
				}
			} else if ((other.name == null) ^ (this.name == null)) {

				return false;
			}

			if ((other.deployPath != null) && (this.deployPath != null)) {
				if (!other.deployPath.equals(this.deployPath)) {
					return false;
				}
			} else if ((other.deployPath == null) ^ (this.deployPath == null)) {
				return false;
			}

			if ((other.linaPath != null) && (this.linaPath != null)) {
				if (!other.linaPath.equals(this.linaPath)) {
					return false;
				}
			} else if ((other.linaPath == null) ^ (this.linaPath == null)) {
				return false;
			}

			if ((other.checkSum != null) && (this.checkSum != null)) {
				if (!other.checkSum.equals(this.checkSum)) {
					return false;
				}
			} else if ((other.checkSum == null) ^ (this.checkSum == null)) {
				return false;
			}
			return other.id == this.id;
		}
		return false;
	}

	public static List<String> getLinaPathList(final List<LinaFileInfo> linaFileInfoList) {

		List<String> result = new ArrayList<String>();
		if (linaFileInfoList != null && !linaFileInfoList.isEmpty()) {
			for (LinaFileInfo linaFileInfo : linaFileInfoList) {
				// Entries with a null path are skipped, so the result can be shorter than the
				// input. A null or empty list gives an empty result.
				if (linaFileInfo.linaPath != null) {
					result.add(linaFileInfo.linaPath);
				}
			}
		}
		return result;
	}

	/**
	 * Sanity checks the Lina path in the list of objects passed
	 * 
	 * @param linaFileInfoList
	 * @param rootDirList
	 * @param linaRoot
	 * @return the Lina paths that failed the check
	 */
	public static List<String> returnInvalidLinaPath(List<LinaFileInfo> linaFileInfoList,
	    final Collection<String> rootDirList, final String linaRoot) {

		List<String> resultPaths = new ArrayList<String>();
		if ((linaFileInfoList != null) && !linaFileInfoList.isEmpty()) {

			for (LinaFileInfo linaFileInfo : linaFileInfoList) {
				
				// Null entries and null paths are skipped and never reported as invalid.
				if ((linaFileInfo != null) && (linaFileInfo.linaPath != null)
				    && !linaFileInfo.isLinaPathValid(rootDirList, linaRoot)) {

					resultPaths.add(linaFileInfo.linaPath);
				}
			}
		}
		return resultPaths;
	}

	/**
	 * Valid when the Lina path sits directly in the flash location, or starts with
	 * one of the root directories and with the given prefix.
	 * 
	 * @param rootDirList
	 * @param startsWith
	 * @return whether the Lina path is valid
	 */
	public boolean isLinaPathValid(final Collection<String> rootDirList, String startsWith) {

		boolean isLinaPathInDirList = false;
		// A null prefix becomes "", which skips the prefix check.
		if (startsWith == null) {
			startsWith = "";
		}
		// Normalizing removes "." and ".." segments, so "/a/../b" is checked as "/b".
		Path path = Paths.get(this.linaPath).normalize();

		Path parentPath = path.getParent();
		// A file directly inside the flash location is valid regardless of rootDirList and the
		// prefix.
		if ((parentPath != null) && parentPath.equals(Constants.LINA_FLASH_LOCATION)) {

			isLinaPathInDirList = true;
		} else if ((rootDirList != null) && !rootDirList.isEmpty()) {

			for (String rootDir : rootDirList) {
				// The path must start with both a root dir and the prefix, and the first match
				// stops the loop. The checks compare whole path elements, case-sensitively, so root
				// "/mnt/disk" does not match "/mnt/disk0/x".
				if ((rootDir != null) && path.startsWith(rootDir)
				    && (startsWith.isEmpty() || path.startsWith(startsWith))) {
					isLinaPathInDirList = true;
					break;
				}
			}
		}
		return isLinaPathInDirList;
	}

	public static List<String> getDeployPathList(final List<LinaFileInfo> linaFileInfoList) {

		List<String> result = new ArrayList<String>();
		if (linaFileInfoList != null && !linaFileInfoList.isEmpty()) {
			for (LinaFileInfo linaFileInfo : linaFileInfoList) {
				// Entries with a null deploy path are skipped. A null or empty list gives an empty
				// result.
				if (linaFileInfo.deployPath != null) {
					result.add(linaFileInfo.deployPath);
				}
			}
		}
		return result;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

}

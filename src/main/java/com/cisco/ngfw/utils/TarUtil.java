package com.cisco.ngfw.utils;

import com.cisco.ngfw.utils.logger.LogUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorInputStream;
import org.apache.commons.compress.compressors.bzip2.BZip2CompressorOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.log4j.Logger;

public class TarUtil{
	public static final Logger logger = LogUtil.getLogger(TarUtil.class.getName());

	private static final int READ_GLOBAL = 0x004;
	private static final int WRITE_GLOBAL = 0x002;
	private static final int EXECUTE_GLOBAL = 0x001;
	private static final int READ = 0x100;
	private static final int WRITE = 0x080;
	private static final int EXECUTE = 0x040;

	/**
	 * The order matters only for stripExtension. These patterns cannot overlap, because ".tar.gz"
	 * does not end in ".tar", so at most one matches.
	 */
	final static String []TAR_EXTENSIONS = {"^(.*)\\.tar$","^(.*)\\.tar\\.gz$","^(.*)\\.tgz$","^(.*)\\.tar\\.bz2$"};
	
	/**
	 * Returns null for names that do not carry one of the tar extensions. For example,
	 * "conf.tar.gz" yields "conf".
	 */
	public static String stripExtension(File tarFile){
		String filename = tarFile.getName();
		for (String extension : TAR_EXTENSIONS) {
			if ( filename.matches(extension) ) {
				return filename.replaceAll(extension, "$1"); 
			}
		}
		return null;
	}
	
	/**
	 * Extracts the contents of the given <code>tarFile</code>
	 * <p>
	 * The supported extensions are:
	 * <ul>
	 *   <li>tar
	 *   <li>tar.gz
	 *   <li>tgz
	 *   <li>tar.bz2
	 * </ul>
	 * @param tarFile tar file to extract contents from
	 * @param destination directory where the extracted tar files will go
	 * @throws FileNotFoundException tar file not found
	 * @throws IOException tar file cannot be read
	 */
	public static void extractTarFile(File tarFile, File destination)
		throws FileNotFoundException, IOException{
		logger.debug("extractTarFile " + tarFile + " to " + destination); 
		TarArchiveInputStream tarIn = null;
		// The compression format is chosen from the file name alone. Any other suffix is read as a
		// plain tar, so a mislabelled file fails while the entries are being read.
		if ( tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz") )
		{
			tarIn = new TarArchiveInputStream( new GzipCompressorInputStream(new BufferedInputStream
			        (new FileInputStream(tarFile))));
		} else if (tarFile.getName().endsWith(".tar.bz2") ){
			tarIn = new TarArchiveInputStream( new BZip2CompressorInputStream(new BufferedInputStream
			        (new FileInputStream(tarFile))));
		} else {
			tarIn = new TarArchiveInputStream(new BufferedInputStream
			        (new FileInputStream(tarFile)));
		}

		// The trailing separator stops a sibling such as "/out2" from passing the prefix test
		// meant for "/out".
		String destinationRoot = destination.getCanonicalPath() + File.separator;
		TarArchiveEntry tarEntry = null;
		while ((tarEntry = tarIn.getNextTarEntry()) != null) {
		    // Entry names can contain ".." or be absolute, so the canonical path is checked below
		    // before anything is written.
		    File destPath = new File(destination, tarEntry.getName());
		    int mode = tarEntry.getMode();
		    Date modDate = tarEntry.getLastModifiedDate();

		    // Runs on every entry so the root exists even when the first entry is skipped.
		    destination.mkdirs();

		    // skip entries that would land outside the destination directory
		    if (!destPath.getCanonicalPath().startsWith(destinationRoot)) {
		    	logger.warn("Skipping tar entry outside destination: " + tarEntry.getName());
		    	continue;
		    }

		    if (tarEntry.isDirectory())
		    {
		    	destPath.mkdirs();
		    } else {
		    	// Archives may list a file before its directory entry, so parents are created
		    	// here.
		    	destPath.getParentFile().mkdirs();

		    	FileOutputStream fos = new FileOutputStream(destPath);
		    	// Copies only the current entry, because the stream reports end of data at the
		    	// entry boundary.
		    	IOUtils.copy(tarIn,fos);
				fos.close();

				// Mode and time are applied after the stream is closed. Otherwise closing the
				// stream would bump the modification time again.
				setFilePermissions(destPath, mode);
				destPath.setLastModified(modDate.getTime());
		    }
		}
		tarIn.close();
	}

	/**
	 * Lists contents of given <code>tarFile</code>
	 * <p>
	 * The supported extensions are:
	 * <ul>
	 *   <li>tar
	 *   <li>tar.gz
	 *   <li>tgz
	 *   <li>tar.bz2
	 * </ul>
	 * @param tarFile tar file whose contents to list
	 * @return List of files in Tar file
	 * @throws FileNotFoundException if file is not found
	 * @throws IOException if there are IO issues reading the file
	 */
	public static List<File>listTarFile(File tarFile) throws FileNotFoundException, IOException{

		logger.debug("listTarFile " + tarFile);
		List<File> tarFileContents = new ArrayList<File>();
		TarArchiveInputStream tarIn = null;
		try {
			if ( tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz") ){
				tarIn = new TarArchiveInputStream( new GzipCompressorInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile))));
			} else if (tarFile.getName().endsWith(".tar.bz2") ){
				tarIn = new TarArchiveInputStream( new BZip2CompressorInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile))));
			} else {
				tarIn = new TarArchiveInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile)));
			}

			TarArchiveEntry tarEntry = null;
			while ((tarEntry = tarIn.getNextTarEntry()) != null) {
				logger.trace("- " + tarEntry.getName());
				// Only names are collected; nothing is extracted. Each File is relative to the
				// archive root, not to any directory on disk.
				tarFileContents.add(new File(tarEntry.getName()));
			}
		} finally {
			if ( null != tarIn){
				tarIn.close();
			}
		}

		return tarFileContents;
	}


	/**
	 * Creates a Tar file with the name <code>tarFile</code> with the 
	 * supplied <code>files</code> 
	 * <p>
	 * The supported extensions for <code>tarFile</code> are:
	 * <ul>
	 *   <li>tar
	 *   <li>tar.gz
	 *   <li>tgz
	 *   <li>tar.bz2
	 * </ul>
	 * @param tarFile tar file to create
	 * @param files Files to add
	 * @throws IOException if the tar file cannot be written
	 */
	public static void createTarFile(File tarFile, File... files) throws IOException{

		TarArchiveOutputStream tarOut = null;
		logger.debug("createTarFile: " + tarFile);
		// Entries are stored under each file's getPath(), so relative inputs are recorded relative
		// to this working directory.
		logger.debug("- CWD: " + System.getProperty("user.dir"));
		if ( tarFile.getName().endsWith(".tgz")
		     || tarFile.getName().endsWith(".tar.gz") ){
			tarOut = new TarArchiveOutputStream(new GzipCompressorOutputStream(new BufferedOutputStream
					(new FileOutputStream(tarFile))));
		} else if (tarFile.getName().endsWith(".tar.bz2") ){
			tarOut = new TarArchiveOutputStream(new BZip2CompressorOutputStream(new BufferedOutputStream
			        (new FileOutputStream(tarFile))));
		} else {
			tarOut = new TarArchiveOutputStream(new BufferedOutputStream
			        (new FileOutputStream(tarFile)));
		}

		for (File file : files)
		{
			addFileToTar(tarOut,file);
		}

		// finish() writes the tar end-of-archive records before close.
		tarOut.finish();
		tarOut.close();

	}

	/** Adds the given <code>file</code> to the supplied <code>towhere</code> TarOutputStream 
	 * @param towhere output Tar file
	 * @param file  entity to add
	 * @throws IOException if the file cannot be read or written
	 */
	protected static void addFileToTar(TarArchiveOutputStream towhere,File file) throws IOException{
		// The entry name is the path as given. Absolute inputs are stored with that path, which
		// TarArchiveEntry normalizes.
		TarArchiveEntry tarEntry = new TarArchiveEntry(file.getAbsoluteFile(),file.getPath());

		// GNU long-name mode lets paths longer than 100 characters be stored instead of throwing.
		towhere.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);

		logger.debug("- adding file: " + file + " to archive...(" + file.getAbsolutePath() + ")");
		FileInputStream is = new FileInputStream(file.getAbsolutePath());

		towhere.putArchiveEntry(tarEntry);
		IOUtils.copy(is,towhere);
		towhere.closeArchiveEntry();
		is.close();
	}

	/** Sets permissions on extracted file per tar header
	 * @param file  extracted file
	 * @param mode file system permissions
	 */
	private static void setFilePermissions(File file, int mode){
        if((mode & READ_GLOBAL) == READ_GLOBAL ){
        	file.setReadable(true, false);
        } else if ( (mode & READ) == READ ) {
        	file.setReadable(true, true);
        }else {
           	// Passing false with ownerOnly false clears the permission for everyone, including the
           	// owner.
           	file.setReadable(false, false);
        }

        if((mode & WRITE_GLOBAL) == WRITE_GLOBAL ){
        	file.setWritable(true, false);
        } else if ( (mode & WRITE) == WRITE ) {
        	file.setWritable(true, true);
        }else {
           	file.setWritable(false, false);
        }

        if((mode & EXECUTE_GLOBAL) == EXECUTE_GLOBAL ){
        	file.setExecutable(true, false);
        } else if ( (mode & EXECUTE) == EXECUTE ) {
        	file.setExecutable(true, true);
        }else {
           	file.setExecutable(false, false);
        }
    }
	/**
	 * Like listTarFile, but it also records each entry's tar modification time in milliseconds.
	 */
	public static List<FileWithTimeStamp> listTarFileWithTimeStamp(File tarFile) throws IOException{

		logger.debug("listTarFileWithTimeStamp " + tarFile);
		List<FileWithTimeStamp> fileWithTimeStamps = new ArrayList<FileWithTimeStamp>();
		TarArchiveInputStream tarIn = null;
		try {
			if ( tarFile.getName().endsWith(".tgz") || tarFile.getName().endsWith(".tar.gz") ){
				tarIn = new TarArchiveInputStream( new GzipCompressorInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile))));
			} else if (tarFile.getName().endsWith(".tar.bz2") ){
				tarIn = new TarArchiveInputStream( new BZip2CompressorInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile))));
			} else {
				tarIn = new TarArchiveInputStream(new BufferedInputStream
				        (new FileInputStream(tarFile)));
			}

			TarArchiveEntry tarEntry = null;
			while ((tarEntry = tarIn.getNextTarEntry()) != null) {
				logger.trace("- " + tarEntry.getName());
				FileWithTimeStamp fileWithTimeStamp = new FileWithTimeStamp(tarEntry.getName());
				fileWithTimeStamp.setLastModifiedTimeforFile(tarEntry.getLastModifiedDate().getTime());
				fileWithTimeStamps.add(fileWithTimeStamp);
			}
		} finally {
			if ( null != tarIn){
				tarIn.close();
			}
		}

		return fileWithTimeStamps;
	}
	
	
}

/*
 * Splits a file into numbered chunk files holding Base64 text and rebuilds the file from them.
 * Chunk names come only from getChunkFile, so splitIntoChunks, combineChunks and clearChunkFiles
 * agree on the FILE_ID.N form. combineChunks needs the chunk count that splitIntoChunks returned.
 */
package com.cisco.ngfw.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Splits a file into chunk files FILE_ID.0, FILE_ID.1, ... of at most chunkSize bytes each, and
 * puts them back together. A chunk file holds its bytes base64 encoded, so that its content can be
 * handed around as a UTF-8 string.
 */
public class FileChunkUtils {

    public static File getChunkFile(File chunkDir, String fileId, int index) {
        return new File(chunkDir, fileId + "." + index);
    }

    /**
     * @return the number of chunk files written
     */
    public static int splitIntoChunks(File sourceFile, int chunkSize, File chunkDir, String fileId) throws IOException {
        chunkDir.mkdirs();
        int numChunks = 0;
        // One buffer is reused for every chunk. A chunkSize of 0 gives no chunks, and a negative
        // one throws.
        byte[] buffer = new byte[chunkSize];
        try (InputStream in = new FileInputStream(sourceFile)) {
            int read;
            // readNBytes fills the buffer unless the stream ends, so every chunk but the last has
            // exactly chunkSize bytes. For example, 2500 bytes with chunkSize 1000 give chunks of
            // 1000, 1000 and 500, and 3 is returned.
            while ((read = in.readNBytes(buffer, 0, chunkSize)) > 0) {
                // The copy keeps the unused tail of the buffer out of the last, shorter chunk.
                byte[] chunk = new byte[read];
                System.arraycopy(buffer, 0, chunk, 0, read);
                writeUtf8StrToChunkFile(getChunkFile(chunkDir, fileId, numChunks), Base64.getEncoder().encodeToString(chunk));
                numChunks++;
            }
        }
        return numChunks;
    }

    /**
     * Writes chunks 0 to numChunks - 1 into targetFile, in order; a missing chunk fails the whole
     * combine. The chunk files are deleted afterwards when deleteChunks is set.
     */
    public static void combineChunks(File chunkDir, String fileId, int numChunks, File targetFile, boolean deleteChunks)
            throws IOException {
        try (OutputStream out = new FileOutputStream(targetFile)) {
            for (int i = 0; i < numChunks; i++) {
                File chunkFile = getChunkFile(chunkDir, fileId, i);
                if (!chunkFile.exists()) {
                    throw new IOException("Missing chunk file " + chunkFile.getName());
                }
                // Surrounding white space is trimmed because the Base64 decoder rejects it.
                out.write(Base64.getDecoder().decode(readChunkFileAsUtf8String(chunkFile).trim()));
            }
        }
        if (deleteChunks) {
            // Deletion happens only after every chunk has been written and the target closed.
            clearChunkFiles(chunkDir, fileId);
        }
    }

    /**
     * Deletes every chunk file of the given file id.
     */
    public static void clearChunkFiles(File chunkDir, String fileId) {
        // Only names made of fileId, a dot and digits match, so "f.1" is deleted but "f.1.bak" and
        // "fx.1" are not.
        File[] chunkFiles = chunkDir.listFiles((dir, name) -> name.startsWith(fileId + ".")
                && name.substring(fileId.length() + 1).matches("\\d+"));
        if (chunkFiles != null) {
            for (File chunkFile : chunkFiles) {
                chunkFile.delete();
            }
        }
    }

    public static String readChunkFileAsUtf8String(File chunkFile) throws IOException {
        return new String(Files.readAllBytes(chunkFile.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeUtf8StrToChunkFile(File chunkFile, String content) throws IOException {
        Files.write(chunkFile.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}

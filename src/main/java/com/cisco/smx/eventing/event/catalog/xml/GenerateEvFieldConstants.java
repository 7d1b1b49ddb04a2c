/*
 * Command-line tool that runs the XSLT stylesheet at catalog/GenerateEvFieldConstants.xsl over the
 * catalog XML at catalog/EvFieldCatalog.xml and writes the result to the file path given as its
 * single argument. Both inputs are loaded through FileUtils.loadFile. The output stream is flushed
 * after the transform and closed in the finally block.
 */
package com.cisco.smx.eventing.event.catalog.xml;

import com.cisco.smx.common.util.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

public class GenerateEvFieldConstants {
  public static String xsltTemplate = "catalog/GenerateEvFieldConstants.xsl";
  public static String catalogXml = "catalog/EvFieldCatalog.xml";

  public static void main(String[] args) throws Exception {
    FileOutputStream fos = null;
    try {
      // Exactly one argument is required; any other count prints a usage message and exits with
      // status -1 before any file is opened.
      if (args.length != 1) {
        System.out.println("You must pass the fully qualified path for the output file.");
        System.exit(-1);
      } else
        fos = new FileOutputStream(args[0]);

      StreamSource xslt = new StreamSource(FileUtils.loadFile(xsltTemplate));
      Transformer t = TransformerFactory.newInstance().newTransformer(xslt);

      StreamSource cat = new StreamSource(FileUtils.loadFile(catalogXml));
      StreamResult out = new StreamResult(fos);

      t.transform(cat, out);
      fos.flush();
    } finally {
      // fos stays null if opening the file threw, so the close is skipped; a failure while closing
      // is only printed, so an exception from the transform still propagates.
      if (fos != null)
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
    }
  }
}

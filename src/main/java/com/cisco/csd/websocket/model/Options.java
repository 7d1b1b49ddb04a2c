package com.cisco.csd.websocket.model;

/**
 * Holds a single Manifest choice, FAT or THIN, which stays null until setManifest is called.
 */
public class Options {
	
   public enum Manifest {
      FAT,THIN
   }
   private Manifest manifest;

   // Getters Setters
public Manifest getManifest() {
	return manifest;
}
public void setManifest(Manifest manifest) {
	this.manifest = manifest;
}
   
}

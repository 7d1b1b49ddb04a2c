/*
 * Fixed catalogue of file policies, each pairing a short name, a UUID string and a display
 * description that the constructor sets once and the getters only read.
 */
package com.cisco.ngfw.onbox.models.enums;

public enum CannedFilePolicy {

    BLOCK_MALWARE_ALL("BlockMalwareAll", "bf8b32a2-7f47-11e5-b36f-4ad0763818b0",
        "Block Malware in all file categories"),
    CLOUD_LOOKUP_ALL("CloudLookupAll", "83a906d8-ebf2-4594-b34d-4f88516e7650",
        "Malware Cloud Lookup in all file categories"),
    BLOCK_OFFICE_DOCUMENTS_PDF_UPLOAD_BLOCK_MALWARE_OTHERS("BlockOfficeDocumentsPDFUpload_BlockMalwareOthers",
        "f6def727-09f7-45af-a97f-4d1891881341", "Block Upload of Office Documents and PDF, Block Malware in "
        + "Others"),
    BLOCK_OFFICE_DOCUMENTS_UPLOAD_BLOCK_MALWARE_OTHERS("BlockOfficeDocumentsUpload_BlockMalwareOthers",
        "82bf1a45-ff53-4560-98ce-efbc24f98cbb", "Block Upload of Office Documents, Block Malware in Others");

    private String name;
    private String description;
    private String uuid;

    /**
     * Argument order is name, uuid, description, so in each constant above the second string is
     * the UUID and the third the description.
     */
    CannedFilePolicy(String name, String uuid, String description) {
        this.name = name;
        this.uuid = uuid;
        this.description = description;
    }

    /**
     * Returns the custom string, e.g. "BlockMalwareAll", not the enum's own name() value
     * "BLOCK_MALWARE_ALL".
     */
    public String getName() {
        return this.name;
    }

    public String getUuid() {
        return this.uuid;
    }

    public String getDescription() {
        return this.description;
    }
}

/*
 * Describes one file of an upload transfer. Gson fills the id, transfer id, chunk size, region,
 * part count and inline-part limit from JSON. The local File and the created-part count carry
 * @Expose flags, which keep them out of JSON only under a Gson built to honor those flags. Callers
 * fill the list of SMPart entries and advance the created count as parts are made.
 */
package com.syvanex.smash.models.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.File;
import java.util.ArrayList;

public class SMFile {

    @Expose(serialize = false, deserialize = false)
    private File file;

    private String id;
    @SerializedName("transfer")
    private String transferID;
    private long chunkSize;
    private String region;

    @SerializedName("partsCount")
    private int numberOfParts;

    @Expose(deserialize = false)
    private int partCreated = 0;

    private int maxInlineParts;
    /**
     * Initialized empty so getMaxPartNumberInArray can run before setParts is called; passing null
     * to setParts would make that method throw.
     */
    private ArrayList<SMPart> parts = new ArrayList<>();

    @Override
    public String toString() {
        // Leaves out the transfer id, the parts list and the local File.
        return "SMFile [ id='" + id + '\'' +
                ", region='" + region + '\'' +
                ", chunkSize='" + chunkSize + '\'' +
                ", partNumber=" + numberOfParts +
                ", maxInlineParts=" + maxInlineParts +
                ']';
    }

    public int getNumberOfPartsCreated() {
        return partCreated;
    }

    public void setPartCreated(int partCreated) {
        this.partCreated = partCreated;
    }

    public void incrementPartCreated() {
        partCreated++;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public String getTransferID() { return transferID; }
    public String getId() { return id; }
    public long getChunkSize() { return chunkSize; }
    public ArrayList<SMPart> getParts() { return parts; }
    public void setParts(ArrayList<SMPart> parts) { this.parts = parts; }
    public int getNumberOfParts() { return numberOfParts; }
    /**
     * Returns the largest part id in parts, or 0 for an empty list. Because the scan starts from
     * 0, ids at or below 0 also yield 0. For example, ids 3, 7 and 5 give 7.
     */
    public int getMaxPartNumberInArray() {
        if (parts.isEmpty()) return 0;
        int maxID = 0;
        for (SMPart part : parts){
            if (part.getId() > maxID) {
                maxID = part.getId();
            }
        }

        return maxID;
    }
    public String getRegion() { return region; }
    public int getMaxInlineParts() { return maxInlineParts; }
    public File getFile() { return file; }
}

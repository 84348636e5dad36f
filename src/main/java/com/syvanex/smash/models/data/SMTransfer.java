/*
 * Transfer-level record: id, total size, region and the parallelism limits (connections, files,
 * and minimum and maximum parts). It also holds the list of SMFile entries, which carries
 * @Expose(deserialize = false) and is assigned through setFiles. The other fields have getters
 * only.
 */
package com.syvanex.smash.models.data;

import com.google.gson.annotations.Expose;

import java.util.ArrayList;

public class SMTransfer {

    private String id;
    private long size;
    private String region;
    private int parallelConnections;
    private int parallelFiles;
    private int parallelMinParts;
    private int parallelMaxParts;
    @Expose(deserialize = false)
    private ArrayList<SMFile> files;

    @Override
    public String toString() {
        // Leaves out the files list.
        return "SMTransfer [ id='" + id + '\'' +
                ", size='" + size + '\'' +
                ", region='" + region + '\'' +
                ", parallelConnections='" + parallelConnections + '\'' +
                ", parallelFiles=" + parallelFiles +
                ", parallelMinParts=" + parallelMinParts +
                ", parallelMaxParts='" + parallelMaxParts + '\'' +
                ']';
    }

    /**
     * files has no initializer, so this returns null until something assigns it.
     */
    public ArrayList<SMFile> getFiles() { return files; }

    public void setFiles(ArrayList<SMFile> files) {
        this.files = files;
    }

    public String getId() { return id; }
    public long getSize() { return size; }
    public String getRegion() { return region; }
    public int getParallelConnections() { return parallelConnections; }
    public int getParallelFiles() { return parallelFiles; }
    public int getParallelMinParts() { return parallelMinParts; }
    public int getParallelMaxParts() { return parallelMaxParts; }
}

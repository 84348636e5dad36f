/*
 * One part of a file upload: its id, its target URL, the byte range to read as a start index and a
 * length, and a settable etag and CRC32 value.
 */
package com.syvanex.smash.models.data;

public class SMPart {

    private int id;
    private String url;
    private long lengthToRead;
    private long startIndex;
    private String etag;
    private long crc32;

    @Override
    public String toString() {
        // Leaves out the etag and crc32.
        return "SMPart [ id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", lengthToRead=" + lengthToRead +
                ", startIndex=" + startIndex +
                ']';
    }

    /**
     * Sets only the id; url and the range have no setters here, and etag and crc32 stay null or
     * zero until their setters run.
     */
    public SMPart(int id) { this.id = id; }
    public int getId() { return id; }
    public String getUrl() { return url; }
    public long getLengthToRead() { return lengthToRead; }
    public long getStartIndex() { return startIndex; }
    public String getEtag() { return etag; }
    public void setEtag(String etag) { this.etag = etag; }
    public long getCrc32() { return crc32; }
    public void setCrc32(long crc32) { this.crc32 = crc32; }
}

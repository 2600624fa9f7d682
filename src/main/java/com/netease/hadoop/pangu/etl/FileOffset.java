/*
 * Holds a position inside a named file as a serializable, sortable key. It is written as a long
 * offset followed by the file name as a string, and read back in the same order. Keys sort by file
 * name, then by offset. The setters reject a negative offset and a null name.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.WritableComparable;

public class FileOffset implements WritableComparable<FileOffset> {

    private long offset;
    private String fileName;

    public long getOffset() {
        return offset;
    }

    public void setOffset(long offset) {
        Preconditions.checkArgument(offset >= 0, "offset can not be negative: %s", offset);
        this.offset = offset;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = Preconditions.checkNotNull(fileName);
    }

    @Override
    public void readFields(DataInput in) throws IOException {
        offset = in.readLong();
        // Text.readString reads a variable-length size followed by UTF-8 bytes, which matches
        // writeString in write.
        fileName = Text.readString(in);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(offset);
        Text.writeString(out, fileName);
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof FileOffset)) {
            return false;
        }
        FileOffset b = (FileOffset) obj;
        // Two keys are equal only when both the name and the offset match, the same fields
        // compareTo uses.
        return Objects.equal(fileName, b.fileName) && Objects.equal(offset, b.offset);
    }

    @Override
    public int compareTo(FileOffset o) {
        // Names are compared as strings, so every offset of one file sorts together, in ascending
        // order.
        return ComparisonChain.start().compare(fileName, o.fileName).compare(offset, o.offset).result();
    }

    @Override
    public String toString() {
        return Objects.toStringHelper(FileOffset.class).add("fileName", fileName).add("offset", offset).toString();
    }

}

/*
 * Mapper output key made of server name, table name, partition date and the normalized record
 * text. The record text is part of the key and of compareTo, so identical records for the same
 * server, table and date sort next to each other. The default grouping then hands them to a single
 * reduce call. write and readFields handle the four Text fields in the same fixed order; a change
 * to one must match the other.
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

public class ETLKey implements WritableComparable<ETLKey> {

    private Text serverName;
    private Text tableName;
    private Text date;
    private Text value;

    public ETLKey() {
        this.serverName = new Text();
        this.tableName = new Text();
        this.date = new Text();
        this.value = new Text();
    }

    public String getServerName() {
        return serverName.toString();
    }

    public String getTableName() {
        return tableName.toString();
    }

    public Text getValue() {
        return value;
    }

    public String getDate() {
        return date.toString();
    }

    public void setServerName(String serverName) {
        this.serverName.set(Preconditions.checkNotNull(serverName));
    }

    public void setTableName(String tableName) {
        this.tableName.set(Preconditions.checkNotNull(tableName));
    }

    public void setDate(String date) {
        this.date.set(Preconditions.checkNotNull(date));
    }

    /**
     * A null record text becomes empty text. A new Text object is created each time instead of
     * reusing the old one, so a Text taken earlier from getValue is not changed.
     */
    public void initValue(String content) {
        if (content == null) {
            value = new Text("");
        } else {
            value = new Text(content);
        }
    }

    /**
     * The field order here is the wire format; readFields must read in exactly this order.
     */
    public void write(DataOutput out) throws IOException {
        serverName.write(out);
        tableName.write(out);
        date.write(out);
        value.write(out);
    }

    public void readFields(DataInput in) throws IOException {
        serverName.readFields(in);
        tableName.readFields(in);
        date.readFields(in);
        value.readFields(in);
    }

    /**
     * Keys sort by server, then table, then date, then record text, so all copies of one record
     * are adjacent within a date. A null argument sorts before this key.
     */
    public int compareTo(ETLKey o) {
        if (o == null) {
            return 1;
        }

        return ComparisonChain.start().compare(serverName, o.serverName).compare(tableName, o.tableName)
                .compare(date, o.date).compare(value, o.value).result();
    }

    public String toString() {
        return Objects.toStringHelper(ETLKey.class).add("serverName", serverName).add("tableName", tableName)
                .add("date", date).add("value", value).toString();
    }

    /**
     * Equality checks the same four fields that compareTo uses.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof ETLKey)) {
            return false;
        }
        ETLKey b = (ETLKey) obj;
        return Objects.equal(serverName, b.serverName) && Objects.equal(tableName, b.tableName)
                && Objects.equal(date, b.date) && Objects.equal(value, b.value);
    }
}

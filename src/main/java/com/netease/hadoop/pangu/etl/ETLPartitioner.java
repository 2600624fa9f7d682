/*
 * Routes each key to a reducer by server and table name only, masking the hash's sign bit so the
 * index stays non-negative.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.base.Objects;

import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Partitioner;

public class ETLPartitioner extends Partitioner<ETLKey, NullWritable> {

    public int getPartition(ETLKey key, NullWritable value, int numPartitions) {
        return (Objects.hashCode(key.getServerName(), key.getTableName()) & Integer.MAX_VALUE) % numPartitions;
    }

}

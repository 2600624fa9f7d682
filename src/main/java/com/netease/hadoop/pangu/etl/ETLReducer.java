/*
 * Writes each distinct record once to the named output set up by ETLJob, in files whose base path
 * encodes server, table, record date and run date. setup opens MultipleOutputs and works out the
 * run date; cleanup closes MultipleOutputs, which flushes and finishes the files. In each reduce
 * call only the first value is written; later copies are skipped, and for the tables in DEDUP_TBLS
 * they are counted as duplicates.
 */
package com.netease.hadoop.pangu.etl;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETLReducer extends Reducer<ETLKey, NullWritable, Text, NullWritable> {

    private static Logger logger = LoggerFactory.getLogger(ETLReducer.class);

    public static final String OUTPUT_SEPERATOR = "_A_";
    public static final String[] DEDUP_TBLS = new String[] { "gm_mall_buy" };

    private MultipleOutputs<Text, NullWritable> mos;
    private String today;

    public void setup(Context context) {
        Configuration conf = context.getConfiguration();
        mos = new MultipleOutputs<Text, NullWritable>(context);
        // mapreduce.date holds an hour, so "today" keeps the T and hour; without it, yesterday's
        // date is used.
        today = conf.get(ETLJob.MAPREDUCE_DATE) != null ? conf.get(ETLJob.MAPREDUCE_DATE) : new DateTime().minusDays(1)
                .toString(ETLMapper.PARTITION_DATE_FORMAT);
        logger.info("today = " + today);
    }

    public void cleanup(Context context) throws IOException, InterruptedException {
        try {
            // Errors are logged and rethrown so a failed close fails the task.
            mos.close();
        } catch (IOException e) {
            logger.error("", e);
            throw e;
        } catch (InterruptedException e) {
            logger.error("", e);
            throw e;
        }
    }

    public void reduce(ETLKey key, Iterable<NullWritable> values, Context context) {
        // For example server 10031_30001, table 1_10008, record day D and run date R give
        // "10031_30001_A_1_10008_A_D_A_fromR_A_"; MultipleOutputs adds the task suffix to this.
        String baseOutputPath = new StringBuilder().append(key.getServerName()).append(OUTPUT_SEPERATOR)
                .append(key.getTableName()).append(OUTPUT_SEPERATOR).append(key.getDate()).append(OUTPUT_SEPERATOR)
                .append("from").append(today).append(OUTPUT_SEPERATOR).toString();
        boolean first = true;
        // Every value in this group belongs to the same full key, that is the same record, so only
        // the first one is written.
        for (NullWritable nullVal : values) {
            // Repeats are counted only for tables listed in DEDUP_TBLS; for other tables they are
            // skipped without being counted.
            for (String dedupTbl : DEDUP_TBLS) {
                if (key.getTableName().equals(dedupTbl)) {
                    if (!first) {
                        context.getCounter("REDUCE_DEBUG", "duplicated record").increment(1l);
                    }
                }
            }

            Text value = key.getValue();
            if (first) {
                first = false;
                try {
                    mos.write(ETLJob.NAME_OUTPUT, value, NullWritable.get(), baseOutputPath);
                } catch (IOException e) {
                    context.getCounter("REDUCE_DEBUG", "exception record").increment(1l);
                    logger.error("", e);
                } catch (InterruptedException e) {
                    context.getCounter("REDUCE_DEBUG", "exception record").increment(1l);
                    logger.error("", e);
                }
            } else {
                continue;
            }
        }
    }

}

/*
 * Adds every LongWritable value for a key and writes one total per key, e.g. one "sum" line and
 * one "count" line for SumMapper's output.
 */
package com.netease.hadoop.pangu.sample;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Reducer;

public class SumReducer extends
        Reducer<Text, LongWritable, Text, LongWritable> {
    private LongWritable outvalue = new LongWritable();
    @Override
    public void reduce(Text key, Iterable<LongWritable> values, Context context)
            throws IOException, InterruptedException {
        //累加结果
        long sum = 0;
        for (LongWritable value : values) {
            // Long addition wraps silently if the total overflows.
            sum += value.get();
        }
        
        outvalue.set(sum);
        
        try {
            // Write failures are printed and rethrown, so the task still fails.
            context.write(key, outvalue);
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } catch (InterruptedException e) {
            e.printStackTrace();
            throw e;
        }
    }
}

/*
 * Configures and submits a MapReduce job that reads the text under the input path with SumMapper
 * and reduces with SumReducer into Text keys and LongWritable values. main hands the arguments to
 * ToolRunner, which moves generic options such as -D into the configuration before calling run.
 * run then expects exactly an input and an output path, waits for the job and returns 0 on
 * success.
 */
package com.netease.hadoop.pangu.sample;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs SumMapper and SumReducer over JSON lines: writes the total of the truncated basicDays
 * under "sum" and the number of records under "count".
 */
public class SumJob extends Configured implements Tool {
    private static Logger logger = LoggerFactory.getLogger(SumJob.class);

    public static void main(String[] args) {
        // -1 stays the result when ToolRunner throws, so the catch exits with that status.
        int res = -1;
        try {
            res = ToolRunner.run(new SumJob(), args);
        } catch (Exception e) {
            logger.error("SumJob error", e);
            System.exit(res);
        }

        // Only a nonzero result calls System.exit, so a successful main returns normally instead
        // of ending the JVM.
        if (res != 0) {
            System.exit(res);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // Generic options are already removed here, so a wrong count returns -1, which main turns
        // into exit status 255.
        if (args.length != 2) {
            System.out.println("Usage: [input] [output]");
            return -1;
        }

        String input = args[0];
        String output = args[1];

        logger.info("input dir = " + input);
        logger.info("output dir = " + output);

        Job job = Job.getInstance(getConf());
        job.setJobName("SumJob");
        job.setJarByClass(SumJob.class);

        // addInputPaths splits its argument on commas, so one argument can name several inputs.
        FileInputFormat.addInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, new Path(output));

        job.setMapperClass(SumMapper.class);
        job.setReducerClass(SumReducer.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(LongWritable.class);

        // Blocks until the job ends, printing progress; a failed job maps to 1.
        int res = job.waitForCompletion(true) ? 0 : 1;

        return res;
    }
}

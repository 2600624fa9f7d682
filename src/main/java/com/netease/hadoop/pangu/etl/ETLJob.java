/*
 * Runs the hourly pipeline: main calls the ETL MapReduce job, then AddLzoIndex, then LoadToHive,
 * each through ToolRunner with the same arguments, and exits with a nonzero code as soon as one
 * step fails or throws. run checks the hour argument, logs in with Kerberos, and picks input files
 * whose names end in ten-digit epoch seconds inside that hour, from that day's directory and the
 * previous day's. It then clears the output directory, turns on LZO compression, and wires up the
 * mapper, partitioner, reducer and the named output the reducer writes to.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.hadoop.compression.lzo.LzoCodec;
import com.hadoop.compression.lzo.LzopCodec;

import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.MultipleOutputs;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETLJob extends Configured implements Tool {
    public static final String INPUT_DIR = "input.dir";
    public static final String OUTPUT_DIR = "output.dir";
    public static final String REDUCE_NUM = "reduce.num";
    public static final int DEFAULT_REDUCE_NUM = 20;
    public static final String KRB_KEYTAB = "krb.keytab.file";
    public static final String KRB_PRINCIPAL = "krb.principal";
    public static final String LOG_BACKDAY = "log.backday";
    public static final int DEFAULT_LOG_BACKDAY = 3;
    public static final String MAPREDUCE_DATE = "mapreduce.date";

    public static final String NAME_OUTPUT = "pangu";

    public static final String DEBUG_SKIP_MR = "debug.skip.mapreduce";

    private static Logger logger = LoggerFactory.getLogger(ETLJob.class);

    /**
     * The three steps run strictly in order; a later step runs only when the one before it
     * returned 0.
     */
    public static void main(String[] args) {
        int res = -1;
        try {
            res = ToolRunner.run(new ETLJob(), args);
        } catch (Exception e) {
            logger.error("ETLJob error", e);
            // res is still -1 here, because the throw happened before ToolRunner could return a
            // value.
            System.exit(res);
        }

        if (res != 0) {
            logger.error("ETLJob return " + res);
            System.exit(res);
        }

        logger.info("ETL done. AddLzoIndex.");

        try {
            // Each tool is new and parses the generic options in args into its own configuration.
            // Settings such as output.dir therefore reach every step only when they are given on
            // the command line.
            res = ToolRunner.run(new AddLzoIndex(), args);
        } catch (Exception e) {
            logger.error("AddLzoIndex error", e);
            System.exit(-1);
        }

        if (res != 0) {
            logger.error("AddLzoIndex return " + res);
            System.exit(res);
        }

        logger.info("LzoIndex done. LoadToHive.");

        try {
            res = ToolRunner.run(new LoadToHive(), args);
        } catch (Exception e) {
            logger.error("LoadToHive error", e);
            System.exit(-1);
        }

        if (res != 0) {
            logger.error("LoadToHive return " + res);
            System.exit(res);
        }
    }

    public int run(String[] args) throws Exception {
        // ToolRunner has already removed the generic -D options, so exactly one argument, the
        // hour, must remain.
        if (args.length != 1) {
            System.out.println("Usage: ETLJob yyyy-MM-ddTHH");
            return -1;
        }

        String date = args[0];
        if (!date.matches("^\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}$")) {
            logger.error("error date format: {}", date);
            logger.error("need yyyy-MM-ddTHH");
            return -1;
        }

        Configuration conf = this.getConf();

        String keytab = Preconditions.checkNotNull(conf.get(KRB_KEYTAB), "keytab file can not be null");
        String principal = Preconditions.checkNotNull(conf.get(KRB_PRINCIPAL), "kerberos principal can not be null");

        // Login happens before the debug skip check, so the skip path still authenticates.
        UserGroupInformation.loginUserFromKeytab(principal, keytab);

        if (conf.getBoolean(DEBUG_SKIP_MR, false)) {
            logger.info("skip ETLJob.");
            return 0;
        }

        // The string parses as the start of that hour in the JVM's default time zone. The file
        // window is half-open: from beginTime up to, but not including, one hour later.
        DateTime dt = new DateTime(date);
        FileSystem fs = FileSystem.get(conf);

        final long beginTime = dt.getMillis();
        final long endTime = dt.plusHours(1).getMillis();
        logger.info("beginTime={}, endTime={}", beginTime, endTime);

        String pathToScan = Preconditions.checkNotNull(conf.get(INPUT_DIR), "input.dir can not be null") + "/"
                + dt.toString("yyyyMMdd");

        List<String> pathList = Lists.newArrayList();
        pathList.add(pathToScan);
        // The previous day's directory is scanned too, so files stored there whose timestamps fall
        // inside the hour are also picked up.
        pathList.add(conf.get(INPUT_DIR) + "/" + dt.minusDays(1).toString("yyyyMMdd"));

        StringBuilder sb = new StringBuilder();
        for (String thisPath : pathList) {
            for (FileStatus file : fs.listStatus(new Path(thisPath))) {
                String filename = file.getPath().getName();
                try {
                    // The last ten characters of the name are read as epoch seconds, for example a
                    // name ending in 1000000000 gives 1000000000000 ms. A shorter name or
                    // non-digit characters throws; the file is logged and skipped.
                    long thisTime = Long.parseLong(filename.substring(filename.length() - 10)) * 1000L;
                    if (thisTime >= beginTime && thisTime < endTime) {
                        sb.append(file.getPath().toString());
                        sb.append(",");
                    }
                } catch (Exception e) {
                    logger.error("Error processing file " + filename, e);
                }
            }
        }

        // Nothing was appended, so no file in either directory matched the hour.
        if (sb.length() == 0) {
            logger.error("can not find input files for date {}", date);
            return -1;
        }

        // This drops the trailing comma; addInputPaths splits the list on commas.
        String inpath = sb.substring(0, sb.length() - 1);
        String outpath = Preconditions.checkNotNull(conf.get(OUTPUT_DIR), "output.dir can not be null");

        // The old output is deleted recursively because FileOutputFormat refuses to run when the
        // output directory already exists.
        fs.delete(new Path(outpath), true);

        logger.info("input dir = " + inpath);
        logger.info("output dir = " + outpath);

        conf.setInt("mapreduce.job.max.split.locations", 9999);
        // Intermediate map output uses LzoCodec, while the final files use LzopCodec; AddLzoIndex
        // indexes those final files.
        conf.setBoolean("mapreduce.map.output.compress", true);
        conf.setClass("mapreduce.map.output.compress.codec", LzoCodec.class, CompressionCodec.class);
        conf.setBoolean("mapreduce.output.fileoutputformat.compress", true);
        conf.setClass("mapreduce.output.fileoutputformat.compress.codec", LzopCodec.class, CompressionCodec.class);
        // The separator is empty, so each output line is only the key text, since the value is
        // NullWritable.
        conf.set(TextOutputFormat.SEPERATOR, "");
        conf.setBoolean("mapreduce.job.user.classpath.first", true);

        // The mapper uses this to set its floor date and the reducer puts it into output file
        // names; it is set before Job.getInstance, which takes its own copy of conf.
        conf.set(MAPREDUCE_DATE, date); // pass date to mapper/reducer

        Job job = Job.getInstance(conf);

        job.setJobName("pangu-log ETL " + date);
        job.setJarByClass(ETLJob.class);
        job.setNumReduceTasks(conf.getInt(REDUCE_NUM, DEFAULT_REDUCE_NUM));
        job.setInputFormatClass(FixSizeInputFormat.class);

        FileInputFormat.addInputPaths(job, inpath);
        FileOutputFormat.setOutputPath(job, new Path(outpath));

        job.setMapperClass(ETLMapper.class);
        job.setReducerClass(ETLReducer.class);

        job.setMapOutputKeyClass(ETLKey.class);
        job.setMapOutputValueClass(NullWritable.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(NullWritable.class);

        // Records are routed by server and table, so all of one pair's records go to the same
        // reducer.
        job.setPartitionerClass(ETLPartitioner.class);
        // The name registered here must match what ETLReducer passes to MultipleOutputs.write.
        MultipleOutputs.addNamedOutput(job, NAME_OUTPUT, TextOutputFormat.class, Text.class, NullWritable.class);

        // A successful job maps to 0 and a failed one to 1.
        int res = job.waitForCompletion(true) ? 0 : 1;
        return res;
    }

}

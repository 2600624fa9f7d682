/*
 * Finds records that occur more than once across the input files. UniqMapper parses each line with
 * GrepJob.PanguLineParser and keeps only parsed lines containing a fixed target string. It emits
 * the raw or parsed line as the key, as chosen by "output.raw", with the source file name as the
 * value. Reducers group equal keys, and UniqReducer writes a key only when it arrived two or more
 * times, along with the comma-joined file names. Output is LZOP-compressed.
 */
package com.netease.hadoop.pangu.sample;

import com.hadoop.compression.lzo.LzoCodec;
import com.hadoop.compression.lzo.LzopCodec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UniqJob extends Configured implements Tool {
    private static Logger logger = LoggerFactory.getLogger(UniqJob.class);

    /**
     * Same exit convention as GrepJob: -1 on an exception, otherwise the job status, and exit is
     * called only for nonzero values.
     */
    public static void main(String[] args) {
        int res = -1;
        try {
            res = ToolRunner.run(new UniqJob(), args);
        } catch (Exception e) {
            logger.error("UniqJob error", e);
            System.exit(res);
        }

        if (res != 0) {
            System.exit(res);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // Exactly two arguments are required; any other count prints usage and returns -1.
        if (args.length != 2) {
            System.out.println("Usage: [input] [output]");
            return -1;
        }

        Configuration conf = getConf();

        String input = args[0];
        String output = args[1];

        logger.info("input dir = " + input);
        logger.info("output dir = " + output);

        conf.setBoolean(MRJobConfig.MAP_OUTPUT_COMPRESS,
                true);
        conf.setClass(MRJobConfig.MAP_OUTPUT_COMPRESS_CODEC,
                LzoCodec.class, CompressionCodec.class);
        conf.setBoolean(FileOutputFormat.COMPRESS, true);
        conf.setClass(FileOutputFormat.COMPRESS_CODEC, LzopCodec.class,
                CompressionCodec.class);
        // Each output line reads as the record, then "###", then its file list, e.g.
        // "rec###f1,f2,".
        conf.set(TextOutputFormat.SEPERATOR, "###");
        
        //使用libjars的依赖，即使存在重复的类，也优先使用lib下的
        conf.setBoolean("mapreduce.job.user.classpath.first", true);

        Job job = Job.getInstance(conf);
        job.setJobName("UniqJob");
        job.setJarByClass(UniqJob.class);

        //设置5个reducer
        job.setNumReduceTasks(5);

        FileInputFormat.addInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, new Path(output));

        job.setMapperClass(UniqMapper.class);
        job.setReducerClass(UniqReducer.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(Text.class);
        job.setOutputKeyClass(Text.class);
        job.setOutputValueClass(Text.class);
        
        int res = job.waitForCompletion(true) ? 0 : 1;
        
        return res;
    }
    

    private static class UniqMapper extends
            Mapper<LongWritable, Text, Text, Text> {
        private static Logger logger = LoggerFactory
                .getLogger(UniqMapper.class);
        /**
         * One parser instance per mapper is reused across all records.
         */
        private GrepJob.PanguLineParser parser = new GrepJob.PanguLineParser();
        private Text outkey = new Text();
        private Text outvalue = new Text();
        
        private String filename;
        private boolean outputRaw = false;

        @Override
        public void setup(Context context) {
            // The cast relies on FileInputFormat splits. Only the last path component is kept, so
            // same-named files in different directories look alike.
            FileSplit f = (FileSplit) context.getInputSplit();
            filename = f.getPath().getName();
            
            // Defaults to false; ToolRunner lets it be set with -D output.raw=true.
            outputRaw = context.getConfiguration().getBoolean("output.raw", false);
        }

        @Override
        public void map(LongWritable key, Text value, Context context) {
            
            try {
                String rawLine = value.toString();
                String parsedLine = parser.parse(rawLine);
                
                
                // Unparseable lines are dropped even in raw mode, so raw output contains only
                // lines the parser accepts.
                if (parsedLine == null) {
                    context.getCounter("MAP_DEBUG",
                        "parsedLine is null").increment(1);
                    return;
                } else {
                    //只保留包含目标邮箱的记录
                    if (!parsedLine.contains("someone@mail.example")) {
                        // Records without the target string are skipped without a counter.
                        return;
                    }
                    
                    //output options
                    if (outputRaw) {
                        // Raw mode groups by the exact input line. Parsed mode groups by the
                        // tab-joined form, which has no _id and no table date suffix, so lines
                        // differing only in those count as duplicates.
                        outkey.set(rawLine);
                    }
                    else {
                        outkey.set(parsedLine);
                    }
                    
                    // Two copies of a line in one file send that file name twice.
                    outvalue.set(filename);
                    context.write(outkey, outvalue);
                }
            } catch (Exception e) {
                // Any failure is counted and logged, and the record is dropped.
                context.getCounter("MAP_DEBUG",
                        "exception record").increment(1);
                logger.error("", e);
                return;
            }
        }
    }

    private static class UniqReducer extends
            Reducer<Text, Text, Text, Text> {
        private static Logger logger = LoggerFactory
                .getLogger(UniqReducer.class);
        private Text outvalue = new Text();
        
        @Override
        public void reduce(Text key, Iterable<Text> values, Context context) {
            // i counts the values. For example, values f1 and f2 give "f1,f2," with a trailing
            // comma and the key is written, while a single value writes nothing.
            int i = 0;
            StringBuilder sb = new StringBuilder();
            for (Text value : values) {
                i++;
                sb.append(value.toString());
                sb.append(",");
            }
            
            if (i > 1) { //重复，输出
                outvalue.set(sb.toString());
                try {
                    // A write failure is counted under REDUCE_DEBUG and logged, not rethrown, so
                    // the task continues.
                    context.write(key, outvalue);
                } catch (Exception e) {
                    context.getCounter("REDUCE_DEBUG",
                        "exception record").increment(1);
                    logger.error("", e);
                    return;
                }
            }
        }
    }
}

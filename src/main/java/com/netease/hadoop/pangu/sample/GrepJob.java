/*
 * Runs a map-only Hadoop job that keeps input lines containing a keyword given on the command
 * line. run() stores the keyword in the job configuration under GREP_KEYWORD, and GrepMapper reads
 * it back in setup. For each line the mapper first tests the raw text and, only if that fails,
 * tests the text produced by PanguLineParser. The parser turns a line of the form
 * prefix_prefix_server.table_yyyyMMdd followed by a base64 BSON payload into a tab-joined server,
 * table, date and JSON string. Matching lines are written as keys with no value into
 * LZOP-compressed files.
 */
package com.netease.hadoop.pangu.sample;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.hadoop.compression.lzo.LzoCodec;
import com.hadoop.compression.lzo.LzopCodec;

import de.undercouch.bson4jackson.BsonFactory;
import de.undercouch.bson4jackson.BsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.MRJobConfig;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hadoop.util.Tool;
import org.apache.hadoop.util.ToolRunner;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrepJob extends Configured implements Tool {
    private static Logger logger = LoggerFactory.getLogger(GrepJob.class);
    
    // param passed by job config
    public final static String GREP_KEYWORD = "grepjob.keyword";

    /**
     * The exit status comes from run. If run throws, res is still -1, so the process exits with
     * -1. A zero result returns normally without calling System.exit.
     */
    public static void main(String[] args) {
        int res = -1;
        try {
            res = ToolRunner.run(new GrepJob(), args);
        } catch (Exception e) {
            logger.error("GrepJob error", e);
            System.exit(res);
        }

        if (res != 0) {
            System.exit(res);
        }
    }

    @Override
    public int run(String[] args) throws Exception {
        // Exactly three arguments are required; any other count prints usage and returns -1
        // without submitting a job.
        if (args.length != 3) {
            System.out.println("Usage: [keyword] [input] [output]");
            return -1;
        }

        Configuration conf = getConf();

        String keyword = args[0];
        String input = args[1];
        String output = args[2];

        logger.info("input dir = " + input);
        logger.info("output dir = " + output);

        conf.setBoolean(MRJobConfig.MAP_OUTPUT_COMPRESS,
                true);
        conf.setClass(MRJobConfig.MAP_OUTPUT_COMPRESS_CODEC,
                LzoCodec.class, CompressionCodec.class);
        conf.setBoolean(FileOutputFormat.COMPRESS, true);
        conf.setClass(FileOutputFormat.COMPRESS_CODEC, LzopCodec.class,
                CompressionCodec.class);
        // With an empty separator and NullWritable values, each output line is just the matched
        // text.
        conf.set(TextOutputFormat.SEPERATOR, "");
        
        //使用libjars的依赖，即使存在重复的类，也优先使用lib下的
        conf.setBoolean("mapreduce.job.user.classpath.first", true);
        
        //注入过滤条件
        conf.set(GREP_KEYWORD, keyword);

        Job job = Job.getInstance(conf);
        job.setJobName("GrepJob");
        job.setJarByClass(GrepJob.class);

        // Zero reduce tasks make this a map-only job, so mapper output goes straight to the output
        // path without sorting or deduplication.
        job.setNumReduceTasks(0);

        // addInputPaths takes a comma-separated list, so the input argument may name several
        // paths.
        FileInputFormat.addInputPaths(job, input);
        FileOutputFormat.setOutputPath(job, new Path(output));

        job.setMapperClass(GrepMapper.class);
        job.setMapOutputKeyClass(Text.class);
        job.setMapOutputValueClass(NullWritable.class);
        
        // Blocks until the job ends, printing progress; success maps to 0 and failure to 1.
        int res = job.waitForCompletion(true) ? 0 : 1;
        
        return res;
    }
    

    /**
     * outkey and parser are reused for every record, so each write must set outkey first.
     */
    private static class GrepMapper extends
            Mapper<LongWritable, Text, Text, NullWritable> {
        private static Logger logger = LoggerFactory
                .getLogger(GrepMapper.class);
        private String keyword = null;
        private PanguLineParser parser = new PanguLineParser();
        private Text outkey = new Text();
        
        @Override
        public void setup(Context context) {
            keyword = context.getConfiguration().get(GREP_KEYWORD);
        }

        @Override
        public void map(LongWritable key, Text value, Context context) {
            
            // If the keyword is absent from the configuration, every record is counted and skipped
            // rather than failing the task.
            if (keyword == null) {
                context.getCounter("MAP_DEBUG",
                        "keyword is null").increment(1);
                return;
            }
            
            try {
                String rawLine = value.toString();
                
                //第一种匹配方式，直接通过grep方式来检查关键词是否存在
                if (rawLine.contains(keyword)) {
                    // A raw match wins: the line is emitted unparsed and the parser is never run
                    // for it.
                    context.getCounter("MAP_DEBUG",
                            "output rawLine").increment(1);
                    outkey.set(rawLine);
                    context.write(outkey, NullWritable.get());
                    return;
                } else { 
                    //第二种方式，检查解析后的行是否包含关键词
                    String parsedLine = parser.parse(rawLine);
                    // parse returns null when the line lacks the expected shape; such lines are
                    // counted, not emitted.
                    if (parsedLine == null) {
                        context.getCounter("MAP_DEBUG",
                            "parsedLine is null").increment(1);
                        return;
                    } else {
                        // A second-pass match writes the parsed form. The output can therefore mix
                        // raw lines with tab-joined parsed lines.
                        if (parsedLine.contains(keyword)) {
                            context.getCounter("MAP_DEBUG",
                                "output parsedLine").increment(1);
                            outkey.set(parsedLine);
                            context.write(outkey, NullWritable.get());
                        }
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception, such as bad base64 or BSON or a failed write, is counted and
                // logged, and the record is dropped instead of failing the task.
                context.getCounter("MAP_DEBUG",
                        "exception record").increment(1);
                logger.error("", e);
                return;
            }
        }
    }

    public static class PanguLineParser {
        public final static Splitter SPACE_SPLIT = Splitter
                .on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();
        public final static Splitter DOT_SPLIT = Splitter.on('.').trimResults()
                .omitEmptyStrings();
        /**
         * limit(3) keeps everything after the second underscore as one piece, e.g. "a_b_srv_x"
         * gives "a", "b", "srv_x".
         */
        public final static Splitter UNDERLINE_SPLIT = Splitter.on('_')
                .trimResults().omitEmptyStrings().limit(3);
        public final static Joiner JOINER = Joiner.on("\t");
        /**
         * The greedy group captures everything before a final underscore that is followed by
         * exactly eight digits, e.g. "hmsg_xxx_12345678" gives "hmsg_xxx", while "t_123" is not
         * matched.
         */
        private static Pattern tableNamePattern = Pattern
                .compile("^(.*)_\\d{8}$");
        public static final String PARTITION_DATE_FORMAT = "yyyy-MM-dd";

        private BsonFactory bsonFac = null;
        private ObjectMapper objMapper = null;

        /**
         * Streaming is enabled on the BSON factory, and the ObjectMapper is bound to it, so
         * readTree consumes binary BSON rather than JSON text.
         */
        public PanguLineParser() {
            bsonFac = new BsonFactory();
            bsonFac.enable(BsonGenerator.Feature.ENABLE_STREAMING);
            objMapper = new ObjectMapper(bsonFac);
        }

        /**
         * 输入格式
         * <前缀>_<前缀>_<server>.<table>_yyyyMMdd <base64编码的bson>
         * 
         * @throws IOException
         */
        public String parse(String line) throws IOException {
            // Whitespace runs split the line and empty pieces are dropped; anything other than
            // exactly two tokens (name and payload) yields null.
            List<String> fullList = Lists.newArrayList(SPACE_SPLIT.split(line));
            if (fullList.size() != 2) {
                return null;
            }

            // <前缀>_<前缀>_<server>.<table>_yyyyMMdd
            List<String> partList = Lists
                    .newArrayList(DOT_SPLIT.split(fullList.get(0)));
            // The name must split into exactly two non-empty parts on dots; "a_b_srv.tbl.x" gives
            // three parts and is rejected.
            if (partList.size() != 2) {
                return null;
            }

            // <前缀>_<前缀>_<server>
            List<String> serverNameList = Lists.newArrayList(UNDERLINE_SPLIT
                    .split(partList.get(0)));
            // Fewer than three underscore pieces are rejected. Extra underscores stay in the third
            // piece, so "p_q_srv_01" yields the server "srv_01".
            if (serverNameList.size() != 3) {
                return null;
            }
            
            String serverName = serverNameList.get(2);
            String tableName = partList.get(1);
            String bsonStr = fullList.get(1);
            
            // strip a trailing date suffix from the table name
            // hmsg_xxx_20150423
            Matcher m = tableNamePattern.matcher(tableName);
            // Only an eight-digit suffix is stripped; other table names are kept unchanged.
            if (m.matches()) {
                // hmsg_xxx
                tableName = m.group(1);
            }

            // The payload text is base64-decoded to bytes and read as one BSON document. The cast
            // assumes its top level is an object.
            JsonParser parser = bsonFac.createJsonParser(new ByteArrayInputStream(
                    Base64.decodeBase64(bsonStr.getBytes(Charsets.UTF_8))));
            ObjectNode objNode = (ObjectNode) objMapper.readTree(parser);
            // _id is dropped, so it never appears in the emitted JSON or in keyword matches on the
            // parsed form.
            objNode.remove("_id");

            // tWhen is read as epoch milliseconds in the default time zone. A missing field gives
            // a missing node whose asLong is 0, so the epoch day is used.
            DateTime dt = new DateTime(objNode.path("tWhen").asLong());
            String date = dt.toString(PARTITION_DATE_FORMAT);

            // Produces, for example, "srv", "hmsg_xxx", the date and the JSON text separated by
            // tabs.
            return JOINER.join(serverName, tableName, date, objNode.toString());
        }
    }
}

/*
 * Parses each input line as a JSON object and emits two pairs: ("sum", basicDays truncated to a
 * long) and ("count", 1). Together with SumReducer, which adds values per key, a job gets the
 * total of basicDays and the number of records that were read. Lines that are not valid JSON, lack
 * basicDays or hold non-numeric text are counted under MAP_DEBUG and skipped.
 */
package com.netease.hadoop.pangu.sample;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 输入格式
 * {
 *  "_id" : ...  
 *  "basicDays" : 34.77  
 *  ...
 * }
 *
 */
public class SumMapper extends
        Mapper<LongWritable, Text, Text, LongWritable> {
    private static Logger logger = LoggerFactory
            .getLogger(SumMapper.class);
    private ObjectMapper mapper = new ObjectMapper();
    /**
     * The output Writables are reused; each set is immediately followed by its write.
     */
    private Text outkey= new Text();
    private LongWritable outvalue = new LongWritable();
    
    @Override
    public void map(LongWritable key, Text value, Context context) {
        String line = value.toString();
        try {
            // The cast truncates toward zero, e.g. 34.77 adds 34 and -1.5 adds -1. A missing or
            // non-scalar basicDays makes the text null and parseDouble throws.
            JsonNode json = mapper.readTree(line);
            //basicDays为double类型，当成long直接转换
            long basicDays = (long) Double.parseDouble(json.path("basicDays").getValueAsText());

            //总和
            outkey.set("sum");
            // "sum" is written before "count". If the first write throws, the count pair is never
            // emitted.
            outvalue.set(basicDays);
            context.write(outkey, outvalue);
            
            //count
            outkey.set("count");
            outvalue.set(1);
            context.write(outkey, outvalue);
        } catch (JsonProcessingException e) {
            context.getCounter("MAP_DEBUG",
                    "exception record").increment(1);
            logger.error("", e);
        } catch (IOException e) {
            context.getCounter("MAP_DEBUG",
                    "exception record").increment(1);
            logger.error("", e);
        } catch (InterruptedException e) {
            context.getCounter("MAP_DEBUG",
                    "exception record").increment(1);
            logger.error("", e);
        } catch (NumberFormatException | NullPointerException e) {
            // basicDays is missing (its text is null) or not a number
            context.getCounter("MAP_DEBUG",
                    "exception record").increment(1);
            logger.error("", e);
        }
    }
}

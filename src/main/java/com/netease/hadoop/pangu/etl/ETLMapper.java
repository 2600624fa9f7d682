/*
 * Turns each raw log line into an ETLKey that carries server name, table name, record date and
 * normalized JSON. setup builds a streaming BSON parser and a floor date: mapreduce.date, or
 * midnight yesterday, moved back log.backday days. map splits the line, strips an eight-digit
 * suffix from the table name, decodes the Base64 BSON, and drops records whose tWhen is before the
 * floor. Each skip or failure adds to a counter in the MAP_DEBUG group rather than failing the
 * task.
 */
package com.netease.hadoop.pangu.etl;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.base.CharMatcher;
import com.google.common.base.Charsets;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;

import de.undercouch.bson4jackson.BsonFactory;
import de.undercouch.bson4jackson.BsonGenerator;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Mapper;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ETLMapper extends Mapper<FileOffset, Text, ETLKey, NullWritable> {

    public final static Splitter SPACE_SPLIT = Splitter.on(CharMatcher.WHITESPACE).trimResults().omitEmptyStrings();
    public final static Splitter DOT_SPLIT = Splitter.on('.').trimResults().omitEmptyStrings();
    /**
     * limit(3) keeps underscores in the last piece, so "test_ra_10031_30001" splits into test, ra
     * and 10031_30001.
     */
    public final static Splitter UNDERLINE_SPLIT = Splitter.on('_').trimResults().omitEmptyStrings().limit(3);
    public final static JSONNormalizer normalizer = new JSONNormalizer();
    // table name with a trailing 8-digit suffix; group 1 is the name without it
    private static Pattern tableNamePattern = Pattern.compile("^(.*)_\\d{8}$");
    public final static String PARTITION_DATE_FORMAT = "yyyy-MM-dd";

    private static Logger logger = LoggerFactory.getLogger(ETLMapper.class);

    /**
     * One key object is reused for every record; its fields are overwritten before each write.
     */
    private ETLKey outkey = new ETLKey();
    private BsonFactory bsonFac = null;
    private ObjectMapper objMapper = null;
    private DateTime floorDate = null;

    public void setup(Context context) {
        bsonFac = new BsonFactory();
        bsonFac.enable(BsonGenerator.Feature.ENABLE_STREAMING);
        objMapper = new ObjectMapper(bsonFac);

        Configuration conf = context.getConfiguration();
        if (conf.get("mapreduce.date") != null) {
            // mapreduce.date carries an hour, so the floor starts at that hour, not at midnight.
            floorDate = new DateTime(conf.get("mapreduce.date"));
        } else {
            // Printing the date as yyyy-MM-dd and parsing it back cuts yesterday down to its
            // midnight.
            floorDate = new DateTime(new DateTime().minusDays(1).toString(PARTITION_DATE_FORMAT));
        }

        int logBackday = conf.getInt(ETLJob.LOG_BACKDAY, ETLJob.DEFAULT_LOG_BACKDAY);

        // With the default of 3, an hour value H on day D gives a floor of H on day D minus 3.
        floorDate = floorDate.minusDays(logBackday);
        logger.info("{} days ago date: {}", logBackday, floorDate.toString());
    }

    /*
    Input line: <a>_<b>_<serverName>.<tableName> <base64 encoded bson>
    e.g.
    test_ra_10031_30001.1_10008 IgAAAJ/dL0wAAAEw

    Output:
    serverName=10031_30001
    tableName=1_10008
    value=> normalized json

    malformed lines and records older than the floor date are counted and skipped
     */
    public void map(FileOffset key, Text value, Context context) {
        String line = value.toString();
        List<String> fullList = Lists.newArrayList(SPACE_SPLIT.split(line));
        // A line must have exactly two whitespace-separated tokens: the prefix and the payload.
        if (fullList.size() != 2) {
            context.getCounter("MAP_DEBUG", "fullList size error").increment(1l);
            return;
        }

        List<String> partList = Lists.newArrayList(DOT_SPLIT.split(fullList.get(0)));
        // The prefix must have exactly one dot, so a table name that contains a dot is rejected
        // here.
        if (partList.size() != 2) {
            context.getCounter("MAP_DEBUG", "partList size error").increment(1l);
            return;
        }

        List<String> serverNameList = Lists.newArrayList(UNDERLINE_SPLIT.split(partList.get(0)));
        if (serverNameList.size() != 3) {
            context.getCounter("MAP_DEBUG", "serverNameList size error").increment(1l);
            return;
        }

        try {
            String serverName = serverNameList.get(2);
            String tableName = partList.get(1);
            String bsonStr = fullList.get(1);

            Matcher m = tableNamePattern.matcher(tableName);
            if (m.matches()) {
                // For example "orders_12345678" becomes "orders"; names without such a suffix are
                // kept unchanged.
                tableName = m.group(1);
            }

            JsonParser parser = bsonFac.createJsonParser(new ByteArrayInputStream(Base64.decodeBase64(bsonStr
                    .getBytes(Charsets.UTF_8))));
            ObjectNode objNode = (ObjectNode) objMapper.readTree(parser);
            // _id is removed before normalizing, so it is left out of the output value and cannot
            // make otherwise identical records different keys.
            objNode.remove("_id");

            // A document without tWhen yields 0, which is epoch time and so falls below the floor
            // and is counted as an incorrect date.
            DateTime dt = new DateTime(objNode.path("tWhen").asLong());

            if (dt.isBefore(floorDate)) {
                context.getCounter("MAP_DEBUG", "incorrect date record").increment(1l);
                return;
            }

            // The partition date is the record's own day in the JVM zone, not the run date; each
            // day gets its own counter.
            String date = dt.toString(PARTITION_DATE_FORMAT);
            context.getCounter("MAP_DEBUG", date + " record").increment(1l);

            outkey.setServerName(serverName);
            outkey.setTableName(tableName);
            outkey.setDate(date);

            String valueStr = normalizer.normalize(objNode);
            outkey.initValue(valueStr);

            context.write(outkey, NullWritable.get());

        } catch (JsonProcessingException e) {
            // On any caught failure the line is counted and skipped, and the mapper goes on to the
            // next line.
            context.getCounter("MAP_DEBUG", "exception record").increment(1l);
            logger.error("", e);
        } catch (IOException e) {
            context.getCounter("MAP_DEBUG", "exception record").increment(1l);
            logger.error("", e);
        } catch (InterruptedException e) {
            context.getCounter("MAP_DEBUG", "exception record").increment(1l);
            logger.error("", e);
        } catch (IllegalStateException | NullPointerException e) {
            // a cut or garbled payload: the BSON reader fails, or it reads no document at all
            context.getCounter("MAP_DEBUG", "exception record").increment(1l);
            logger.error("", e);
        }
    }

}

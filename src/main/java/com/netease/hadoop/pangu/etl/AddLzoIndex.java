/*
 * Builds LZO index files for the large files directly under the job output directory. run reads
 * output.dir, turns a megabyte threshold into bytes, lists that directory without recursing, and
 * hands each file longer than the threshold to LzoIndexer. The debug.skip.lzoindex flag makes it
 * return success before any output is read. The FileSystem it opens is its own instance, closed
 * once indexing finishes.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.base.Preconditions;
import com.hadoop.compression.lzo.LzoIndexer;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.util.Tool;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AddLzoIndex extends Configured implements Tool {

    private static Logger logger = LoggerFactory.getLogger(AddLzoIndex.class);

    public final static String MIN_INDEX_SIZE_MB = "min-index-size.mb";
    public final static int DEFAULT_MIN_INDEX_SIZE_MB = 128;

    public final static long ONE_MB = 1024 * 1024l;

    public final static String DEBUG_SKIP_LZOINDEX = "debug.skip.lzoindex";

    public int run(String args[]) throws Exception {
        Configuration conf = this.getConf();
        // newInstance gives an uncached FileSystem, so the close at the end does not close the
        // shared cached one used elsewhere in the JVM.
        FileSystem fs = FileSystem.newInstance(conf);

        if (conf.getBoolean(DEBUG_SKIP_LZOINDEX, false)) {
            logger.info("skip AddLzoIndex.");
            return 0;
        }

        String outpath = Preconditions.checkNotNull(conf.get(ETLJob.OUTPUT_DIR), "output.dir can not be null");

        logger.info("add lzo index dir = " + outpath);

        // The int from the config is multiplied by a long, so the product is computed in long; the
        // default 128 gives 134217728 bytes.
        long minSize = conf.getInt(MIN_INDEX_SIZE_MB, DEFAULT_MIN_INDEX_SIZE_MB) * ONE_MB;
        logger.debug("minSize = " + minSize);

        LzoIndexer lzoIndexer = new LzoIndexer(conf);

        for (FileStatus file : fs.listStatus(new Path(outpath))) {
            // The comparison is strict, so a file exactly at the threshold is left unindexed.
            if (file.getLen() > minSize) {
                lzoIndexer.index(file.getPath());
            }
        }
        fs.close();
        return 0;
    }
}

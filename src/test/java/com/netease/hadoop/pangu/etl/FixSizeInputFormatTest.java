/*
 * Checks that FixSizeInputFormat packs whole files into combined splits until each split's total
 * reaches the minimum size, set in megabytes through MIN_SPLIT_SIZE_MB. Five local files of equal
 * size are grouped, and the test checks how many files each split holds and that no file is cut.
 */
package com.netease.hadoop.pangu.etl;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FixSizeInputFormatTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void groupsWholeFilesUntilTheirTotalReachesTheMinimumSize() throws Exception {
        File dir = tmp.newFolder("in");
        for (int i = 0; i < 5; i++) {
            try (RandomAccessFile file = new RandomAccessFile(new File(dir, "log." + i), "rw")) {
                // setLength gives each file its size without writing data; only sizes matter to
                // the splitting.
                file.setLength(600 * 1024);
            }
        }
        Configuration conf = new Configuration();
        // 1 MB is 1048576 bytes: one file of 614400 bytes falls short of it, two files of 1228800
        // bytes reach it.
        conf.setInt(FixSizeInputFormat.MIN_SPLIT_SIZE_MB, 1);
        Job job = Job.getInstance(conf);
        FileInputFormat.addInputPath(job, new Path(dir.getPath()));

        List<InputSplit> splits = new FixSizeInputFormat().getSplits(job);

        // 600 KB + 600 KB reaches 1 MB, so the five files give two pairs and a last single file.
        assertEquals(3, splits.size());
        // Expected number of files in each split, in split order.
        int[] files = { 2, 2, 1 };
        for (int i = 0; i < 3; i++) {
            CombineFileSplit split = (CombineFileSplit) splits.get(i);
            assertEquals(files[i], split.getNumPaths());
            for (int j = 0; j < split.getNumPaths(); j++) {
                // Every file sits whole in its split, from offset 0 over its full length.
                assertEquals(0, split.getOffset(j));
                assertEquals(600 * 1024, split.getLength(j));
            }
        }
    }
}

/*
 * Tests SumJob on JSON lines by checking the single reducer output and main's exit status for a
 * wrong argument count.
 */
package com.netease.hadoop.pangu.sample;

import static com.netease.hadoop.pangu.TestData.exitStatus;
import static com.netease.hadoop.pangu.TestData.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SumJobTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void sumsTruncatedBasicDaysAndCountsJsonRecords() throws Exception {
        // Traced: 34.77 gives 34, 2.9 gives 2 and "5" gives 5, a sum of 41 over 3 records;
        // non-JSON text, a missing basicDays and "many" add nothing.
        File in = write(new File(tmp.getRoot(), "in/log"), "{\"basicDays\":34.77,\"tWhen\":1}", "{\"basicDays\":2.9}",
                "{\"basicDays\":\"5\"}", "not json", "{\"tWhen\":1}", "{\"basicDays\":\"many\"}");
        File out = new File(tmp.getRoot(), "out");

        assertEquals(0, ToolRunner.run(new SumJob(), new String[] { in.getPath(), out.getPath() }));

        // One uncompressed reducer file, with count sorting before sum.
        assertEquals(Arrays.asList("count\t3", "sum\t41"),
                Files.readAllLines(new File(out, "part-r-00000").toPath(), StandardCharsets.UTF_8));
    }

    @Test
    public void mainExitsWithTheNonzeroResultOfRun() throws Exception {
        assertEquals(255, exitStatus(SumJob.class, "too", "many", "arguments", "here"));
    }
}

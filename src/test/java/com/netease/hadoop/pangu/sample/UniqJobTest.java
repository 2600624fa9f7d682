/*
 * Tests UniqJob, which reports records seen more than once with the files they came from, written
 * lzop-compressed. By default records are compared in decoded form, with _id and the table's date
 * suffix dropped. With output.raw=true whole raw lines are compared instead.
 */
package com.netease.hadoop.pangu.sample;

import static com.netease.hadoop.pangu.TestData.doc;
import static com.netease.hadoop.pangu.TestData.exitStatus;
import static com.netease.hadoop.pangu.TestData.line;
import static com.netease.hadoop.pangu.TestData.readLzo;
import static com.netease.hadoop.pangu.TestData.write;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UniqJobTest {
    private static final long WHEN = new DateTime("2026-12-17T10").getMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private List<String> run(File in, String... options) throws Exception {
        // The directory name depends on the number of options, so the two runs in one test write
        // to separate output directories.
        File out = new File(tmp.getRoot(), "out" + options.length);
        // Options come first, then the input and output paths.
        String[] args = Arrays.copyOf(options, options.length + 2);
        args[options.length] = in.getPath();
        args[options.length + 1] = out.getPath();
        assertEquals(0, ToolRunner.run(new UniqJob(), args));
        return readLzo(out, "part-r-");
    }

    @Test
    public void reportsRepeatedRecordsOfTheAddressWithTheirFiles() throws Exception {
        String record = line("test_ra_1.t_20261217", doc("_id", "a", "tWhen", WHEN, "mail", "someone@mail.example"));
        // Differs from record only in _id and table date suffix, and lies in another file, so both
        // decode to one repeated record.
        String copy = line("test_ra_1.t_20261218", doc("_id", "b", "tWhen", WHEN, "mail", "someone@mail.example"));
        // Same address but another server, so it decodes to a record of its own that occurs once.
        String once = line("test_ra_2.t", doc("tWhen", WHEN, "mail", "someone@mail.example"));
        // Written twice into f1, yet the test expects no line for it.
        String other = line("test_ra_3.t", doc("tWhen", WHEN, "mail", "other@mail.example"));
        File in = tmp.newFolder("in");
        write(new File(in, "f1"), record, once, other, other);
        write(new File(in, "f2"), copy);

        List<String> parsed = run(in);
        assertEquals(1, parsed.size());
        // A line holds the decoded record, then ###, then the comma-separated names of the files
        // it came from.
        String[] parts = parsed.get(0).split("###");
        assertEquals("1\tt\t2026-12-17\t{\"tWhen\":" + WHEN + ",\"mail\":\"someone@mail.example\"}", parts[0]);
        List<String> files = Arrays.asList(parts[1].split(","));
        // File order is not fixed, so the names are sorted before comparing.
        files.sort(null);
        assertEquals(Arrays.asList("f1", "f2"), files);

        // Keyed on the raw line, the copy with another _id and table suffix is a record of its own.
        assertEquals(0, run(in, "-D", "output.raw=true").size());
    }

    @Test
    public void mainExitsWithTheNonzeroResultOfRun() throws Exception {
        // Four arguments make run return -1, reported as exit status 255.
        assertEquals(255, exitStatus(UniqJob.class, "too", "many", "arguments", "here"));
    }
}

/*
 * Tests GrepJob, a map-only job that keeps input lines containing a keyword and writes them
 * lzop-compressed. A line whose raw text holds the keyword comes out unchanged, one whose decoded
 * record holds it comes out decoded, and other lines are dropped. The parser test pins the line
 * shape PanguLineParser accepts, and the last test checks main's exit status.
 */
package com.netease.hadoop.pangu.sample;

import static com.netease.hadoop.pangu.TestData.doc;
import static com.netease.hadoop.pangu.TestData.exitStatus;
import static com.netease.hadoop.pangu.TestData.line;
import static com.netease.hadoop.pangu.TestData.readLzo;
import static com.netease.hadoop.pangu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.util.ToolRunner;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GrepJobTest {
    private static final long WHEN = new DateTime("2026-12-17T10").getMillis();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesRawMatchesAndDecodedMatches() throws Exception {
        String raw = line("test_ra_keyword.t", doc("tWhen", WHEN));
        // The keyword sits only inside the base64 payload, so only the decoded form can match.
        String decoded = line("test_ra_10031_30001.t_20261217", doc("_id", "x", "tWhen", WHEN, "mail", "keyword"));
        String none = line("test_ra_1.t", doc("tWhen", WHEN));
        File in = write(new File(tmp.getRoot(), "in/log"), raw, decoded, none, "keyword alone");
        File out = new File(tmp.getRoot(), "out");

        // Arguments are the keyword, the input path and the output path.
        assertEquals(0, ToolRunner.run(new GrepJob(), new String[] { "keyword", in.getPath(), out.getPath() }));

        List<String> lines = readLzo(out, "part-m-");
        // Sorted so the comparison does not depend on output order; digits sort before k, and k
        // before t.
        Collections.sort(lines);
        String json = "{\"tWhen\":" + WHEN + ",\"mail\":\"keyword\"}";
        // The decoded form is server, table, date and JSON, tab-separated, without _id and without
        // the table's _20261217 suffix.
        assertEquals(Arrays.asList("10031_30001\tt\t2026-12-17\t" + json, "keyword alone", raw), lines);
    }

    @Test
    public void parserRejectsLinesOfAnotherShape() throws Exception {
        GrepJob.PanguLineParser parser = new GrepJob.PanguLineParser();
        // Dropping the first two characters, "x ", leaves only the base64 payload.
        String payload = line("x", doc("tWhen", WHEN)).substring(2);
        // Rejected in turn: no payload, a third field, two dots in the name, a prefix without ra.
        assertNull(parser.parse("test_ra_1.t"));
        assertNull(parser.parse("test_ra_1.t " + payload + " extra"));
        assertNull(parser.parse("test_ra_1.t.u " + payload));
        assertNull(parser.parse("test_1.t " + payload));
        // A short suffix such as _1234 stays in the table name, and the date comes from tWhen.
        assertEquals("1_2\tt_1234\t2026-12-17\t{\"tWhen\":" + WHEN + "}",
                parser.parse("test_ra_1_2.t_1234 " + payload));
    }

    @Test
    public void mainExitsWithTheNonzeroResultOfRun() throws Exception {
        // run returns -1 for four arguments, which the child process reports as exit status 255.
        assertEquals(255, exitStatus(GrepJob.class, "too", "many", "arguments", "here"));
    }
}

/*
 * Runs ETLJob end to end on a local input tree for one hour and checks its lzop output. input()
 * lays out files inside, before and after the hour, together with bad and duplicate lines. args()
 * builds the command line that LoadToHiveTest also reuses. The test skips the Hive load and
 * expects one deduplicated data file and one index per server, table and date.
 */
package com.netease.hadoop.pangu.etl;

import static com.netease.hadoop.pangu.TestData.doc;
import static com.netease.hadoop.pangu.TestData.line;
import static com.netease.hadoop.pangu.TestData.readLzo;
import static com.netease.hadoop.pangu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.joda.time.DateTime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ETLJobTest {
    public static final String HOUR = "2026-12-17T10";
    /**
     * Joda parses HOUR in the default time zone, and the file names in input() are built from
     * BEGIN in epoch seconds.
     */
    public static final long BEGIN = new DateTime(HOUR).getMillis();
    public static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The hour's input: files of the hour under its day and the day before, one file of the hour
     * before and one of the hour after, and one whose name holds no epoch seconds.
     */
    public static File input(File in) throws Exception {
        long second = BEGIN / 1000;
        // record and otherId differ only in _id, yet the test expects a single output line from
        // them.
        String record = line("test_ra_10031_30001.1_10008_20261217",
                doc("_id", "a", "tWhen", BEGIN, "itemsLose", "[{\"id\":1}]"));
        String otherId = line("test_ra_10031_30001.1_10008_20261217",
                doc("_id", "b", "tWhen", BEGIN, "itemsLose", "[{\"id\":1}]"));
        // Four days before the hour; the file count asserted below leaves no file for it.
        String old = line("test_ra_10031_30001.1_10008", doc("tWhen", BEGIN - 4 * DAY));
        String mall = line("test_ra_20001.gm_mall_buy", doc("tWhen", BEGIN - DAY, "v", 2));
        String outside = line("test_ra_10031_30001.1_10008", doc("tWhen", BEGIN, "v", "outside"));
        // Named 60 seconds into the hour, with a malformed line, a three-field line and two
        // truncated copies of record, none of which may show up in the output.
        write(new File(in, "20261217/log." + (second + 60)), record, otherId, old, "malformed line", "a_b.c x y",
                record.substring(0, 60), record.substring(0, 50));
        // Under the day before but named one second before the hour ends, so it still counts; its
        // two identical lines must become one.
        write(new File(in, "20261216/log." + (second + 3599)), mall, mall);
        // One second before the hour and exactly at its end, so "outside" never appears: the hour
        // runs from second up to but not including second + 3600.
        write(new File(in, "20261217/log." + (second - 1)), outside);
        write(new File(in, "20261217/log." + (second + 3600)), outside);
        write(new File(in, "20261217/short"), outside);
        return in;
    }

    public static String[] args(File in, File out, String... options) {
        String[] common = { "-D", "input.dir=" + in, "-D", "output.dir=" + out, "-D", "krb.keytab.file=none",
                "-D", "krb.principal=pangu", "-D", "reduce.num=2", "-D", "min-index-size.mb=0" };
        // Layout is common options, then the caller's options, then HOUR as the last positional
        // argument; for example, 12 common plus 2 options gives 15 slots with HOUR at index 14.
        String[] args = Arrays.copyOf(common, common.length + options.length + 1);
        System.arraycopy(options, 0, args, common.length, options.length);
        args[args.length - 1] = HOUR;
        return args;
    }

    @Test
    public void mapReduceAndIndexStagesWriteOneDeduplicatedFilePerServerTableDate() throws Exception {
        File out = new File(tmp.getRoot(), "out");
        FileSystem shared = FileSystem.get(new Configuration());
        ETLJob.main(args(input(tmp.newFolder("in")), out, "-D", "debug.skip.load-to-hive=true"));
        // FileSystem.get returns a cached instance, so the same object means ETLJob.main left the
        // shared file system open.
        assertSame(shared, FileSystem.get(new Configuration()));

        // The record's table suffix _20261217 is not in the name, and each date matches the
        // record's tWhen, as the mall file of 2026-12-16 shows.
        String logFile = "10031_30001_A_1_10008_A_2026-12-17_A_from" + HOUR + "_A_";
        String mallFile = "20001_A_gm_mall_buy_A_2026-12-16_A_from" + HOUR + "_A_";
        // _id is gone and the itemsLose text is now a JSON array.
        assertEquals(Arrays.asList("{\"tWhen\":" + BEGIN + ",\"itemsLose\":[{\"id\":1}]}"), readLzo(out, logFile));
        assertEquals(Arrays.asList("{\"tWhen\":" + (BEGIN - DAY) + ",\"v\":2}"), readLzo(out, mallFile));
        assertEquals(2, out.list((dir, name) -> name.contains("_A_") && name.endsWith(".lzo")).length);
        assertEquals(2, out.list((dir, name) -> name.contains("_A_") && name.endsWith(".lzo.index")).length);
    }
}

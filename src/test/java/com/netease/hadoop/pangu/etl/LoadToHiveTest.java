/*
 * Tests LoadToHive, which moves finished lzop files from the output directory into warehouse
 * partition directories and adds those partitions to Hive. The first test runs the full ETLJob
 * pipeline twice against an embedded Derby metastore. The second calls LoadToHive directly with
 * debug switches that skip the SQL step and, in its first run, the file moves.
 */
package com.netease.hadoop.pangu.etl;

import static com.netease.hadoop.pangu.TestData.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.hive.cli.CliDriver;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.util.ToolRunner;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoadToHiveTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pipelineMovesFilesIntoPartitionsAndAddsThemToHiveOnce() throws Exception {
        File warehouse = tmp.newFolder("warehouse");
        // Gives this test a metastore of its own in the temporary folder, created on first
        // connection; the system property stays set for the rest of the JVM.
        System.setProperty("javax.jdo.option.ConnectionURL",
                "jdbc:derby:;databaseName=" + tmp.getRoot() + "/metastore_db;create=true");
        // The Hive CLI runs the schema script with the warehouse directory and table name as
        // variables; the partitions are later listed in database pangu_test.
        assertEquals(0, new CliDriver().run(new String[] { "-f", "src/main/hive/schema.sql", "--hivevar",
                "warehouse=" + warehouse, "--hivevar", "table=pangu_log" }));
        File in = ETLJobTest.input(tmp.newFolder("in"));
        String[] args = ETLJobTest.args(in, new File(tmp.getRoot(), "out"), "-D", "hive.warehouse.dir=" + warehouse,
                "-D", "hive.table.name=pangu_log");

        // Two runs of the same hour must give the same partition contents and the same partition
        // list, so a rerun replaces that hour's files instead of adding to them.
        for (int run = 0; run < 2; run++) {
            ETLJob.main(args);

            File partition = new File(warehouse, "pangu_log/server=10031_30001/table=1_10008/dt=2026-12-17");
            String file = "10031_30001_A_1_10008_A_2026-12-17_A_from" + ETLJobTest.HOUR + "_A_";
            // The two files are the hour's .lzo file and its .lzo.index, as ETLJobTest finds them
            // in the output directory.
            assertEquals(2, partition.list((dir, name) -> name.startsWith(file)).length);
            // A limit of -1 lists all partitions.
            assertEquals(Arrays.asList("server=10031_30001/table=1_10008/dt=2026-12-17",
                    "server=20001/table=gm_mall_buy/dt=2026-12-16"),
                    new HiveMetaStoreClient(new HiveConf()).listPartitionNames("pangu_test", "pangu_log", (short) -1));
        }
    }

    @Test
    public void skipsBadNamesAndPartFilesAndMovesNothingInDebugMode() throws Exception {
        File warehouse = tmp.newFolder("warehouse");
        File out = tmp.newFolder("out");
        // Matches the output naming of server, table, date and hour joined by _A_, so it is the
        // only file expected to move.
        String good = "1_A_t_A_2026-12-17_A_from" + ETLJobTest.HOUR + "_A_-r-00000.lzo";
        // Same hour but in an older date partition; it must be gone once files really move, while
        // otherHour, from another hour, stays.
        File earlier = write(new File(warehouse, "log/server=1/table=t/dt=2026-12-16/1_A_t_A_2026-12-16_A_from"
                + ETLJobTest.HOUR + "_A_-r-00001.lzo"), "old");
        File otherHour = write(new File(warehouse, "log/server=1/table=t/dt=2026-12-16/1_A_t_A_2026-12-16_A_from"
                + "2026-12-17T09_A_-r-00001.lzo"), "old");
        // Besides good, one name lacking the _A_ parts and one plain reducer name, both expected
        // to stay in out.
        for (String name : new String[] { good, "1_A_t.lzo", "part-r-00000.lzo" }) {
            write(new File(out, name), "new");
        }
        // Skipping the SQL step keeps Hive out of this test; the movefile switch first keeps every
        // file in place.
        String[] args = { "-D", "output.dir=" + out, "-D", "hive.warehouse.dir=" + warehouse, "-D",
                "hive.table.name=log", "-D", "debug.skip.load-to-hive.execsql=true", "-D",
                "debug.skip.load-to-hive.movefile=true", ETLJobTest.HOUR };

        assertEquals(0, ToolRunner.run(new LoadToHive(), args));
        assertTrue(earlier.exists());
        // With moves skipped, nothing leaves the output directory.
        assertEquals(3, out.list().length);

        // Index length - 2 holds the movefile option, now switched off for a second, real run.
        args[args.length - 2] = "debug.skip.load-to-hive.movefile=false";
        FileSystem shared = FileSystem.get(new Configuration());
        assertEquals(0, ToolRunner.run(new LoadToHive(), args));
        // The process's shared file system is left open, so it stays cached.
        assertSame(shared, FileSystem.get(new Configuration()));
        assertFalse(earlier.exists());
        assertTrue(otherHour.exists());
        // Moved into the dt=2026-12-17 partition, the date taken from its name.
        assertTrue(new File(warehouse, "log/server=1/table=t/dt=2026-12-17/" + good).exists());
        assertTrue(new File(out, "1_A_t.lzo").exists());
        assertTrue(new File(out, "part-r-00000.lzo").exists());
    }
}

/*
 * Loads one hour of ETL output into a partitioned Hive table. It first deletes files from an
 * earlier load of the same hour ("from" plus the hour in their name) across the date partitions of
 * the last LOG_BACKDAY days. It then moves each output file into a server/table/dt directory taken
 * from its name. For every directory it creates, it collects an ALTER TABLE ADD PARTITION
 * statement, logs the statements to a separate SQL logger and runs them through Hive's CliDriver.
 * Debug flags can skip the whole run, the file deletes and moves, or the SQL execution.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.base.Preconditions;
import com.google.common.base.Splitter;
import com.google.common.collect.HashMultiset;
import com.google.common.collect.Lists;
import com.google.common.collect.Multiset;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.PathFilter;
import org.apache.hadoop.hive.cli.CliDriver;
import org.apache.hadoop.util.Tool;
import org.joda.time.DateTime;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadToHive extends Configured implements Tool {
    private static Logger logger = LoggerFactory.getLogger(LoadToHive.class);
    private static Logger sqlLogger = null;

    public static final String SQL_LOGGER_NAME = "hive.sql-logger.name";
    public static final String DEFAULT_SQL_LOGGER_NAME = "hive-sql-logger";

    /**
     * Splits output file names into server, table and dt: "srv_A_tbl_A_d1" gives [srv, tbl, d1].
     */
    public static final Splitter FILENAME_SPLIT = Splitter.on("_A_").omitEmptyStrings().trimResults();
    /**
     * Used to take the parent directory name of a file found for deletion.
     */
    public static final Splitter PATH_SPLIT = Splitter.on('/').omitEmptyStrings().trimResults();

    public static final String HIVE_WAREHOSUE_DIR = "hive.warehouse.dir";
    public static final String HIVE_TABLE_NAME = "hive.table.name";

    public static final String DEBUG_SKIP_LOADTOHIVE = "debug.skip.load-to-hive";
    public static final String DEBUG_SKIP_LOADTOHIVE_MOVEFILE = "debug.skip.load-to-hive.movefile";
    public static final String DEBUG_SKIP_LOADTOHIVE_EXECSQL = "debug.skip.load-to-hive.execsql";

    @Override
    public int run(String[] args) throws Exception {
        Configuration conf = getConf();
        // newInstance returns an uncached FileSystem, so closing it further down does not close
        // instances other code shares.
        FileSystem fs = FileSystem.newInstance(conf);

        // This flag is checked before the arguments, so a skipped run returns 0 even with missing
        // or bad arguments.
        if (conf.getBoolean(DEBUG_SKIP_LOADTOHIVE, false)) {
            logger.info("skip LoadToHive.");
            return 0;
        }

        if (args.length != 1) {
            System.out.println("Usage: LoadToHive yyyy-MM-ddTHH");
            return -1;
        }

        String fromDate = args[0];
        // validate fromDate
        if (!fromDate.matches("^\\d{4}\\-\\d{2}\\-\\d{2}T\\d{2}$")) {
            logger.error("error date format: {}", fromDate);
            logger.error("need yyyy-MM-ddTHH");
            return -1;
        }

        boolean skipMoveFile = conf.getBoolean(DEBUG_SKIP_LOADTOHIVE_MOVEFILE, false);
        boolean skipExecSql = conf.getBoolean(DEBUG_SKIP_LOADTOHIVE_EXECSQL, false);
        String outpath = Preconditions.checkNotNull(conf.get("output.dir"), "output.dir can not be null");
        logger.info("output.dir = " + outpath);
        String hiveDir = Preconditions.checkNotNull(conf.get(HIVE_WAREHOSUE_DIR),
                "hive.warehouse.dir can not be null");
        logger.info("hive.warehouse.dir = " + hiveDir);
        String tableName = Preconditions.checkNotNull(conf.get(HIVE_TABLE_NAME),
                "hive.table.name can not be null");
        logger.info("hive.table.name = " + tableName);

        if (!fs.exists(new Path(hiveDir))) {
            throw new IOException(hiveDir + " not exist.");
        }

        if (skipMoveFile) {
            logger.info("in debug mode, will not delete file");
        }

        DateTime fromDt = new DateTime(fromDate);
        // %s is filled with a dt value; the two wildcards match any server and table directory.
        String pathFormat = hiveDir + "/" + tableName + "/*/*/dt=%s/*from" + fromDate
                + "*";
        List<String> pathsToScan = Lists.newArrayList();
        // The bound is inclusive, so a backday of N scans N+1 dates, counting back from the given
        // day itself.
        for (int i = 0; i <= conf.getInt(ETLJob.LOG_BACKDAY, ETLJob.DEFAULT_LOG_BACKDAY); ++i) {
            pathsToScan.add(String.format(pathFormat,
                    fromDt.minusDays(i).toString("yyyy-MM-dd")));
        }

        Multiset<String> multiset = HashMultiset.create();
        for (String path : pathsToScan) {
            logger.info("path for deletion scan: " + path);
            for (FileStatus file : fs.globStatus(new Path(path))) {
                List<String> pathList = Lists.newArrayList(PATH_SPLIT.split(file.getPath()
                        .toString()));
                // The second-to-last path component is the file's directory: for ".../dt=X/f" it
                // is "dt=X", and anything else is counted as "unknown".
                String dt = pathList.get(pathList.size() - 2);
                if (!dt.startsWith("dt=")) {
                    dt = "unknown";
                }

                if (!skipMoveFile) {
                    // The delete is non-recursive, and the file is still counted when deletion is
                    // skipped.
                    fs.delete(file.getPath(), false);
                }
                multiset.add(dt);
            }
        }
        for (Multiset.Entry<String> entry : multiset.entrySet()) {
            logger.info("date {}, delete {} files", entry.getElement(), entry.getCount());
        }

        if (skipMoveFile) {
            logger.info("in debug mode, will not make dir or move file");
        }
        List<String> cmdList = Lists.newArrayList();
        int mkdirCount = 0;
        // The multiset is reused to count moved files per dt.
        multiset.clear();

        for (FileStatus file : fs.listStatus(new Path(outpath), new PartFileFilter())) {
            String filename = file.getPath().getName();
            List<String> filenameList = Lists.newArrayList(FILENAME_SPLIT.split(filename));
            // Names with fewer than three parts are logged and left in the output directory.
            if (filenameList.size() < 3) {
                logger.error("error filename format: " + filename);
                continue;
            }

            String server = filenameList.get(0);
            String table = filenameList.get(1);
            String dt = filenameList.get(2);

            Path targetPath = new Path(hiveDir + "/" + tableName + "/" + "server=" + server
                    + "/table=" + table + "/dt=" + dt);
            // A partition statement is added only when the target directory does not exist yet.
            if (!fs.exists(targetPath)) {
                if (!skipMoveFile) {
                    logger.debug("mkdir " + targetPath.toString());
                    fs.mkdirs(targetPath);
                }

                mkdirCount++;
                cmdList.add(String.format(
                        "alter table %s add partition (server='%s', table='%s', dt='%s');",
                        tableName, escapeSqlValue(server), escapeSqlValue(table), escapeSqlValue(dt)));
            }
            if (!skipMoveFile) {
                // Renaming into an existing directory places the file under it and keeps its name.
                fs.rename(file.getPath(), targetPath);
            }
            multiset.add(dt);
        }
        // The file system is closed here because the SQL step below does not use it.
        fs.close();
        
        for (Multiset.Entry<String> entry : multiset.entrySet()) {
            logger.info("date {}, move {} files", entry.getElement(), entry.getCount());
        }
        logger.info("create {} dirs", mkdirCount);

        // The logger name is configurable, so the statements can be written to their own log.
        sqlLogger = LoggerFactory.getLogger(conf.get(SQL_LOGGER_NAME, DEFAULT_SQL_LOGGER_NAME));
        sqlLogger.info("today = " + fromDate);
        if (cmdList.size() > 0) {
            for (String cmd : cmdList) {
                sqlLogger.info(cmd);
            }
            sqlLogger.info("\n\n");

            StringBuilder sb = new StringBuilder();
            // All statements are joined into one -e script, run against the pangu_test database.
            sb.append("use pangu_test;");
            for (String cmd : cmdList) {
                sb.append(cmd);
            }

            if (!skipExecSql) {
                try {
                    // The CliDriver exit code becomes the tool's result; any exception is logged
                    // and turned into -1.
                    return execHiveCmd(sb.toString());
                } catch (Exception e) {
                    logger.error("exec hive cmd error", e);
                    return -1;
                }
            } else {
                logger.info("in debug mode, will not execute sql.");
            }
        } else {
            sqlLogger.info("no sql to execute\n\n");
        }

        return 0;
    }

    // escapes a value placed inside a single-quoted Hive string literal
    private static String escapeSqlValue(String value) {
        // Backslashes are doubled first so the backslashes added before quotes are not doubled
        // again: O'x becomes O\'x.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    public int execHiveCmd(String cmd) throws Exception {
        CliDriver cli = new CliDriver();
        String[] args = { "-e", cmd };
        return cli.run(args);
    }

    /**
     * Keeps only names that start with neither "_" nor "part", so job markers and part files are
     * not treated as server/table/dt files.
     */
    private static class PartFileFilter implements PathFilter {
        @Override
        public boolean accept(Path path) {
            String name = path.getName();
            return !name.startsWith("_") && !name.startsWith("part");
        }
    }
}

/*
 * Groups whole input files into CombineFileSplits and reads each file in a split line by line,
 * keyed by file name and byte offset. getSplits walks the listed files, collects each one into
 * parallel path/start/length/location lists, and hands them to addSplit once their combined length
 * reaches the configured minimum. A file is never cut: every entry starts at offset 0 and spans
 * the file's full length. createRecordReader wraps the split in a CombineFileRecordReader, which
 * builds one CombineFileLineRecordReader per file index through the (split, context, Integer)
 * constructor.
 */
package com.netease.hadoop.pangu.etl;

import com.google.common.primitives.Longs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.fs.BlockLocation;
import org.apache.hadoop.fs.FSDataInputStream;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileRecordReader;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.util.LineReader;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FixSizeInputFormat extends FileInputFormat<FileOffset, Text> {
    private static Logger logger = LoggerFactory.getLogger(FixSizeInputFormat.class);
    public static final long ONE_MB = 1024l * 1024l;
    public static final String MIN_SPLIT_SIZE_MB = "inputformat.fixsize.min-split-size.mb";
    public static final int DEFAULT_MIN_SPLIT_SIZE_MB = 512;

    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // The setting is in megabytes and is multiplied as a long: the default 512 becomes
        // 536870912 bytes.
        long minSize = job.getConfiguration().getLong(MIN_SPLIT_SIZE_MB, DEFAULT_MIN_SPLIT_SIZE_MB) * ONE_MB;
        logger.debug("minSplitSize = " + minSize);

        List<InputSplit> splits = new ArrayList<InputSplit>();
        List<Path> paths = new ArrayList<Path>();
        List<Long> starts = new ArrayList<Long>();
        List<Long> lengths = new ArrayList<Long>();
        List<String> locations = new ArrayList<String>();

        List<FileStatus> files = listStatus(job);
        long totalLen = 0;

        // The threshold is checked after a file is added, so a split can exceed minSize. With a
        // 512 MB minimum, files of 300 MB and 400 MB form one 700 MB split, and any single file of
        // at least 512 MB closes a split by itself.
        for (FileStatus file : files) {
            Path path = file.getPath();
            FileSystem fs = path.getFileSystem(job.getConfiguration());
            long length = file.getLen();
            // The block locations are only tested for null; their hosts are not used.
            BlockLocation[] blkLocations = fs.getFileBlockLocations(file, 0, length);

            // The length is counted before the null check, so a file whose locations are null
            // still advances the threshold even though it is left out of the split.
            totalLen += length;
            if (blkLocations != null) {
                paths.add(path);
                starts.add(0L);
                lengths.add(length);
                // real block hosts are not used; a placeholder location is added per file
                locations.add("dummy");
            }
            if (totalLen >= minSize) {
                addSplit(splits, paths, starts, lengths, locations);
                totalLen = 0;
                paths.clear();
                starts.clear();
                lengths.clear();
                locations.clear();
            }
        }
        // Files left over below the threshold form a final, smaller split; with no input files the
        // returned list is empty.
        if (paths.size() != 0) {
            addSplit(splits, paths, starts, lengths, locations);
        }
        return splits;
    }

    /**
     * Turns the four index-aligned lists into arrays for one CombineFileSplit; the lists must be
     * the same size, and the caller clears them after each call.
     */
    private void addSplit(List<InputSplit> splits, List<Path> paths,
            List<Long> starts, List<Long> lengths, List<String> locations) {
        int size = paths.size();
        Path[] pathArray = new Path[size];
        String[] locationsArray = new String[size];
        paths.toArray(pathArray);
        locations.toArray(locationsArray);
        splits.add(new CombineFileSplit(pathArray, Longs.toArray(starts), Longs
                .toArray(lengths), locationsArray));
    }

    /**
     * CombineFileRecordReader creates the per-file readers by reflection, so
     * CombineFileLineRecordReader must keep its (CombineFileSplit, TaskAttemptContext, Integer)
     * constructor.
     */
    @Override
    public RecordReader<FileOffset, Text> createRecordReader(InputSplit split,
            TaskAttemptContext context) throws IOException {
        return new CombineFileRecordReader((CombineFileSplit) split, context,
                CombineFileLineRecordReader.class);
    }

    /**
     * Reads lines from the byte range [startOffset, end) of the file at one index of a
     * CombineFileSplit, tracking pos as the byte offset of the next line.
     */
    public static class CombineFileLineRecordReader extends
            RecordReader<FileOffset, Text> {

        private long startOffset;
        private long end;
        private long pos;
        private FileSystem fs;
        private Path path;
        private FileOffset key;
        private Text value;

        private FSDataInputStream fileIn;
        private LineReader reader;

        public CombineFileLineRecordReader(CombineFileSplit split,
                TaskAttemptContext context, Integer index) throws IOException {
            this.fs = split.getPath(index).getFileSystem(context.getConfiguration());
            this.path = split.getPath(index);
            this.startOffset = split.getOffset(index);
            this.end = startOffset + split.getLength(index);
            boolean skipFirstLine = false;

            // open the file
            fileIn = fs.open(path);
            // Splits built by getSplits always start at 0, so this branch runs only for splits
            // with a non-zero offset.
            if (startOffset != 0) {
                skipFirstLine = true;
                // Backing up one byte keeps a line that starts exactly at the offset. With offset
                // 100, the reader seeks to 99: if byte 99 is a newline, the skipped read consumes
                // 1 byte and reading resumes at 100; otherwise the partial line is dropped.
                --startOffset;
                fileIn.seek(startOffset);
            }
            reader = new LineReader(fileIn);

            if (skipFirstLine) { // skip first line and re-establish "startOffset".
                startOffset += reader.readLine(new Text(), 0,
                        (int) Math.min((long) Integer.MAX_VALUE, end - startOffset));
            }
            this.pos = startOffset;
        }

        /**
         * All setup happens in the constructor, so there is nothing to do here.
         */
        @Override
        public void initialize(InputSplit split, TaskAttemptContext context)
                throws IOException, InterruptedException {
        }

        @Override
        public void close() throws IOException {
            if (reader != null)
                reader.close();
        }

        @Override
        public float getProgress() throws IOException {
            // An empty range reports 0 to avoid dividing by zero; otherwise, for start 0, end 200
            // and pos 50, progress is 0.25.
            if (startOffset == end) {
                return 0.0f;
            } else {
                return Math.min(1.0f, (pos - startOffset)
                        / (float) (end - startOffset));
            }
        }

        @Override
        public boolean nextKeyValue() throws IOException {
            if (key == null) {
                key = new FileOffset();
                key.setFileName(path.getName());
            }
            // The offset is set before reading, so the key holds the byte where the returned line
            // begins.
            key.setOffset(pos);
            if (value == null) {
                value = new Text();
            }
            int newSize = 0;
            if (pos < end) {
                // readLine returns the bytes consumed, including the line terminator, so pos lands
                // on the next line's start; the last line started before end is read whole even if
                // it runs past end.
                newSize = reader.readLine(value);
                pos += newSize;
            }
            // At the end of the range or at end of file, key and value are cleared, so
            // getCurrentKey and getCurrentValue return null afterwards.
            if (newSize == 0) {
                key = null;
                value = null;
                return false;
            } else {
                return true;
            }
        }

        @Override
        public FileOffset getCurrentKey() throws IOException, InterruptedException {
            return key;
        }

        @Override
        public Text getCurrentValue() throws IOException, InterruptedException {
            return value;
        }
    }
}

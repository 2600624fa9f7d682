package com.netease.hadoop.pangu;

import com.fasterxml.jackson.databind.ObjectMapper;

import de.undercouch.bson4jackson.BsonFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.compress.CompressionCodec;
import org.apache.hadoop.io.compress.CompressionCodecFactory;

/**
 * Test helper: writes log lines in the jobs' input format and reads their lzop output back.
 */
public class TestData {
    private static final ObjectMapper BSON = new ObjectMapper(new BsonFactory());

    /** A BSON document from alternating field names and values, in that order. */
    public static Map<String, Object> doc(Object... fields) {
        Map<String, Object> doc = new LinkedHashMap<String, Object>();
        for (int i = 0; i < fields.length; i += 2) {
            doc.put((String) fields[i], fields[i + 1]);
        }
        return doc;
    }

    /** "<name> <base64 BSON>" */
    public static String line(String name, Map<String, Object> doc) throws IOException {
        return name + " " + Base64.encodeBase64String(BSON.writeValueAsBytes(doc));
    }

    public static File write(File file, String... lines) throws IOException {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file;
    }

    /** The lines of every file in dir whose name starts with prefix and ends in .lzo. */
    public static List<String> readLzo(File dir, String prefix) throws IOException {
        CompressionCodecFactory codecs = new CompressionCodecFactory(new Configuration());
        List<String> lines = new ArrayList<String>();
        for (File file : dir.listFiles()) {
            if (file.getName().startsWith(prefix) && file.getName().endsWith(".lzo")) {
                CompressionCodec codec = codecs.getCodec(new Path(file.getPath()));
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                        codec.createInputStream(new FileInputStream(file)), StandardCharsets.UTF_8))) {
                    for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                        lines.add(line);
                    }
                }
            }
        }
        return lines;
    }

    /** The exit status of main's class run with args in a JVM of its own, on the tests' class path. */
    public static int exitStatus(Class<?> main, String... args) throws Exception {
        StringBuilder classPath = new StringBuilder();
        for (URL url : ((URLClassLoader) TestData.class.getClassLoader()).getURLs()) {
            classPath.append(new File(url.toURI())).append(File.pathSeparator);
        }
        List<String> command = new ArrayList<String>(Arrays.asList(System.getProperty("java.home") + "/bin/java",
                "-cp", classPath.toString(), main.getName()));
        command.addAll(Arrays.asList(args));
        return new ProcessBuilder(command).inheritIO().start().waitFor();
    }
}

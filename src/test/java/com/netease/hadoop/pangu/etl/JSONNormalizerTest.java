/*
 * Checks that JSONNormalizer turns the text of itemsLose and itemsGain into JSON arrays, leaves
 * other fields and blank item text as strings, and throws IOException on malformed item text.
 */
package com.netease.hadoop.pangu.etl;

import static org.junit.Assert.assertEquals;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

import org.junit.Test;

public class JSONNormalizerTest {
    private final ObjectMapper mapper = new ObjectMapper();
    private final JSONNormalizer normalizer = new JSONNormalizer();

    private String normalize(String json) throws IOException {
        // The cast holds because every input here is a JSON object.
        return normalizer.normalize((ObjectNode) mapper.readTree(json));
    }

    @Test
    public void parsesItemTextIntoArraysAndLeavesBlankFields() throws IOException {
        assertEquals("{\"itemsLose\":[{\"id\":1}],\"itemsGain\":[2],\"other\":\"[3]\"}",
                normalize("{\"itemsLose\":\"[{\\\"id\\\":1}]\",\"itemsGain\":\"[2]\",\"other\":\"[3]\"}"));
        // Whitespace-only item text stays a string instead of being parsed.
        assertEquals("{\"itemsLose\":\" \"}", normalize("{\"itemsLose\":\" \"}"));
    }

    @Test(expected = IOException.class)
    public void malformedItemTextThrows() throws IOException {
        normalize("{\"itemsGain\":\"[{\"}");
    }
}

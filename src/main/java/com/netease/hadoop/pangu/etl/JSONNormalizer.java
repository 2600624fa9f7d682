/*
 * Replaces the text of the itemsLose and itemsGain fields with the JSON that text contains,
 * changing the given node in place before serializing it. Missing fields and blank text are left
 * as they are, and text that is not valid JSON makes readTree throw IOException.
 */
package com.netease.hadoop.pangu.etl;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.IOException;

public class JSONNormalizer {
    private String[] fieldsToConvert = { "itemsLose", "itemsGain" };
    private ObjectMapper mapper = new ObjectMapper();

    public String normalize(ObjectNode node) throws IOException {
        for (String field : fieldsToConvert) {
            JsonNode child = node.get(field);
            if (child != null) {
                String jsonArrStr = child.asText();
                if (!jsonArrStr.trim().isEmpty()) {
                    JsonNode arrNode = mapper.readTree(jsonArrStr);
                    node.replace(field, arrNode);
                }
            }
        }
        return node.toString();
    }
}

/*
 * Converts byte lists to text and splits text into non-empty lines.
 */
package org.fenvatro.android.utils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class StringUtility {

    public static String parseString(List<Byte> rawData) throws UnsupportedEncodingException {


        // Copies the bytes into a primitive array because the String constructor needs a byte[];
        // the bytes are then decoded as UTF-8.
        byte[] dataArray = new byte[rawData.size()];
        for (int i = 0; i < rawData.size(); i++) {
            dataArray[i] = rawData.get(i);
        }

        return new String(dataArray, "UTF-8");
    }

    public static List<String> parseLines(String wholeFile) {

        // Empty lines are dropped, so "a\n\nb\n" gives [a, b]; a line holding only "\r" or spaces
        // is kept.
        List<String> lines = Arrays.asList(wholeFile.split("\n"));
        List<String> nonNullLines = new ArrayList<>();
        for (String line : lines) {
            if (!line.isEmpty()) {
                nonNullLines.add(line);
            }
        }

        return nonNullLines;
    }

}

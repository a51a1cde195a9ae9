/*
 * Stand-in for J2ME Polish's de.enough.polish.util.StringList, which no package registry serves.
 * Only what GTLPreProcessor and the stand-in Preprocessor use: a list of source lines.
 */
package de.enough.polish.util;

public class StringList {

    private String[] lines;

    public StringList(String[] lines) {
        this.lines = lines;
    }

    public String[] getArray() {
        return lines;
    }
}

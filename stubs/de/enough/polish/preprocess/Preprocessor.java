/*
 * Stand-in for J2ME Polish's de.enough.polish.preprocess.Preprocessor, which no package registry
 * serves. Only what GTLCompiler and GTLPreProcessor use: the //#if, //#else and //#endif
 * directives, tested against the variables of one device.
 */
package de.enough.polish.preprocess;

import de.enough.polish.util.StringList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Preprocessor {

    private static final Pattern IF_PATTERN = Pattern.compile("^\\s*//#if\\s+([^\\s=]+)(?:\\s*==\\s*(.*?))?\\s*$");
    private static final Pattern ELSE_PATTERN = Pattern.compile("^\\s*//#else\\b.*$");
    private static final Pattern ENDIF_PATTERN = Pattern.compile("^\\s*//#endif\\b.*$");

    protected HashMap<String, String> variables = new HashMap<String, String>();

    /**
     * @param deviceName name of the device, the variable "polish.name".
     * @param deviceIdentifier vendor/device identifier, the variable "polish.identifier".
     * @param params further variables of the device, eg. "ScreenSize" = "176x208".
     */
    public Preprocessor(String deviceName, String deviceIdentifier, Map params) {
        if (params != null) {
            Iterator it = params.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry e = (Map.Entry) it.next();
                variables.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            }
        }
        if (deviceName != null) {
            variables.put("polish.name", deviceName);
        }
        if (deviceIdentifier != null) {
            variables.put("polish.identifier", deviceIdentifier);
        }
    }

    /**
     * Applies '//#if NAME', '//#if NAME == VALUE', '//#else' and '//#endif'. A line in a branch
     * not taken is turned into a '//' comment, so the number of lines never changes.
     * @param className name of the source, not used.
     * @param lines the source lines.
     * @param flag not used.
     * @return the processed lines.
     */
    public String[] preprocess(String className, StringList lines, boolean flag) {
        String[] src = lines.getArray();
        String[] ret = new String[src.length];
        ArrayList<Boolean> conditions = new ArrayList<Boolean>();
        int inactive = 0; //count of false conditions in the stack
        for (int i = 0; i < src.length; i++) {
            String line = src[i];
            Matcher mat = IF_PATTERN.matcher(line);
            if (mat.matches()) {
                String value = variables.get(mat.group(1));
                boolean cond;
                if (mat.group(2) == null) {
                    cond = value != null;
                } else {
                    cond = value != null && value.equals(mat.group(2));
                }
                conditions.add(cond);
                if (!cond) {
                    inactive++;
                }
                ret[i] = line;
            } else if (ELSE_PATTERN.matcher(line).matches() && conditions.size() > 0) {
                int last = conditions.size() - 1;
                boolean cond = !conditions.get(last);
                conditions.set(last, cond);
                inactive += cond ? -1 : 1;
                ret[i] = line;
            } else if (ENDIF_PATTERN.matcher(line).matches() && conditions.size() > 0) {
                if (!conditions.remove(conditions.size() - 1)) {
                    inactive--;
                }
                ret[i] = line;
            } else if (inactive > 0) {
                ret[i] = "//" + line;
            } else {
                ret[i] = line;
            }
        }
        return ret;
    }
}

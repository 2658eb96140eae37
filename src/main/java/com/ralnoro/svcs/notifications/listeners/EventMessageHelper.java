/*
 * Flattens a Properties object into key=value pairs joined by "&", returning "" for null or empty
 * input.
 */
package com.ralnoro.svcs.notifications.listeners;

import java.util.Iterator;
import java.util.Properties;

public class EventMessageHelper {

    public static String propertiesToParameterString(Properties props) {
        if ((null != props) && (!props.isEmpty())) {
            StringBuffer sb = new StringBuffer();
            int c = 0;
            for (Iterator<Object> iter = props.keySet().iterator(); iter.hasNext();) {
                // Puts "&" before every pair but the first, so {a=1, b=2} gives "a=1&b=2" or
                // "b=2&a=1", depending on hash order.
                if (c>0) {
                    sb.append("&");
                }
                String key = (String)iter.next();
                String value = props.getProperty(key);
                sb.append(key).append("=").append(value);
                c++;
            }
            return (sb.toString());
        }
        return "";
    }

}

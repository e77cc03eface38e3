/*
 * Static helpers that join dotted meter names and build Micrometer tags from alternating key and
 * value strings.
 */
package eu.valnevan.pv.services.mq.telemetry.counters.util;

import io.micrometer.core.instrument.Tags;

public class CounterNaming {

    private CounterNaming() {
        
    }
    
    public static String counterNameFrom(String base, String prefix, String metric) {
        // With base "x", prefix "y" and metric "p.q", this returns "x.y.q".
        return counterNameFrom(base, prefix) + "." + localName(metric);
    }
    
    public static String counterNameFrom(String base, String metric) {
        return base + "." + metric;
    }
    
    public static String localName(String metric) {
        // split takes a regular expression, so the dot is escaped. For "a.b.c" the result is "c",
        // and a name with no dot comes back whole.
        String[] segments = metric.split("\\.");
        return segments[segments.length-1];
    }
    
    public static Tags tags(String...tagsKeyValuePairs) {
        // Arguments pair up as key then value, and Tags.of rejects an odd count.
        return Tags.of(tagsKeyValuePairs);
    }
}

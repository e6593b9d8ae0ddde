// Part of the host stand-in (not the platform itself): the data file of the current run, and the trace.
package host;

import java.util.HashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.MissingNode;

/**
 * What the stand-ins read from the data file of the current run, and the lines they add to the output of
 * the step being run.
 */
public final class Host {
    private static JsonNode root = MissingNode.getInstance();
    private static final Map<String, Long> SERIALS = new HashMap<>();
    private static StepResult currentStep;

    private Host() {
    }

    static void begin(JsonNode dataFile) {
        root = dataFile;
        SERIALS.clear();
    }

    static void step(StepResult step) {
        currentStep = step;
    }

    /** A section of the data file (MissingNode when absent). */
    public static JsonNode section(String name) {
        return root.path(name);
    }

    /** Adds a line to the output of the step being run (to stderr outside a step). */
    public static synchronized void trace(String line) {
        if (currentStep != null) {
            currentStep.trace.add(line);
        } else {
            System.err.println("[host] " + line);
        }
    }

    /** The next serial of an entity's code rule, starting at the rule's first. */
    public static synchronized long nextSerial(String entityName, long first) {
        long serial = SERIALS.getOrDefault(entityName, first);
        SERIALS.put(entityName, serial + 1);
        return serial;
    }
}

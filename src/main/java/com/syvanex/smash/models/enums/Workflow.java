/*
 * Gives each workflow command a fixed integer and keeps a static reverse map, so an integer can be
 * turned back into its command.
 */
package com.syvanex.smash.models.enums;

import java.util.HashMap;

public enum Workflow {
    Undefined(-1),
    Cancel(0),
    Pause(1),
    Resume(2);

    private static HashMap<Integer, Workflow> map = new HashMap<Integer, Workflow>();
    private int value;

    /**
     * Returns null for a number with no constant, e.g. 3 or 7.
     */
    public static Workflow valueOf(int value) {
        return map.get(value);
    }

    private Workflow(int value) {
        this.value = value;
    }

    static {
        for (Workflow workflow : Workflow.values()) {
            map.put(workflow.value, workflow);
        }
    }

    public int getValue() {
        return value;
    }
}

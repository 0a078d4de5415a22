package com.taldatix.panelsync;

/**
 * A survey.
 */
public final class Survey {

    private final Integer id;

    private final String script;

    /**
     * Constructs an instance.
     *
     * @param id     The ID.
     * @param script The script.
     */
    public Survey(final Integer id, final String script) {
        // Both values are stored as given. The ID is an Integer and may be null.
        this.id = id;
        this.script = script;
    }

    /**
     * Returns the ID.
     *
     * @return The ID.
     */
    public Integer getId() {
        return id;
    }

    /**
     * Returns the script.
     *
     * @return The script.
     */
    public String getScript() {
        return script;
    }
}

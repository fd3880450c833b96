/*
 * Fixed set of literary genres, each carrying a human-readable label returned by getName.
 */
package es.uvigo.esei.dgss.teama.microstories.entities;

public enum Genre {
    STORY("Story"),
    POETRY("Poetry"),
    THEATER("Theater");

    private final String name;

    Genre(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

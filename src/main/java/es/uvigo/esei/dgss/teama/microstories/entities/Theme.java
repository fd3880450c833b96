/*
 * Fixed set of story themes, each holding a human-readable label returned by getName, such as
 * "Children's" for CHILDRENS.
 */
package es.uvigo.esei.dgss.teama.microstories.entities;

public enum Theme {
    ADVENTURES("Adventures"),
    CHILDRENS("Children's"),
    HISTORY("History"),
    HORROR("Horror"),
    ROMANCE("Romance"),
    SCIENCEFICTION("Science fiction"),
    THRILLER("Thriller");

    private final String name;

    Theme(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}

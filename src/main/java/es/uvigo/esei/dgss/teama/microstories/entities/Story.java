/*
 * Persistent story record read by the service layer, holding a generated key, title, author and
 * content text, one genre, two themes, a publication day and a read counter, all exposed through
 * getters.
 */
package es.uvigo.esei.dgss.teama.microstories.entities;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

@Entity
public class Story implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database's identity column assigns the key on insert, so it stays null until the entity
     * is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String title;
    private String author;
    private String content;

    /**
     * Stored as the constant's name (for example STORY) rather than its ordinal, so reordering the
     * enum leaves stored rows readable.
     */
    @Enumerated(EnumType.STRING)
    private Genre genre;

    @Enumerated(EnumType.STRING)
    private Theme themeA;

    @Enumerated(EnumType.STRING)
    private Theme themeB;

    /**
     * Only the calendar day is persisted, and any time of day is dropped.
     */
    @Temporal(TemporalType.DATE)
    private Date publicationDate;

    /**
     * Primitive, so it reads as 0 rather than null when no value is set.
     */
    private int numReads;

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public Genre getGenre() {
        return genre;
    }

    public Theme getThemeA() {
        return themeA;
    }

    public Theme getThemeB() {
        return themeB;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    public int getNumReads() {
        return numReads;
    }
}

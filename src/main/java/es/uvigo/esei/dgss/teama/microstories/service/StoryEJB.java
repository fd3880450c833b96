/*
 * Stateless query service over Story entities that lists the ten newest stories, searches content
 * case-insensitively with paging plus a matching count, and loads one story or its read count by
 * key.
 */
package es.uvigo.esei.dgss.teama.microstories.service;

import es.uvigo.esei.dgss.teama.microstories.entities.Story;

import java.util.List;

import javax.ejb.Stateless;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

@Stateless
public class StoryEJB {

    /**
     * Shared tail of the search and count queries, so both match exactly the same rows. LOCATE
     * returns a 1-based position, so > 0 means the lowercased text occurs somewhere in the
     * lowercased content.
     */
    private static final String MATCHES_TEXT = "FROM Story s WHERE LOCATE(LOWER(:text), LOWER(s.content)) > 0";

    @PersistenceContext
    private EntityManager em;

    public List<Story> listRecents() {
        return em.createQuery("SELECT s FROM Story s ORDER BY s.publicationDate DESC", Story.class)
                .setMaxResults(10)
                .getResultList();
    }

    /**
     * page is 1-based: page 2 with pageSize 10 skips 10 rows and returns at most 10, newest first.
     */
    public List<Story> searchByText(String text, int page, int pageSize) {
        return em.createQuery("SELECT s " + MATCHES_TEXT + " ORDER BY s.publicationDate DESC", Story.class)
                .setParameter("text", text)
                .setFirstResult((page - 1) * pageSize)
                .setMaxResults(pageSize)
                .getResultList();
    }

    public Long countByText(String text) {
        return em.createQuery("SELECT COUNT(s) " + MATCHES_TEXT, Long.class)
                .setParameter("text", text)
                .getSingleResult();
    }

    public Story getStory(Long id) {
        return em.find(Story.class, id);
    }

    /**
     * Delegates to getStory; em.find returns null for an unknown id, so this throws
     * NullPointerException.
     */
    public int getStoryViews(Long id) {
        return getStory(id).getNumReads();
    }
}

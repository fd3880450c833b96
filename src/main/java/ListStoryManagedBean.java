/*
 * Backs the story-list and search pages by holding, per session, the current result list, search
 * text, total count and pagination state. A search set through setSearchText loads the first page
 * and derives the page count, and setMaxStoriesPage recomputes that count. getStoryGroup reads the
 * "selectedPage" request parameter to fetch one page of matches. The remaining helpers turn story
 * fields into display text (trimmed content, dd/MM/yyyy dates, joined theme names, image paths)
 * and give the current page's path relative to the context.
 */
import es.uvigo.esei.dgss.teama.microstories.entities.Story;
import es.uvigo.esei.dgss.teama.microstories.entities.Theme;
import es.uvigo.esei.dgss.teama.microstories.service.StoryEJB;

import java.io.IOException;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

import javax.annotation.PostConstruct;
import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;
import javax.servlet.http.HttpServletRequest;

@Named(value = "listStoryManagedBean")
@SessionScoped
public class ListStoryManagedBean implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Content of this many characters or more is shortened by formatContent.
     */
    private final int MAX_LENGHT_DESCRIPTION = 110;
    private final String PUBLICATION_DATE_FORMAT = "dd/MM/yyyy";

    private List<Story> storyList;
    private String searchText;
    /**
     * Kept boxed and exposed to the view as text through getStoryCount.
     */
    private Long storyCount;

    private long numPages;
    private int actualIndex;
    private int maxStoriesPage;

    @Inject
    private StoryEJB storyService;

    @Inject
    HttpServletRequest httpServletRequest;

    /**
     * Uses the search when search text is already set, otherwise the recent list, whose size
     * becomes the count; actualIndex 0 means no page is chosen yet and becomes 1.
     */
    @PostConstruct
    public void init() {
        maxStoriesPage = 10;
        if (searchText != null) {
            storyList = storyService.searchByText(searchText,1,maxStoriesPage);
            storyCount = storyService.countByText(searchText);
        } else {
            storyList = storyService.listRecents();
            storyCount = Long.valueOf(storyList.size());
        }
        if (actualIndex == 0) {
            actualIndex = 1;
        } else {
            // Later runs take the page from the "selectedPage" request parameter, which must then
            // be a number.
            String selectedPage = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("selectedPage");
            actualIndex = Integer.parseInt(selectedPage);
        }

    }

    /**
     * Drops the search, reloads the recent list and sends the browser to index.xhtml; a failed
     * redirect is only printed.
     */
    public void resetIndex() {
        searchText = null;
        storyList = storyService.listRecents();
        try {
            FacesContext.getCurrentInstance().getExternalContext().redirect("index.xhtml");
        } catch (IOException ex) {
            ex.printStackTrace();
        }

    }

    public List<Story> getStoryList() {
        return storyList;
    }

    public String getSearchText() {
        return searchText;
    }

    /**
     * Expects a non-null argument because isEmpty is called on it; empty text clears the results,
     * count and page count instead of searching.
     */
    public void setSearchText(String searchText) {

        if (! searchText.isEmpty()) {
            this.searchText = searchText;
            storyList = storyService.searchByText(this.searchText,1,maxStoriesPage);
            storyCount = storyService.countByText(this.searchText);
            // Rounds up: 25 matches at 10 per page give 2 full pages plus 1 = 3, while 20 give
            // exactly 2.
            if (storyCount % maxStoriesPage == 0) {
                this.numPages = storyCount / maxStoriesPage;
            } else {
                this.numPages = storyCount / maxStoriesPage + 1;
            }
        } else {
            this.searchText = searchText;
            storyList = Collections.emptyList();
            storyCount = 0L;
            this.numPages = 0;
        }


    }

    public void setStoryList(List<Story> storyList) {
        this.storyList = storyList;
    }

    public String getStoryCount() {
        return Long.toString(storyCount);
    }

    public int getActualIndex() {
        return actualIndex;
    }

    public void setActualIndex(int actualIndex) {
        this.actualIndex = actualIndex;
    }

    public long getNumPages() {
        return numPages;
    }

    public void setNumPages(long numPages) {
        this.numPages = numPages;
    }

    public int getMaxStoriesPage() {
        return maxStoriesPage;
    }

    /**
     * Recomputes numPages with the same rounding, so storyCount must already be set, as init does.
     */
    public void setMaxStoriesPage(int maxStoriesPage) {
        this.maxStoriesPage = maxStoriesPage;
        if (storyCount % this.maxStoriesPage == 0) {
            this.numPages = storyCount / this.maxStoriesPage;
        } else {
            this.numPages = storyCount / this.maxStoriesPage + 1;
        }
    }

    public List<Long> getNumPagesAsList() {
        // With numPages 3 this yields [1, 2, 3]; with 0 it yields an empty list.
        return LongStream.rangeClosed(1, this.numPages).boxed().collect(Collectors.toList());
    }

    /**
     * Returns the strings "true" or "false", not a boolean, for use in the view.
     */
    public String isActualPage(int page) {
        if (page == actualIndex) {
            return "true";
        }
        return "false";
    }

    public String isEmptySearch() {
        if (searchText == null || searchText.isEmpty()) {
            return "true";
        }
        return "false";
    }

    /**
     * Also updates actualIndex as a side effect; a missing "selectedPage" parameter means page 1.
     */
    public List<Story> getStoryGroup() {
        String pag = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("selectedPage");
        if (pag == null) {
            pag = "1";
        }
        actualIndex = Integer.parseInt(pag);
        return storyService.searchByText(searchText,actualIndex,maxStoriesPage);
    }

    public int getViews(String idSt) {
        return storyService.getStoryViews(Long.parseLong(idSt));
    }

    public String formatThemes(Theme themeA, Theme themeB) {

        String toret = themeA.getName();
        if (themeB != null) {
            toret = toret + " and " + themeB.getName();
        }
        return toret;
    }

    public String formatPublicationDate(Date publicationDate) {

        SimpleDateFormat dateFormat = new SimpleDateFormat(PUBLICATION_DATE_FORMAT);
        return dateFormat.format(publicationDate);
    }

    /**
     * A 150-character text becomes its first 109 characters plus "...", 112 in all; one of 110
     * characters is cut the same way.
     */
    public String formatContent(String content) {

        if (content.length() < MAX_LENGHT_DESCRIPTION) {
            return content;
        }
        return content.substring(0, MAX_LENGHT_DESCRIPTION - 1) + "...";
    }
    
    /**
     * ROMANCE gives "/resources/images/genre_romance.jpg"; any unlisted theme falls back to the
     * "cover" image.
     */
    public String getThemeImage(Theme themeA) {
    	
    	String image;
    	
    	switch (themeA) {
		case ADVENTURES:
			image = "genre_adventures";
			break;
		case CHILDRENS:
			image = "genre_childrens";
			break;
		case HISTORY:
			image = "genre_history";
			break;
		case HORROR:
			image = "genre_horror";
			break;
		case ROMANCE:
			image = "genre_romance";
			break;
		case SCIENCEFICTION:
			image = "genre_science_fiction";
			break;
		case THRILLER:
			image = "genre_thriller";
			break;
		default:
			image = "cover";
			break;
		}
    	return "/resources/images/" + image + ".jpg";
    }
    
    
    /**
     * Strips the context path and its following slash: with context "/app" and URI
     * "/app/search.xhtml" the result is "search.xhtml", and a bare "/app/" gives "index.xhtml".
     */
    public String getActualURL(){
    	
    	int pathSize = this.httpServletRequest.getContextPath().length() + 1;
    	String toret = this.httpServletRequest.getRequestURI().substring(pathSize);
    	if (toret.isEmpty()) {
    		toret = "index.xhtml";
    	}
    	return toret;
    	
    }

}

/*
 * Shows a single story and links to its neighbours in the list the reader came from. doFindById
 * loads the story named by the "storyIdParam" request parameter and copies its fields into this
 * session bean. It then rebuilds the origin list, either the recent stories or the first 10 search
 * results, and uses the "storyIndexParam" position to find the previous and next story ids.
 * getPrevStoryUrl and getNextStoryUrl turn those ids into readStory.xhtml links that carry the
 * index, origin type, return URL and search text forward, so each following page can repeat the
 * same lookup.
 */
import es.uvigo.esei.dgss.teama.microstories.entities.Genre;
import es.uvigo.esei.dgss.teama.microstories.entities.Story;
import es.uvigo.esei.dgss.teama.microstories.entities.Theme;
import es.uvigo.esei.dgss.teama.microstories.service.StoryEJB;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.SessionScoped;
import javax.faces.context.FacesContext;
import javax.inject.Inject;
import javax.inject.Named;

@Named(value = "ReadStoryManagedBean")
@SessionScoped
public class ReadStoryManagedBean implements Serializable {

    private final String PUBLICATION_DATE_FORMAT = "dd/MM/yyyy";

    @Inject
    StoryEJB storyService;

    private Story result;

    /**
     * Ids of the neighbouring stories in the origin list; null when there is none, which hasPrev
     * and hasNext test.
     */
    private Long prevStory;
    private Long nextStory;
    /**
     * Position of the shown story in the origin list, taken from the request.
     */
    private int storyIndex;
    private String originPageType;
    private String searchedText;
    
    private String title;
    private String author;
    private Date publicationDate;
    private Genre genre;
    private Theme themeA;
    private Theme themeB;
    private String content;

    private String path;
    private int views;
    
    public String getPath(){
        return path;
    }
    
    public Story getResult() {
        return result;
    }

    public void setResult(Story result) {
        this.result = result;
    }

    public Long getPrevStory() {
        return prevStory;
    }

    public void setPrevStory(Long prevStory) {
        this.prevStory = prevStory;
    }

    public Long getNextStory() {
        return nextStory;
    }

    public void setNextStory(Long nextStory) {
        this.nextStory = nextStory;
    }

    public int getStoryIndex() {
        return storyIndex;
    }

    public void setStoryIndex(int storyIndex) {
        this.storyIndex = storyIndex;
    }

    public String getOriginPageType() {
        return originPageType;
    }

    public void setOriginPageType(String originPageType) {
        this.originPageType = originPageType;
    }

    public String getSearchedText() {
        return searchedText;
    }

    public void setSearchedText(String searchedText) {
        this.searchedText = searchedText;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAuthor() {
        return author;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }
    
    /**
     * Builds a new formatter on each call rather than sharing one; needs publicationDate to be
     * set, as doFindById does.
     */
    public String getDate() {
    	SimpleDateFormat dateFormat = new SimpleDateFormat(PUBLICATION_DATE_FORMAT);
        return dateFormat.format(getPublicationDate());
    }
    public void setPublicationDate(Date publicationDate) {
        this.publicationDate = publicationDate;
    }

    public Genre getGenre() {
        return genre;
    }

    public void setGenre(Genre genre) {
        this.genre = genre;
    }

    public Theme getThemeA() {
        return themeA;
    }
    
    public String getThemeAString() {
        return themeA.getName();
    }

    public void setThemeA(Theme themeA) {
        this.themeA = themeA;
    }

    public Theme getThemeB() {
        return themeB;
    }

    public void setThemeB(Theme themeB) {
        this.themeB = themeB;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }    
    
    public int getViews() {
        return views;
    }

    public void setViews(int views) {
        this.views = views;
    }

    /**
     * Puts theme B before theme A, separated by a space, when both are present.
     */
    public String getThemes() {
    	if (getThemeB() == null)
    		return getThemeA().getName();  
        return getThemeB().getName() + " " + getThemeA().getName();
    }

    public String getGenreName(){
        return getGenre().getName();
    }

    /**
     * Returns the "actualURL" request parameter with "?faces-redirect=true" appended, so
     * navigation goes back through a browser redirect.
     */
    public String redirectBack(){
        String previousURLString = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("actualURL");
        return previousURLString + "?faces-redirect=true";
    }

    /**
     * The "storyIdParam" parameter must hold a numeric id, since it is parsed as a long.
     */
    public void doFindById() {
        String idStory = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("storyIdParam");

        Story storyById = storyService.getStory(Long.parseLong(idStory));

        setAuthor(storyById.getAuthor());
        setContent(storyById.getContent());
        setGenre(storyById.getGenre());
        setPublicationDate(storyById.getPublicationDate());
        setThemeA(storyById.getThemeA());
        setThemeB(storyById.getThemeB());
        setTitle(storyById.getTitle());
        setViews(storyById.getNumReads());

        // Runs after the fields are copied and reads more request parameters, so it depends on the
        // same request.
        this.setPrevAndNextStory();
    }

    private void setPrevAndNextStory(){
        originPageType = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("originPageTypeParam");
        // "storyIndexParam" must be present and numeric, or parsing fails.
        storyIndex = Integer.parseInt(FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("storyIndexParam"));
        List<Story> originResultList;
        // String.valueOf turns a missing origin type into "null", which reaches the default branch
        // instead of failing in the switch.
        switch (String.valueOf(originPageType)) {
            case "index":
                searchedText = null;
                originResultList = storyService.listRecents();
                break;
            case "search":
                searchedText = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("searchedTextParam");
                // Only the first 10 search results are rebuilt, so neighbours are found within
                // that page alone.
                originResultList = storyService.searchByText(searchedText,1,10);
                break;
            default:
                searchedText = null;
                originResultList = storyService.listRecents();
                break;
        }
        // A list of zero or one story leaves both neighbours empty.
        if (originResultList.size() <= 1){
            this.prevStory = null;
            this.nextStory = null;
        }
        else {
            try {
                // At index 0 this asks for position -1, whose exception leaves prevStory null; the
                // same happens for nextStory at the last position.
                this.prevStory = originResultList.get(storyIndex - 1).getId();
            } catch (IndexOutOfBoundsException e){
                this.prevStory = null;
            }

            try {
                this.nextStory = originResultList.get(storyIndex + 1).getId();
            } catch (IndexOutOfBoundsException e){
                this.nextStory = null;
            }
        }
    }

    public boolean hasPrev(){
        return prevStory != null;
    }

    public boolean hasNext(){
        return nextStory != null;
    }

    public String getPrevStoryUrl(){
        if(prevStory == null){
            return null;
        }
        String previousURLString = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("actualURL");
        StringBuilder toret = new StringBuilder();
        toret.append("readStory.xhtml?");
        toret.append("storyIdParam=").append(prevStory.toString());
        // The index is passed one lower so the linked page finds its own neighbours; parameters
        // are joined with the escaped form of the ampersand.
        toret.append("&amp;").append("storyIndexParam=").append(storyIndex -1);
        toret.append("&amp;").append("originPageTypeParam=").append(encodeParam(originPageType));
        toret.append("&amp;").append("actualURL=").append(encodeParam(previousURLString));
        if (this.searchedText != null){
            toret.append("&amp;").append("searchedTextParam=").append(encodeParam(searchedText));
        }
        return toret.toString();
    }

    public String getNextStoryUrl(){
        if(nextStory == null){
            return null;
        }
        // The return URL is carried forward unchanged so that redirectBack on the next page still
        // returns to the original list.
        String previousURLString = FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("actualURL");
        StringBuilder toret = new StringBuilder();
        toret.append("readStory.xhtml?");
        toret.append("storyIdParam=").append(nextStory.toString());
        toret.append("&amp;").append("storyIndexParam=").append(storyIndex +1);
        toret.append("&amp;").append("originPageTypeParam=").append(encodeParam(originPageType));
        toret.append("&amp;").append("actualURL=").append(encodeParam(previousURLString));
        if (this.searchedText != null){
            toret.append("&amp;").append("searchedTextParam=").append(encodeParam(searchedText));
        }
        return toret.toString();
    }

    /**
     * String.valueOf turns null into the text "null" before encoding; UTF-8 is always available in
     * Java, so the checked exception is only rethrown unchecked.
     */
    private static String encodeParam(String value) {
        try {
            return URLEncoder.encode(String.valueOf(value), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getActualStoryId(){
        return FacesContext.getCurrentInstance().getExternalContext().getRequestParameterMap().get("storyIdParam");
    }
}

/*
 * Holds one library entry as bound from the entry form and shown in listings, with bean validation
 * on the title and year. The no-argument constructor and setters serve form binding, and the full
 * constructor builds an item from stored values in one call.
 */
package library.model;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.Pattern;

public class LibraryItem {

    /**
     * -1 marks an entry not yet stored: the new-entry form carries id -1, and posting id -1 to the
     * add endpoint creates a row rather than updating one.
     */
    private int id = -1;
    /**
     * Rejects null, empty and whitespace-only titles, so a title of " " yields a field error.
     */
    @NotBlank
    private String title;
    private String author;
    private String genre;
    private String type;
    // stored as INT: digits only, as Integer.parseInt and the column need
    @Pattern(regexp = "\\d{1,4}", message = "must be a year of up to 4 digits")
    private String year;
    private String comment;

    public LibraryItem() {
    }

    /**
     * Takes the year as a string so that form input like "19x5" can be bound and then rejected by
     * the pattern rather than failing conversion.
     */
    public LibraryItem(int id, String title, String author, String genre, String type, String year, String comment) {
        this.id = id;
        this.title = title;
        this.author = author;
        this.genre = genre;
        this.type = type;
        this.year = year;
        this.comment = comment;
    }

    public int getId() { return id; }
    public void setId(int id) { this.id = id; }

    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }

    public String getAuthor() { return author; }
    public void setAuthor(String author) { this.author = author; }

    public String getGenre() { return genre; }
    public void setGenre(String genre) { this.genre = genre; }

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }

    public String getYear() { return year; }
    public void setYear(String year) { this.year = year; }

    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
}

/*
 * Serves the library pages under /library: a listing with optional search, a form for adding or
 * editing an item, and removal, all backed by one table reached over JDBC. Each handler reads or
 * changes the table through a private helper that opens a shared static connection when it is
 * first needed. The listing rereads every row into a static list, and the form handler looks
 * entries up by id in that list. Helpers record failures through setError, and the next listing
 * request shows the message once because getError clears the flag.
 */
package library.web;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.Valid;

import library.model.LibraryItem;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.servlet.ModelAndView;

@Controller
@RequestMapping("/library")
public class LibraryController {

    /**
     * Shared by every instance and replaced wholesale by getLibrary rather than edited, so a
     * request still iterating the old list is not disturbed; volatile makes the new reference
     * visible to other threads.
     */
    private static volatile List<LibraryItem> library = new ArrayList<>();
    /**
     * One connection shared across requests, opened on first use and reopened by any helper that
     * finds it null or closed.
     */
    private static Connection conn = null;

    /**
     * Last recorded message; hasError says whether it is still unshown.
     */
    private String error = "";
    private boolean hasError = false;

    /**
     * Fills the cached list at construction so the form handler can find entries by id before any
     * listing request.
     */
    LibraryController(){
        getLibrary();
    }

    @RequestMapping(method = RequestMethod.GET)
    public ModelAndView showLibrary(@RequestParam(value = "search", required = false) String search)
    {
        ModelAndView mv = new ModelAndView();
        mv.setViewName("library");
        // Tells the view whether a search parameter was sent at all, even an empty one.
        if (search != null)
            mv.addObject("search", true);
        else
            mv.addObject("search", false);

        mv.addObject("library", getLibraryResult(search));

        // getError clears the flag, so a message appears on this page only, and not on the next
        // one unless a new failure is recorded.
        if (hasError)
            mv.addObject("error", getError());
        else
            mv.addObject("error", "");

        return mv;
    }

    @RequestMapping(value="/entry", method = RequestMethod.GET)
    public ModelAndView showForm(@RequestParam(value = "id", required = false) Integer id)
    {
        ModelAndView mv = new ModelAndView();

        LibraryItem entry = null;
        // An id that is sent and found opens the edit page; an id not in the cached list, such as
        // 5 when no row has id 5, falls through to the blank form below, whose view name replaces
        // the one set here.
        if (id != null) {
            entry = getEntryById(id);
            mv.setViewName("entryFormPage");
        }

        if (entry == null) {
            entry = new LibraryItem();
            mv.setViewName("entryForm");
        }

        mv.addObject("entry", entry);
        return mv;
    }

    @RequestMapping(value="/add", method = RequestMethod.POST)
    public String processForm(@Valid @ModelAttribute("entry") LibraryItem entry, BindingResult result, Model model)
    {
        // Validation failures go back to the edit page with the binding errors.
        if (result.hasErrors())
            return "entryFormPage";
        else {
            // An id of -1 marks a new item to insert; any other id updates that row.
            if (entry.getId() != -1)
                editEntry(entry);
            else
                addEntry(entry);
            return "redirect:/library";
        }
    }

    private List<LibraryItem> getLibraryResult(String search) {
        // Rereads the table first so results reflect the latest changes; on failure the previous
        // list is kept.
        getLibrary();
        // A missing or empty search returns the cached list itself.
        if (search != null && !search.equals("")) {
            // search text is matched literally, not as a regular expression
            String searchLine = ".*" + Pattern.quote(search.toLowerCase()) + ".*";

            // matches() must cover the whole string, so the surrounding .* turns the pattern into
            // a substring test: searching "Hob" becomes ".*\Qhob\E.*" and matches the title "the
            // hobbit".
            ArrayList<LibraryItem> returnList = new ArrayList<>();
            for (LibraryItem item: library) {
                // The non-short-circuit | evaluates all six fields; an item is kept if any of them
                // contains the text, ignoring case.
                if (item.getTitle().toLowerCase().matches(searchLine) |
                        item.getAuthor().toLowerCase().matches(searchLine) |
                        item.getGenre().toLowerCase().matches(searchLine) |
                        item.getType().toLowerCase().matches(searchLine) |
                        item.getComment().toLowerCase().matches(searchLine) |
                        item.getYear().toLowerCase().matches(searchLine))
                    returnList.add(item);
            }
            return returnList;
        }
        else
            return library;
    }

    @RequestMapping(value="/remove", method = RequestMethod.GET)
    public String processRemove(@RequestParam(value = "id") Integer id) {
        // The redirect goes back to the listing, which rereads the table.
        removeEntry(id);
        return "redirect:/library";
    }

    private LibraryItem getEntryById(int id) {
        // Linear scan of the cached list; the first id match wins, and null is returned when none
        // matches.
        for (LibraryItem entry : library) {
            if (entry.getId() == id)
                return entry;
        }

        return null;
    }

    private void getLibrary() {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            // If opening fails, OpenConnection has already recorded the error and the list is left
            // as it was.
            if (conn == null || conn.isClosed()) {
                if (!OpenConnection())
                    return;
            }
            ps = conn.prepareStatement("SELECT * FROM `library`;");
            ps.execute();
            rs = ps.getResultSet();

            List<LibraryItem> items = new ArrayList<>();
            while (rs.next()){
                // A row whose columns can't be read is skipped without an error, and the remaining
                // rows still load.
                try {
                    items.add(new LibraryItem(rs.getInt("id"), rs.getString("title"), rs.getString("author"),
                            rs.getString("genre"), rs.getString("type"), rs.getString("year"), rs.getString("comment")));
                }
                catch (SQLException sqlexc){
                }
            }
            // The fresh list is swapped in only after all rows are read, so a failure partway
            // leaves the old list in place.
            library = items;
        }
        catch (SQLException sqlex) {
            // Errors are stored rather than thrown, so the page still renders with whatever list
            // is cached.
            setError("Error: " + sqlex.getMessage());
        }
        finally {
            if (rs != null)
                try { rs.close(); } catch (SQLException sqlex) {/* ignore */}

            if (ps != null)
                try { ps.close(); } catch (SQLException sqlex){/* ignore */ }
        }

    }

    private void removeEntry(int id) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            if (conn == null || conn.isClosed()) {
                if (!OpenConnection())
                    return;
            }
            // Removing an id that no row has changes nothing and records no error.
            ps = conn.prepareStatement("DELETE FROM `library` WHERE id=" + id + ";");
            ps.execute();
        }
        catch (SQLException sqlex) {
            setError("Error: " + sqlex.getMessage());
        }
        finally {
            if (rs != null)
                try { rs.close(); } catch (SQLException sqlex) {/* ignore */}

            if (ps != null)
                try { ps.close(); } catch (SQLException sqlex){/* ignore */ }
        }
    }

    private void addEntry(LibraryItem entry) {
        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            if (conn == null || conn.isClosed()) {
                if (!OpenConnection())
                    return;
            }
            // The id column is not set here, leaving its value to the table.
            ps = conn.prepareStatement("INSERT INTO `library` (title, author, genre, type, year, comment) VALUES (?,?,?,?,?,?);");
            ps.setString(1,entry.getTitle());
            ps.setString(2,entry.getAuthor());
            ps.setString(3,entry.getGenre());
            ps.setString(4,entry.getType());
            // The year string is parsed before binding; for example, "1937" is bound as the
            // integer 1937.
            ps.setInt(5,Integer.parseInt(entry.getYear()));
            ps.setString(6,entry.getComment());
            ps.execute();
        }
        catch (SQLException sqlex) {
            setError("Error: " + sqlex.getMessage());
        }
        finally {
            if (rs != null)
                try { rs.close(); } catch (SQLException sqlex) {/* ignore */}

            if (ps != null)
                try { ps.close(); } catch (SQLException sqlex){/* ignore */ }
        }

    }

    private void editEntry(LibraryItem entry) {
        // Checks the same -1 marker that processForm uses, so a new item is never sent to UPDATE.
        if (entry.getId() == -1)
            return;

        PreparedStatement ps = null;
        ResultSet rs = null;

        try {
            if (conn == null || conn.isClosed()) {
                if (!OpenConnection())
                    return;
            }
            // The WHERE id binds last, as parameter 7.
            ps = conn.prepareStatement("UPDATE `library` SET title= ?, author = ?, genre= ?, type= ?, year= ?, comment= ? WHERE id= ?");
            ps.setString(1, entry.getTitle());
            ps.setString(2, entry.getAuthor());
            ps.setString(3, entry.getGenre());
            ps.setString(4, entry.getType());
            ps.setInt(5, Integer.parseInt(entry.getYear()));
            ps.setString(6, entry.getComment());
            ps.setInt(7, entry.getId());
            ps.execute();
        }
        catch (SQLException sqlex) {
            setError("Error: " + sqlex.getMessage());
        }
        finally {
            if (rs != null)
                try { rs.close(); } catch (SQLException sqlex) {/* ignore */}

            if (ps != null)
                try { ps.close(); } catch (SQLException sqlex){/* ignore */ }
        }
    }

    private boolean OpenConnection() {
        try {
            // Replaces the shared connection; the password comes from an environment variable.
            conn = DriverManager.getConnection( "jdbc:mysql://localhost:3306/home_library", "root", System.getenv("DB_PASSWORD"));
            return true;
        }
        catch (SQLException e){
            // The driver's message is dropped here, and a fixed text is stored instead.
            setError("Error: Failed to open connection to database");
            return false;
        }

    }

    private void setError(String error) {
        // Sets the flag together with the message so that showLibrary will display it.
        hasError = true;
        this.error = error;
    }

    private String getError() {
        // Reading clears the flag but leaves the text in place until it is overwritten.
        hasError = false;
        return error;
    }
}

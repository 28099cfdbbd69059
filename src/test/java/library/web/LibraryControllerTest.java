/*
 * Drives the library controller end to end through MockMvc against a shared database. The helper
 * save posts the entry form and expects a redirect to /library. The helper list reads the
 * "library" model attribute from a listing or search, and markedTitles narrows that to this
 * suite's rows, sorted. After each test, every row found by searching for MARKER is removed by id,
 * so the tests leave the shared data as they found it.
 */
package library.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.model;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.redirectedUrl;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.view;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import library.model.LibraryItem;

import org.hamcrest.Matchers;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.test.web.servlet.MockMvc;

// Runs against the home_library database that .ci/run loads; every row made here has MARKER in its title.
@SpringBootTest
@AutoConfigureMockMvc
class LibraryControllerTest {

    /**
     * Serves both as a title prefix and as a search term, so rows already in the database are
     * ignored by markedTitles and left alone by cleanup.
     */
    private static final String MARKER = "[library-test]";

    @Autowired
    private MockMvc mvc;

    @AfterEach
    void removeTestRows() throws Exception {
        // Relies on search matching the marker literally; its square brackets would otherwise act
        // as pattern characters.
        for (LibraryItem item : list(MARKER))
            mvc.perform(get("/library/remove").param("id", String.valueOf(item.getId())));
    }

    @Test
    void addedEntryShowsInList() throws Exception {
        // A new-entry form uses view "entryForm"; editing an existing entry uses "entryFormPage".
        mvc.perform(get("/library/entry"))
                .andExpect(view().name("entryForm"))
                .andExpect(model().attribute("entry", Matchers.hasProperty("id", Matchers.is(-1))));
        save(-1, MARKER + " Dune", "1965", "Classic");

        mvc.perform(get("/library"))
                .andExpect(view().name("library"))
                .andExpect(model().attribute("search", false))
                .andExpect(content().string(Matchers.containsString(MARKER + " Dune")));
    }

    @Test
    void listsAtOnceEachShowEveryEntry() throws Exception {
        for (int i = 0; i < 20; i++)
            save(-1, MARKER + " Book " + i, "1965", "Classic");

        ExecutorService pool = Executors.newFixedThreadPool(8);
        // 200 listings on 8 threads must each return all 20 rows, so no concurrent request may see
        // a partial or mixed list; get() rethrows any failed listing as an ExecutionException.
        for (Future<List<String>> titles : pool.invokeAll(Collections.<Callable<List<String>>>nCopies(200, () -> markedTitles(MARKER))))
            assertEquals(20, titles.get().size());
        pool.shutdown();
    }

    @Test
    void searchIsCaseInsensitiveAndLiteral() throws Exception {
        save(-1, MARKER + " C++ Primer", "2012", "5th ed.");
        save(-1, MARKER + " Dune", "1965", "Classic");

        // "." matches only the C++ Primer row, through its comment "5th ed."; as a pattern it
        // would match every row, and "c++" only matches when the plus signs are taken literally.
        assertEquals(List.of(MARKER + " C++ Primer"), markedTitles("c++"));
        assertEquals(List.of(MARKER + " C++ Primer"), markedTitles("."));
        // Matches Dune through its comment "Classic", so search covers the comment field and
        // ignores case.
        assertEquals(List.of(MARKER + " Dune"), markedTitles("CLASSIC"));
        mvc.perform(get("/library").param("search", "c++")).andExpect(model().attribute("search", true));
    }

    @Test
    void editChangesOnlyThatEntry() throws Exception {
        save(-1, MARKER + " Dune", "1965", "Classic");
        save(-1, MARKER + " Emma", "1815", "Novel");
        // Finds the id by searching the title; get(0) needs at least one match.
        int id = list(MARKER + " Dune").get(0).getId();

        mvc.perform(get("/library/entry").param("id", String.valueOf(id)))
                .andExpect(view().name("entryFormPage"))
                .andExpect(model().attribute("entry", Matchers.hasProperty("title", Matchers.is(MARKER + " Dune"))));
        // Posting an existing id updates that row, so exactly two marked rows remain afterwards.
        save(id, MARKER + " Dune Messiah", "1969", "Sequel");

        assertEquals(List.of(MARKER + " Dune Messiah", MARKER + " Emma"), markedTitles(MARKER));
    }

    @Test
    void invalidEntryIsShownAgainAndNotSaved() throws Exception {
        // Counts all rows without a search, because the invalid entry carries no marker and a
        // marker search would not see it if it were stored.
        int before = list(null).size();

        // " " breaks @NotBlank on title and "19x5" breaks the digit pattern on year; both errors
        // must be reported and the form shown again.
        mvc.perform(post("/library/add").param("id", "-1").param("title", " ").param("year", "19x5"))
                .andExpect(view().name("entryFormPage"))
                .andExpect(model().attributeHasFieldErrors("entry", "title", "year"));

        assertEquals(before, list(null).size());
    }

    @Test
    void removeDeletesTheEntry() throws Exception {
        save(-1, MARKER + " Dune", "1965", "Classic");
        save(-1, MARKER + " Emma", "1815", "Novel");
        int id = list(MARKER + " Dune").get(0).getId();

        mvc.perform(get("/library/remove").param("id", String.valueOf(id))).andExpect(redirectedUrl("/library"));

        assertEquals(List.of(MARKER + " Emma"), markedTitles(MARKER));
    }

    private void save(int id, String title, String year, String comment) throws Exception {
        // Sends every form field, with empty author and genre; the redirect to /library shows the
        // entry was accepted.
        mvc.perform(post("/library/add").param("id", String.valueOf(id)).param("title", title)
                        .param("author", "").param("genre", "").param("type", "Book")
                        .param("year", year).param("comment", comment))
                .andExpect(redirectedUrl("/library"));
    }

    @SuppressWarnings("unchecked")
    private List<LibraryItem> list(String search) throws Exception {
        var builder = get("/library");
        if (search != null)
            builder.param("search", search);
        // The controller puts the listed items under "library"; the unchecked cast assumes that
        // attribute holds LibraryItem objects.
        return (List<LibraryItem>) mvc.perform(builder).andReturn().getModelAndView().getModel().get("library");
    }

    private List<String> markedTitles(String search) throws Exception {
        // Sorting makes comparisons independent of the order the listing returns.
        return list(search).stream().map(LibraryItem::getTitle)
                .filter(title -> title.startsWith(MARKER)).sorted().collect(Collectors.toList());
    }
}

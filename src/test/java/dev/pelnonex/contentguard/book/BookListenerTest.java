/*
 * Checks how written and signed books are handled: words are masked on save, a page over the block
 * level refuses the save, bypass holders keep their text until allow-bypass is switched off, and
 * too many matches block a book. A second case checks the size limits of BookValidator.
 */
package dev.pelnonex.contentguard.book;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pelnonex.contentguard.Fixture;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class BookListenerTest {

    @Test
    void booksAreMaskedRefusedOrBypassed() throws Exception {
        try (Fixture cg = new Fixture()) {
            cg.run("join Alex", "join Bob pelnonex.contentguard.bypass");
            cg.run("book Alex draft|fuck", "hand Alex").await("Alex holds WRITABLE_BOOK title=draft pages=[***]");
            // The refused edit must leave the earlier masked page in the book, as the next line
            // checks.
            cg.run("book Alex draft|傻逼", "hand Alex").await("[Alex] 小慧内容卫士：书本未通过审核，未保存。");
            cg.await("Alex holds WRITABLE_BOOK title=draft pages=[***]");
            // Signing masks the title as well as every page.
            cg.run("book Alex sign Title fuck|page fuck|clean", "hand Alex")
                    .await("Alex holds WRITTEN_BOOK title=Title *** pages=[page ***, clean]");
            cg.run("book Bob t|fuck", "hand Bob").await("Bob holds WRITABLE_BOOK title=t pages=[fuck]");
            cg.edit("config.yml", "allow-bypass: true", "allow-bypass: false");
            cg.run("icg reload").await("配置已重载");
            cg.run("book Bob t|fuck", "hand Bob").await("Bob holds WRITABLE_BOOK title=t pages=[***]");
            // With max-matches 1, a title holding the word twice is blocked, and the log detail
            // names MATCHES.
            cg.edit("words.yml", "max-matches: 64", "max-matches: 1");
            cg.run("icg reload").await("配置已重载");
            String blocked = cg.run("book Alex sign fuck fuck|ok", "icg logs").await("Alex BOOK LOCAL HIGH BLOCK");
            // The regex keeps only the digits after '#' in the log row.
            cg.run("icg logs " + blocked.replaceAll(".*#(\\d+) .*", "$1")).await("Alex MATCHES");
        }
    }

    @Test
    void validatorKeepsBookLimits() {
        BookValidator validator = new BookValidator();
        String page = "x".repeat(BookValidator.PAGE_LIMIT);
        assertTrue(validator.valid(null, List.of(page)));
        // A 32-char title and 32 full pages are the largest accepted inputs.
        assertTrue(validator.valid("t".repeat(32), Collections.nCopies(32, page)));
        assertFalse(validator.valid("t".repeat(33), List.of()));
        assertFalse(validator.valid(null, List.of(page + "x")));
        // 101 empty pages fail on page count, while 33 full pages fail although 32 pass, so a
        // further size limit sits between them.
        assertFalse(validator.valid(null, Collections.nCopies(101, "")));
        assertFalse(validator.valid(null, Collections.nCopies(33, page)));
    }
}

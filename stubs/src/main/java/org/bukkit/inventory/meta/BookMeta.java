/* Stand-in for the Bukkit API: only what ContentGuard calls, run by the console server in stubs/. */
package org.bukkit.inventory.meta;

import java.util.List;
import java.util.Objects;

public class BookMeta implements Cloneable {
    private String title;
    private List<String> pages = List.of();

    public String getTitle() {
        return title;
    }

    /** Refuses a title longer than a book's 32 characters. */
    public boolean setTitle(String title) {
        if (title != null && title.length() > 32) {
            return false;
        }
        this.title = title;
        return true;
    }

    public List<String> getPages() {
        return pages;
    }

    public void setPages(List<String> pages) {
        this.pages = List.copyOf(pages);
    }

    @Override
    public BookMeta clone() {
        try {
            return (BookMeta) super.clone();
        } catch (CloneNotSupportedException impossible) {
            throw new AssertionError(impossible);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof BookMeta meta && Objects.equals(title, meta.title) && pages.equals(meta.pages);
    }

    @Override
    public String toString() {
        return "title=" + title + " pages=" + pages;
    }
}

/*
 * Stand-in for the maker's page cleaner (net.doo.snap.persistence.cleanup), which is not served:
 * deletes the pages' files.
 */
package net.doo.snap.persistence.cleanup;

import io.gallero.sdk.persistence.Page;
import io.gallero.sdk.persistence.PageFileStorage;
import java.io.IOException;
import javax.inject.Inject;

public class Cleaner {
    private final PageFileStorage pageFileStorage;

    @Inject
    public Cleaner(PageFileStorage pageFileStorage) {
        this.pageFileStorage = pageFileStorage;
    }

    public void cleanUpPagesData(Page[] pages) throws IOException {
        for (Page page : pages) {
            pageFileStorage.removePage(page.getPageId());
        }
    }
}

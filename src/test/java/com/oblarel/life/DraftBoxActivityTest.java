/*
 * Checks the home screen's draft tab against draft files written straight into the signed-in
 * user's draft folder. Each test starts an empty mock server, prepares the device and signs in
 * before saving a draft, because saveDraft reads the signed-in user's id to pick the folder. It
 * then opens the home screen on the draft tab and reads the list. The first test also clicks the
 * draft card and checks the editor intent that click starts. Both tests delete their draft at the
 * end.
 */
package com.oblarel.life;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.oblarel.R;
import com.oblarel.datacenter.UserCenter;
import com.oblarel.host.AppHost;
import com.oblarel.utility.LocalCache;
import com.oblarel.view.OblaRelActivity;
import com.oblarel.view.TestAccount;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;

import okhttp3.mockwebserver.MockWebServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DraftBoxActivityTest {

    /** Saves {@code json} as a draft of the signed-in user, in the file it returns. */
    static File saveDraft(String json) throws Exception {
        // One folder per user, named DRAFT_DIR with the local user id appended, so the draft
        // belongs to whichever user is signed in at the time.
        File folder = new File(LocalCache.DRAFT_DIR + UserCenter.getInstance(RuntimeEnvironment.getApplication()).getLocalUserId());
        folder.mkdirs();
        // The file name is fixed, so a second save for the same user overwrites the first instead
        // of adding a draft.
        File draft = new File(folder, "1700000000000");
        try (FileOutputStream out = new FileOutputStream(draft)) {
            out.write(json.getBytes("UTF-8"));
        }
        return draft;
    }

    /** Opens the home screen on its draft tab and returns the draft box shown there. */
    private static DraftBoxActivity openDraftTab() {
        OblaRelActivity home = (OblaRelActivity) AppHost.start(new Intent(RuntimeEnvironment.getApplication(), OblaRelActivity.class));
        // After the tab switch and a short wait, the tab's content is the current activity of the
        // home screen's local activity manager; the cast expects it to be the draft box.
        home.setCurrentTab("draft");
        AppHost.wait(500);
        return (DraftBoxActivity) home.getLocalActivityManager().getCurrentActivity();
    }

    @Test
    public void theDraftTabListsTheSavedStoryAndReopensItInTheEditor() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // This draft holds two JSON items: a text item with its description, then the trip it
        // belongs to.
        File draft = saveDraft("[{\"type\":1,\"description\":\"Morning at the lake\"},{\"id\":812,\"name\":\"Lakes\"}]");
        DraftBoxActivity drafts = openDraftTab();

        RecyclerView list = (RecyclerView) drafts.findViewById(R.id.rv_draft_list);
        // One draft gives two list entries, with the draft card at adapter position 1.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(1);
        assertEquals("Morning at the lake", ((TextView) card.itemView.findViewById(R.id.tv_draft_des)).getText().toString());
        card.itemView.findViewById(R.id.layout_draft_card).performClick();

        // The click starts the editor, passing the draft's file path and a from-draft flag as
        // extras.
        Intent editor = shadowOf(drafts).getNextStartedActivity();
        assertEquals(LifeStoryActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(draft.getPath(), editor.getStringExtra("draft_cache_path"));
        assertTrue(editor.getBooleanExtra("from_draft", false));
        server.shutdown();
        // Deleted so later tests that use the same folder start without it.
        draft.delete();
    }

    @Test
    public void aDraftHoldingOnlyItsTripIsListed() throws Exception {
        MockWebServer server = AppHost.serve(Collections.<String, String>emptyMap());
        AppHost.prepareDevice();
        TestAccount.signIn();
        // This draft holds only the trip item and no text, and it still gets a card, so the count
        // is again two.
        File draft = saveDraft("[{\"id\":812,\"name\":\"Lakes\"}]");
        DraftBoxActivity drafts = openDraftTab();

        assertEquals(2, ((RecyclerView) drafts.findViewById(R.id.rv_draft_list)).getAdapter().getItemCount());
        server.shutdown();
        draft.delete();
    }
}

/*
 * Builds one SummaryMessage with two comments and one like, renders its row through
 * SummaryMessageAdapter and checks each kind's count, sentence and layout visibility.
 */
package com.baidu.weipai.adapter;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.baidu.weipai.R;
import com.baidu.weipai.api.SummaryMessage;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SummaryMessageAdapterTest {

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowCountsEachKindAndHidesTheMissingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SummaryMessage m = new SummaryMessage(7);
        m.addUserComment("ann");
        m.addUserComment("bob");
        m.addUserLike("");
        SummaryMessageAdapter adapter = new SummaryMessageAdapter(Arrays.asList(m), activity);

        View row = adapter.getView(0, null, new ListView(activity));

        assertEquals(View.VISIBLE, row.findViewById(R.id.commentLay).getVisibility());
        assertEquals("2", text(row, R.id.txt_comment_cnt));
        // The sentence names the commenter added last, not the first one.
        assertEquals("bob等人评论了你的照片", text(row, R.id.txt_comment));
        assertEquals(View.VISIBLE, row.findViewById(R.id.likeLay).getVisibility());
        assertEquals("1", text(row, R.id.txt_like_cnt));
        // The only like was added with an empty name, and its sentence is built from the guest
        // string resource.
        assertEquals(activity.getString(R.string.guest) + "赞了你的照片", text(row, R.id.txt_like));
        // No reply was added, so the reply layout is expected to be gone.
        assertEquals(View.GONE, row.findViewById(R.id.replyLay).getVisibility());
    }
}

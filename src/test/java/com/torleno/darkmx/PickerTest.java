/*
 * Starts the file-open, file-save and folder pickers through MainActivity, takes the intent each
 * started, answers it through Robolectric's shadow activity, and checks both the intent the
 * activity built and the report the native side logs in reply. Each start returns a request code
 * whose low byte names the picker kind, and that whole code reappears in the report, so every
 * start is answered in turn before the next.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** File and folder pickers, answered as the system picker would. */
@RunWith(RobolectricTestRunner.class)
public class PickerTest {
    /**
     * Must be set before Answer runs, since Answer reads the activities this one started.
     */
    MainActivity m_Activity;

    /** Answers the picker that was started last; returns its intent. */
    Intent Answer(int resultCode, Intent data) {
        // Taking the next started intent consumes it, so each Answer pairs with one start call in
        // order; with none pending this throws a NullPointerException.
        Intent picker = shadowOf(m_Activity).getNextStartedActivityForResult().intent;
        shadowOf(m_Activity).receiveResult(picker, resultCode, data);
        return picker;
    }

    @Test
    public void pickersDeliverTheChosenAddresses() {
        m_Activity = Host.Start();
        // Multiple selection with two MIME types is expected to give the multi-file code.
        int rc = m_Activity.StartFileOpenSelect("", true, new ArrayList<>(List.of("image/png", "text/plain")));
        assertEquals(MainActivity.SAF_FILE_ID_MULTI_FILE, rc & 0xFF);
        ClipData clip = ClipData.newRawUri("", Uri.parse("content://docs/document/root%3Aa.txt"));
        clip.addItem(new ClipData.Item(Uri.parse("content://docs/document/root%3Ab.png")));
        Intent data = new Intent();
        data.setClipData(clip);
        Intent picker = Answer(Activity.RESULT_OK, data);
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        assertEquals(2, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES).length);
        // Several results come as ClipData; the report lists their addresses in clip order.
        assertEquals("OnFileSelectComplete " + rc + " [content://docs/document/root%3Aa.txt, content://docs/document/root%3Ab.png]", Host.LastReport());

        rc = m_Activity.StartFileOpenSelect("content://docs/tree/root%3A", false, new ArrayList<>(List.of("text/plain")));
        assertEquals(MainActivity.SAF_FILE_ID_FILE, rc & 0xFF);
        // A single result comes as the intent's data; a lone MIME type ends up as the picker
        // intent's type.
        picker = Answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/document/root%3Ac")));
        assertEquals("text/plain", picker.getType());
        assertEquals("OnFileSelectComplete " + rc + " [content://docs/document/root%3Ac]", Host.LastReport());

        rc = m_Activity.StartFileSaveSelect("", "new.txt", new ArrayList<>());
        picker = Answer(Activity.RESULT_CANCELED, null);
        assertEquals("new.txt", picker.getStringExtra(Intent.EXTRA_TITLE));
        // A cancelled picker with no data is reported as "null" after the code; the suggested name
        // went out as EXTRA_TITLE.
        assertEquals("OnFileSelectComplete " + rc + " null", Host.LastReport());

        rc = m_Activity.StartFolderSelect("");
        assertEquals(MainActivity.SAF_FILE_ID_FOLDER, rc & 0xFF);
        picker = Answer(Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/tree/root%3Adir")));
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        assertEquals("OnFolderSelectComplete " + rc + " content://docs/tree/root%3Adir", Host.LastReport());
        rc = m_Activity.StartFolderSelect("");
        Answer(Activity.RESULT_OK, new Intent());
        // A successful result without data is reported with an empty address after the code.
        assertEquals("OnFolderSelectComplete " + rc + " ", Host.LastReport());
    }
}

/*
 * Exercises the storage-access methods on MainActivity against a stub documents provider backed by
 * a temporary folder. Before each test the folder holds a.txt containing "hello" and an empty dir,
 * and the provider is registered on it. The tests build document URIs inside the tree for "root:"
 * and then check the return values, the files on disk, and the log entries that reach the core.
 * Where a call fails the tests expect 2 for a missing document and 1 for a document outside the
 * granted tree.
 */
package com.torleno.darkmx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import stubs.FolderDocumentsProvider;
import stubs.ShadowDetachableParcelFileDescriptor;

/** Documents, folder listing, kept permissions and watching, through the documents provider. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowDetachableParcelFileDescriptor.class)
public class DocumentsTest {
    /**
     * JUnit creates and deletes the folder for every test, so each one starts from the same two
     * entries.
     */
    @Rule
    public TemporaryFolder m_Folder = new TemporaryFolder();
    MainActivity m_Activity;
    /**
     * Every Doc URI is built under this tree, so the activity sees them as inside the granted
     * tree.
     */
    Uri m_Tree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:");

    String Doc(String id) {
        return DocumentsContract.buildDocumentUriUsingTree(m_Tree, id).toString();
    }

    @Before
    public void SetUp() throws Exception {
        // a.txt holds the five bytes of "hello", which is where the size 5 checked later comes
        // from.
        Files.writeString(m_Folder.newFile("a.txt").toPath(), "hello");
        m_Folder.newFolder("dir");
        FolderDocumentsProvider.Register(m_Folder.getRoot());
        m_Activity = Host.Start();
    }

    @Test
    public void documentsAreTestedCreatedRenamedMovedAndRemoved() {
        MainActivity a = m_Activity;
        assertEquals(0, a.SAFTestPath(Doc("root:a.txt")));
        assertEquals(2, a.SAFTestPath(Doc("root:none.txt")));
        // A document outside the granted tree is refused.
        Uri dirTree = DocumentsContract.buildTreeDocumentUri(FolderDocumentsProvider.AUTHORITY, "root:dir");
        // root:a.txt exists, but the URI is built under the tree of root:dir, so the result is 1,
        // not 0 or 2.
        assertEquals(1, a.SAFTestPath(DocumentsContract.buildDocumentUriUsingTree(dirTree, "root:a.txt").toString()));
        assertEquals("text/plain", a.SAFGetMime(Doc("root:a.txt")));
        assertEquals(Document.MIME_TYPE_DIR, a.SAFGetMime(Doc("root:dir")));
        assertEquals(2, a.SAFGetMime(Doc("root:none")));
        List<?> info = (List<?>) a.SAFGetInfo(Doc("root:a.txt"));
        // Index 1 of the info list is the size, 5, and index 3 holds the document flags.
        assertEquals(5L, info.get(1));
        assertTrue(((Long) info.get(3) & Document.FLAG_SUPPORTS_WRITE) != 0);
        assertEquals(2, a.SAFGetInfo(Doc("root:none")));

        assertEquals(0, a.SAFCreateDirectory(Doc("root:dir"), "sub"));
        assertTrue(new File(m_Folder.getRoot(), "dir/sub").isDirectory());
        assertEquals(2, a.SAFCreateDirectory(Doc("root:none"), "sub"));
        assertEquals(0, a.SAFRename(Doc("root:a.txt"), "b.txt"));
        // Once a.txt has been renamed, a second rename of it finds no document and returns 2.
        assertEquals(2, a.SAFRename(Doc("root:a.txt"), "c.txt"));
        // A rename whose new name is already taken by dir fails with 2.
        assertEquals(2, a.SAFRename(Doc("root:b.txt"), "dir"));
        assertEquals(0, a.SAFMove(Doc("root:b.txt"), Doc("root:"), Doc("root:dir")));
        // The provider refuses to move a folder into the folder that already holds it.
        assertEquals(2, a.SAFMove(Doc("root:dir/sub"), Doc("root:dir"), Doc("root:dir")));
        assertTrue(new File(m_Folder.getRoot(), "dir/b.txt").isFile());
        // Removing dir deletes it along with everything inside it, including the moved b.txt and
        // sub.
        assertEquals(0, a.SAFRemove(Doc("root:dir")));
        assertFalse(new File(m_Folder.getRoot(), "dir").exists());
        assertEquals(2, a.SAFRemove(Doc("root:dir")));
    }

    long Open(String id, int flags) {
        // substring(5) strips the five-character "root:" prefix, so "root:new.bin" passes
        // "new.bin" as the name under the root parent.
        return m_Activity.OpenSAFContent(Doc(id), Doc("root:"), id.substring(5), "", flags, 0);
    }

    /** The file behind a descriptor that OpenSAFContent handed out, opened again without truncating. */
    static RandomAccessFile Fd(long fd) throws Exception {
        // A real descriptor lies between 0 and 2^32 - 1; results at 2^32 and above carry something
        // else and are compared raw in the test below.
        assertTrue(fd >= 0 && fd < 0x100000000L);
        // Reopening by its /proc/self/fd path in "rw" mode reaches the same file without
        // truncating it, so the test can read what the opened descriptor leads to.
        return new RandomAccessFile("/proc/self/fd/" + fd, "rw");
    }

    static String ReadAll(long fd) throws Exception {
        try (RandomAccessFile f = Fd(fd)) {
            byte[] b = new byte[(int) f.length()];
            f.readFully(b);
            return new String(b);
        }
    }

    static void Write(long fd, String s) throws Exception {
        try (RandomAccessFile f = Fd(fd)) {
            // The write starts at offset 0 and does not cut the file, so "J" written over "hello"
            // leaves "Jello".
            f.write(s.getBytes());
        }
    }

    @Test
    public void openSAFContentFollowsItsFlagsAndModes() throws Exception {
        // These four opens return values of 2^32 and above rather than descriptors; new.bin gives
        // the same value under flags 0x80 and 0 while it does not exist.
        assertEquals(0x100000015L, Open("root:dir", 0x40));
        assertEquals(0x100000011L, Open("root:a.txt", 0x80));
        assertEquals(0x100000002L, Open("root:new.bin", 0x80));
        assertEquals(0x100000002L, Open("root:new.bin", 0));
        // Only flags 0x41 make new.bin appear, and the later read shows the written bytes.
        Write(Open("root:new.bin", 0x41), "created");
        assertEquals("created", ReadAll(Open("root:new.bin", 0)));
        Write(Open("root:a.txt", 0x01), "J");
        assertEquals("Jello", ReadAll(Open("root:a.txt", 0x00)));
        // Writing "wt" over "Jello" would leave "wtllo" without truncation; reading back only "wt"
        // shows that with 0x1000 added the file is emptied on open.
        Write(Open("root:a.txt", 0x1001), "wt");
        assertEquals("wt", ReadAll(Open("root:a.txt", 0x02)));
        Write(Open("root:a.txt", 0x1002), "r");
        // Flags 0x02 open the same file for reading, and "r" replaced the old content completely.
        assertEquals("r", ReadAll(Open("root:a.txt", 0x1002 & ~0x1000)));
        // A path that the provider does not know is created under the parent, and what opens is
        // the document that the provider made.
        Write(m_Activity.OpenSAFContent(DocumentsContract.buildDocumentUri(FolderDocumentsProvider.AUTHORITY, "guess").toString(), Doc("root:"), "made.bin", "", 0x41, 0), "made");
        assertEquals("made", Files.readString(new File(m_Folder.getRoot(), "made.bin").toPath()));
    }

    @Test
    public void folderListingSkipsDotNamesAndContinuesAcrossCalls() throws Exception {
        // Two dot-prefixed names and one plain file are added, making five entries in the root.
        for (String n : new String[] {".hidden", "..x", "b.txt"})
            m_Folder.newFile(n);
        MainActivity a = m_Activity;
        Cursor c = (Cursor) a.OpenSAFDirectory(DocumentsContract.buildChildDocumentsUriUsingTree(m_Tree, "root:").toString(), false);
        List<String> names = new ArrayList<>();
        // Each call returns at most two names and continues where the previous one ended; an empty
        // list means the listing is over.
        for (List<String> part; !(part = a.GetSAFDirectoryFiles(c, 2, false)).isEmpty(); names.addAll(part))
            assertTrue(part.size() <= 2);
        a.CloseSAFDirectory(c);
        names.sort(null);
        assertEquals(List.of("root:a.txt", "root:b.txt", "root:dir"), names);

        c = (Cursor) a.OpenSAFDirectory(DocumentsContract.buildChildDocumentsUriUsingTree(m_Tree, "root:").toString(), true);
        // With the second flag true the dot-prefixed names are listed as well, and each of the
        // five entries takes four slots.
        List<Object> full = a.GetSAFDirectoryFilesFull(c, 10, true);
        a.CloseSAFDirectory(c);
        assertEquals(5 * 4, full.size());
        int i = full.indexOf("root:a.txt");
        // Each entry starts with its id, followed by its MIME type and its size.
        assertEquals(List.of("text/plain", 5L), full.subList(i + 1, i + 3));
        // A folder that does not exist returns the code 2 instead of a cursor.
        assertEquals(2, a.OpenSAFDirectory(DocumentsContract.buildChildDocumentsUriUsingTree(m_Tree, "root:none").toString(), false));
    }

    @Test
    public void permissionsAreKeptAndDocumentsWatched() {
        MainActivity a = m_Activity;
        // At most 512 permissions can be kept.
        assertEquals(512, a.SAFGetRetainedPermsLimit());
        a.SAFAddRetainedPerm(m_Tree.toString());
        assertEquals(List.of(m_Tree.toString()), a.SAFGetRetainedPerms());
        a.SAFRemoveRetainedPerm(m_Tree.toString());
        assertTrue(a.SAFGetRetainedPerms().isEmpty());

        // The number 77 passed in comes back in every change report, so the core can tell which
        // watch fired.
        Object h = a.ObserveSAFContent(m_Tree.toString(), 77);
        Uri child = Uri.parse(Doc("root:a.txt"));
        a.getContentResolver().notifyChange(child, null);
        Host.Idle(0);
        // A change to a child document is reported, which shows that the watch on the tree also
        // covers its descendants.
        assertTrue(Host.Log().contains("OnSAFContentChanged " + child + " 77"));
        a.UnobserveSAFContent(h);
        // Passing null to UnobserveSAFContent is tolerated.
        a.UnobserveSAFContent(null);
        int n = Host.Log().size();
        a.getContentResolver().notifyChange(child, null);
        Host.Idle(0);
        // After the watch is removed, a change adds nothing to the log.
        assertEquals(n, Host.Log().size());
    }
}

/*
 * Robolectric tests drive the documents tab on phone and tablet layouts, in German unless a test
 * sets another language, against the JSON data held in host.server. Each test makes a fresh
 * AppHost and may edit that data before logging in. It then shows the tab through showDocuments,
 * which sets the shared fields host, main and list that every helper reads. The helpers scroll the
 * expandable list to reach rows, because only rows on screen exist as child views, and read row
 * texts, unread marks and tab badges from them. The assertions check the list contents, which
 * screen or pane a tap opens, the read flag on the server, sharing through a chooser, and
 * generated documents picked by date.
 */
package ch.alredex.android.documents;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.loader.app.LoaderManager;

import ch.alredex.android.AppHost;
import ch.alredex.android.MainActivity;
import ch.alredex.android.R;
import ch.alredex.android.helper.GenericFileProvider;
import ch.alredex.android.phone.documents.DocumentActivity;
import ch.alredex.android.phone.documents.GeneratedDocumentActivity;

import com.github.barteksc.pdfviewer.PDFView;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 25-27: document list, opening/marking read/sharing, generated documents by date. */
@RunWith(AppHost.Runner.class)
@Config(qualifiers = "de")
public class DocumentsJobsTest {

    /**
     * The qualifier string repeats the language, so tests that replace the class-wide qualifier
     * with this one still run in German.
     */
    private static final String TABLET = "de-sw600dp-land";

    /**
     * These fields are set by openDocuments or showDocuments, and every list helper reads main and
     * list, so a test must show the documents before it calls any helper.
     */
    private AppHost host;
    private MainActivity main;
    private ExpandableListView list;

    /** Logs anna in and opens the documents tab until its list shows. */
    private void openDocuments(int tab) {
        // Tests that change the server data before login create the host themselves and call
        // showDocuments directly instead of this method.
        host = new AppHost();
        showDocuments(tab);
    }

    private void showDocuments(int tab) {
        main = host.logIn("anna", "Anna-2026");
        main.findViewById(tab).performClick();
        list = main.findViewById(R.id.document_listview);
        // The list must be visible and hold rows before the groups can be expanded by scrolling.
        host.runUntil("document list", () -> list.getVisibility() == View.VISIBLE && list.getChildCount() > 0);
        // the list opens a group when it first shows its header: scroll down as a user would
        host.runUntil("both groups open", () -> {
            // getCount is read again on each round, so the selection follows the end of the list
            // as it grows when the first group opens, until group 1 is expanded too.
            list.setSelection(list.getCount() - 1);
            return list.isGroupExpanded(1);
        });
    }

    /** Scrolls the list until the row at that flat position shows, and returns the row. */
    private View show(int flat) {
        // setSelection only asks for a scroll, and the wait lets layout run. getChildAt takes an
        // index among the visible children, so if rows 4 to 9 are on screen, flat position 6 is
        // child 2.
        list.setSelection(flat);
        host.runUntil("row " + flat, () -> flat >= list.getFirstVisiblePosition() && flat <= list.getLastVisiblePosition());
        return list.getChildAt(flat - list.getFirstVisiblePosition());
    }

    private void tap(int group, int child) {
        // Flat positions count group headers as rows. With four personal documents, header 0 is
        // flat 0, its children are flat 1 to 4, header 1 is flat 5, so tap(1, 0) clicks flat 6.
        int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
        // The click goes through the row view that is on screen, with id 0, so the list's item
        // listener gets a real row.
        list.performItemClick(show(flat), flat, 0);
    }

    /** The row texts without the dates, scrolling through the list. */
    private List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // The loop runs over every flat position and scrolls to each one, because rows that
            // are off screen have no views to read.
            rows.addAll(AppHost.texts(show(i)));
        }
        // matches needs the whole text to fit, so "31.12.2025" is dropped while "Vorsorgeausweis
        // 2025" stays.
        rows.removeIf(t -> t.matches("\\d\\d\\.\\d\\d\\.\\d{4}"));
        return rows;
    }

    /** The titles of the rows that carry the unread mark, scrolling through the list. */
    private List<String> unread() {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Rows without a document_title view, such as group headers if they lack one, give
            // null and are skipped.
            TextView title = show(i).findViewById(R.id.document_title);
            // Compound drawables come as left, top, right, bottom, so index 2 is a drawable at the
            // right of the title, which these tests read as the unread mark.
            if (title != null && title.getCompoundDrawables()[2] != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    /** The phone's document screen, once it shows its PDF. */
    private DocumentActivity shownDocument() {
        // The activity can be missing on early rounds, so the visibility check only runs once
        // current returns a screen.
        host.runUntil("document shown", () -> host.current(DocumentActivity.class) != null
                && host.current(DocumentActivity.class).findViewById(R.id.document_pdfview).getVisibility() == View.VISIBLE);
        return host.current(DocumentActivity.class);
    }

    private List<String> badge(int tab) {
        // These are all texts under the tab's view, for example ["Dokumente", "3"], or
        // ["Dokumente"] alone once nothing is unread.
        return AppHost.texts(main.findViewById(tab));
    }

    private boolean markedRead(String id) {
        // The first person in the server data is the one these tests call anna. Its "read" array
        // holds the ids the server has recorded as read, compared here as JSON strings.
        JsonObject anna = host.server.data.getAsJsonArray("persons").get(0).getAsJsonObject();
        return anna.getAsJsonArray("read").contains(new JsonPrimitive(id));
    }

    private JsonObject annasDocument(int index) {
        // This is the entry at that index of "dokumente" in the first plan of the first person.
        // Tests change it before the list loads, so the app sees the change.
        return host.server.data.getAsJsonArray("persons").get(0).getAsJsonObject().getAsJsonArray("plans")
                .get(0).getAsJsonObject().getAsJsonArray("dokumente").get(index).getAsJsonObject();
    }

    /** The last activity intent the app started since the last look. */
    private static Intent started() {
        Intent last = null;
        // The loop drains the shadow's queue of started intents and keeps the newest. Each call
        // therefore also clears older intents, which is why tests call it once before the tap they
        // want to inspect. It returns null when nothing was started.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            last = i;
        }
        return last;
    }

    private static String text(File file) {
        try {
            // ISO-8859-1 maps each byte to exactly one char, so any PDF decodes without error and
            // plain text inside it can be found with contains.
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
        } catch (java.io.IOException e) {
            // The unchecked wrapper lets this method be called inside the lambdas given to
            // runUntil.
            throw new java.io.UncheckedIOException(e);
        }
    }

    /** The visible text view showing exactly text at or below root, or null. */
    private static TextView findText(View root, String text) {
        // Hidden subtrees are skipped, so an action item that is not shown does not count. The
        // search is depth-first and returns the first match in child order.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps "Teilen" in the action bar and checks the chooser hands out the shown PDF file. */
    private void assertSharesPdf(Activity activity, File shown) {
        // FileProvider keeps its roots per authority statically, from an earlier test's cache dir
        try {
            // sCache is a private static map inside the androidx FileProvider. Clearing it makes
            // the next share build its roots from this test's directories; if the field cannot be
            // found, the AssertionError fails the test.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        View decor = activity.getWindow().getDecorView();
        host.runUntil("share item", () -> findText(decor, "Teilen") != null);
        // Earlier intents are drained here, so the started call after the click returns the
        // chooser from this click alone.
        started();
        findText(decor, "Teilen").performClick();
        Intent chooser = started();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the SEND intent, and the type and the read grant are checked on that
        // inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("application/pdf", send.getType());
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The provider for the shared uri's authority is created with its metadata, so the query
        // below reaches it.
        Robolectric.buildContentProvider(GenericFileProvider.class).create(activity.getPackageManager()
                .resolveContentProvider(uri.getAuthority(), PackageManager.GET_META_DATA));
        // The display name and size must match the shown file, which ties the shared uri to the
        // PDF on screen.
        try (Cursor file = activity.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(shown.getName(), file.getString(file.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            assertEquals(shown.length(), file.getLong(file.getColumnIndex(OpenableColumns.SIZE)));
        }
    }

    private static void pickDate(DialogFragment dialog, int year, int month, int day) {
        // The month uses Calendar's zero-based constants, as the callers pass Calendar.JUNE.
        AppHost.find(dialog.getDialog().getWindow().getDecorView(), DatePicker.class).updateDate(year, month, day);
        // Pressing the positive button delivers the date to the app, just as a user's OK would.
        AppHost.press(dialog, android.content.DialogInterface.BUTTON_POSITIVE);
    }

    // ---------------------------------------------------------------- job 25

    @Test
    public void listShowsArchiveGeneratedAndGeneralDocumentsWithUnreadBadgeOnPhone() {
        // The expected rows are the two group headers, each followed by its children, with dates
        // removed. The badge count of 3 equals the three unread titles.
        openDocuments(R.id.navigation_documents_phone);
        assertEquals(Arrays.asList("Persönliche Dokumente", "Vorsorgeausweis", "Kontoauszug", "Vorsorgeausweis 2025",
                "Bestätigung Einkauf 2022", "Allgemeine Dokumente", "Vorsorgereglement 2026", "Merkblatt Einkauf",
                "Formular Adressänderung"), rows());
        assertEquals(Arrays.asList("Vorsorgeausweis 2025", "Merkblatt Einkauf", "Formular Adressänderung"), unread());
        assertEquals(Arrays.asList("Dokumente", "3"), badge(R.id.navigation_documents_phone));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void listShowsArchiveGeneratedAndGeneralDocumentsWithUnreadBadgeOnTablet() {
        openDocuments(R.id.navigation_documents);
        assertEquals(Arrays.asList("Persönliche Dokumente", "Vorsorgeausweis", "Kontoauszug", "Vorsorgeausweis 2025",
                "Bestätigung Einkauf 2022", "Allgemeine Dokumente", "Vorsorgereglement 2026", "Merkblatt Einkauf",
                "Formular Adressänderung"), rows());
        assertEquals(Arrays.asList("Vorsorgeausweis 2025", "Merkblatt Einkauf", "Formular Adressänderung"), unread());
        assertEquals(Arrays.asList("Dokumente", "3"), badge(R.id.navigation_documents));
        // The tablet's detail pane shows its prompt until a document is chosen.
        assertTrue(AppHost.texts(main.findViewById(R.id.pdf_document_layout)).contains("Wählen Sie ein Dokument aus."));
    }

    // ---------------------------------------------------------------- job 26

    @Test
    public void openMarkReadAndSharePdfOnPhone() {
        openDocuments(R.id.navigation_documents_phone);
        // Child 2 of group 0 is "Vorsorgeausweis 2025", which is id 1001 on the server.
        tap(0, 2);
        // The phone lowers the badge right after the tap, with no wait. The tablet tests wait for
        // the server instead.
        assertEquals(Arrays.asList("Dokumente", "2"), badge(R.id.navigation_documents_phone));
        DocumentActivity document = shownDocument();
        assertEquals("Vorsorgeausweis 2025", document.getSupportActionBar().getTitle());
        File pdf = ((PDFView) document.findViewById(R.id.document_pdfview)).getFile();
        assertTrue(text(pdf).contains("Vorsorgeausweis per 1.1.2025"));
        host.runUntil("marked read on the server", () -> markedRead("1001"));
        assertSharesPdf(document, pdf);
    }

    @Test
    @Config(qualifiers = TABLET)
    public void openMarkReadAndSharePdfOnTablet() {
        // On the tablet the PDF opens in main's own pane, not in a new activity.
        openDocuments(R.id.navigation_documents);
        tap(0, 2);
        PDFView pdf = main.findViewById(R.id.document_pdfview);
        host.runUntil("document shown", () -> pdf.getVisibility() == View.VISIBLE && pdf.getFile() != null);
        assertTrue(text(pdf.getFile()).contains("Vorsorgeausweis per 1.1.2025"));
        host.runUntil("marked read", () -> markedRead("1001") && badge(R.id.navigation_documents).contains("2"));
        assertEquals(Arrays.asList("Merkblatt Einkauf", "Formular Adressänderung"), unread());
        assertSharesPdf(main, pdf.getFile());

        // a document that fails to download is not shared in place of the one before
        host.server.data.getAsJsonObject("generalDocuments").getAsJsonArray("de").get(0).getAsJsonObject().addProperty("file", "gone.pdf");
        tap(1, 0);
        host.runUntil("download error", () -> AppHost.shown(main, "ERROR_DOWNLOADING_DOCUMENT_TAG") != null);
        // Once the error shows, there must be no visible share item, so the previous PDF cannot be
        // shared in its place.
        assertNull(findText(main.getWindow().getDecorView(), "Teilen"));
    }

    /** General documents come in the app's language, each with its own file. */
    @Test
    @Config(qualifiers = "fr")
    public void openGeneralDocumentInFrenchOnPhone() {
        openDocuments(R.id.navigation_documents_phone);
        // With French qualifiers, the first general document shows the French title and a file
        // with French text.
        tap(1, 0);
        DocumentActivity document = shownDocument();
        assertEquals("Règlement de prévoyance 2026", document.getSupportActionBar().getTitle());
        assertTrue(text(((PDFView) document.findViewById(R.id.document_pdfview)).getFile()).contains("valable"));
    }

    // ---------------------------------------------------------------- job 27

    @Test
    public void generatedDocumentForAChosenDateOnPhone() {
        host = new AppHost();
        // without an insurance start the date dialog has no lower bound
        host.server.data.getAsJsonArray("persons").get(0).getAsJsonObject().getAsJsonArray("plans").get(0)
                .getAsJsonObject().getAsJsonObject("basicData").remove("versicherungsbeginnDat");
        // showDocuments is called directly so that the edited server data is what the app loads.
        showDocuments(R.id.navigation_documents_phone);
        // Child 0 of group 0 is the generated "Vorsorgeausweis", which opens a
        // GeneratedDocumentActivity on the phone.
        tap(0, 0);
        host.runUntil("generated document", () -> host.current(GeneratedDocumentActivity.class) != null
                && host.current(GeneratedDocumentActivity.class).findViewById(R.id.generated_document_change).getVisibility() == View.VISIBLE);
        GeneratedDocumentActivity generated = host.current(GeneratedDocumentActivity.class);
        TextView per = generated.findViewById(R.id.generated_document_per);
        assertTrue(per.getText().toString().startsWith("Vorsorgeausweis per "));
        generated.findViewById(R.id.generated_document_change).performClick();
        host.runUntil("date dialog", () -> AppHost.shown(generated, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG") != null);
        // The certificate keeps any day picked, so 30 June 2024 shows as 30.06.2024. The statement
        // later in this test turns a day into a year end instead.
        pickDate(AppHost.shown(generated, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG"), 2024, Calendar.JUNE, 30);
        host.runUntil("document per 30.06.2024", () -> per.getText().toString().equals("Vorsorgeausweis per 30.06.2024"));
        PDFView pdf = generated.findViewById(R.id.pdfview);
        host.runUntil("new pdf", () -> text(pdf.getFile()).contains("Vorsorgeausweis per 30.06.2024"));
        assertSharesPdf(generated, pdf.getFile());

        // turning the device keeps the statement dialog's year ends and its answer to the screen
        generated.finish();
        // Child 1 of group 0 is the yearly "Kontoauszug".
        tap(0, 1);
        host.runUntil("statement", () -> host.current(GeneratedDocumentActivity.class) != null
                && host.current(GeneratedDocumentActivity.class).findViewById(R.id.generated_document_change).getVisibility() == View.VISIBLE);
        host.current(GeneratedDocumentActivity.class).findViewById(R.id.generated_document_change).performClick();
        host.runUntil("date dialog", () -> AppHost.shown(host.current(GeneratedDocumentActivity.class), "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG") != null);
        // recreate rebuilds the activity, as a rotation would. The dialog must come back on the
        // new instance and still answer it: 15.06.2023 becomes 31.12.2023.
        GeneratedDocumentActivity turned = host.recreate(host.current(GeneratedDocumentActivity.class));
        host.runUntil("date dialog again", () -> AppHost.shown(turned, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG") != null);
        pickDate(AppHost.shown(turned, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG"), 2023, Calendar.JUNE, 15);
        TextView turnedPer = turned.findViewById(R.id.generated_document_per);
        host.runUntil("statement per 31.12.2023", () -> turnedPer.getText().toString().equals("Kontoauszug per 31.12.2023"));
    }

    @Test
    @Config(qualifiers = TABLET)
    public void generatedDocumentForAYearEndOnTablet() {
        openDocuments(R.id.navigation_documents);
        tap(0, 1);
        View change = main.findViewById(R.id.generated_document_change);
        host.runUntil("generated document", () -> change.isShown());
        // The generated document pane replaces the PDF pane, which goes GONE.
        assertEquals(View.GONE, main.findViewById(R.id.pdf_document_layout).getVisibility());
        change.performClick();
        host.runUntil("date dialog", () -> AppHost.shown(main, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG") != null);
        // documents for past years only take year ends: any day picked becomes December 31
        pickDate(AppHost.shown(main, "GENERATED_DOCUMENT_CHANGE_DATE_DIALOG"), 2023, Calendar.JUNE, 15);
        TextView per = main.findViewById(R.id.generated_document_per);
        host.runUntil("document per 31.12.2023", () -> per.getText().toString().equals("Kontoauszug per 31.12.2023"));
        PDFView pdf = main.findViewById(R.id.pdfview);
        // The reloaded PDF names the year of the picked year end.
        host.runUntil("new pdf", () -> text(pdf.getFile()).contains("Kontoauszug 2023"));
        assertSharesPdf(main, pdf.getFile());
    }

    // ---------------------------------------------------------------- rules

    /** The extension comes from the file name (last dot, any case), else from the path. */
    @Test
    public void extensionFromFileNameOrPathChoosesTheViewerOnPhone() {
        host = new AppHost();
        // The last dot gives "PDF", and the extras below show it arrives as "pdf".
        annasDocument(0).addProperty("filename", "Ausweis.2025.PDF");
        // an archive document has no path: another file type also loads from the archive
        annasDocument(1).addProperty("filename", "Einkauf_2022.jpg");
        showDocuments(R.id.navigation_documents_phone);
        // Intents from the login and list screens are drained first, so each started call below
        // sees only the tap before it.
        started();

        tap(0, 2);
        Intent elo = started();
        assertEquals(DocumentActivity.class.getName(), elo.getComponent().getClassName());
        // Archive documents go to DocumentActivity with the archive flag and an id built from the
        // document, here "ELO-1001-2025".
        assertTrue(elo.getBooleanExtra(DocumentActivity.ELO_DOCUMENT, false));
        assertEquals("ELO-1001-2025", elo.getStringExtra(DocumentActivity.CHOOSED_ID));
        assertEquals("pdf", elo.getStringExtra(DocumentActivity.EXTENSION));
        tap(0, 3);
        // The jpg file name still opens from the archive, with its own id.
        assertEquals("ELO-1002-2022", started().getStringExtra(DocumentActivity.CHOOSED_ID));

        tap(1, 1);
        Intent general = started();
        assertEquals(DocumentActivity.class.getName(), general.getComponent().getClassName());
        assertTrue(general.getBooleanExtra(DocumentActivity.GENERAL_DOCUMENT, false));
        // A general PDF is handed over by file path instead of by archive id.
        assertTrue(general.getStringExtra(DocumentActivity.FILEPATH).endsWith("/Merkblatt_Einkauf.pdf"));

        tap(1, 2);
        Intent outside = started();
        // A general html document is not shown in the app; it goes out as ACTION_VIEW on its url.
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.getData().toString().endsWith("/G-3/Adressaenderung.html"));
        // All three unread documents have now been tapped, so the badge has no count left, with no
        // wait on the phone.
        assertEquals(Arrays.asList("Dokumente"), badge(R.id.navigation_documents_phone));
        assertEquals(AppHost.BROWSER, main.getPackageManager().resolveActivity(outside, 0).activityInfo.packageName);
        host.runUntil("html marked read", () -> markedRead("G-3"));
        assertFalse(unread().contains("Formular Adressänderung"));

        // with no app for the file type, as on a device, the tap opens nothing
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main.getPackageManager()).deletePackage(AppHost.BROWSER);
        tap(1, 2);
        assertEquals(null, started());
    }

    /** Group 0 with a url generates, group 0 without one loads from the archive, group 1 downloads. */
    @Test
    @Config(qualifiers = TABLET)
    public void groupAndUrlChooseTheLoaderOnTablet() {
        host = new AppHost();
        // an archive document has no path: another file type also loads from the archive
        annasDocument(1).addProperty("filename", "Einkauf_2022.jpg");
        showDocuments(R.id.navigation_documents);
        // Both panes are kept so each tap can check which one is shown.
        View generatedPane = main.findViewById(R.id.documents_generated_document_fragment);
        View pdfPane = main.findViewById(R.id.pdf_document_layout);

        tap(0, 0);
        PDFView generatedPdf = main.findViewById(R.id.pdfview);
        // A group 0 document with a url is generated, and its PDF text carries the date it was
        // generated for.
        host.runUntil("generated", () -> generatedPdf.getFile() != null && text(generatedPdf.getFile()).contains("Vorsorgeausweis per"));
        assertTrue(generatedPane.isShown());
        assertFalse(pdfPane.isShown());

        tap(1, 1);
        PDFView pdf = main.findViewById(R.id.document_pdfview);
        // A group 1 document downloads into the PDF pane, which hides the generated pane.
        host.runUntil("general", () -> pdf.getFile() != null && pdf.isShown());
        assertTrue(text(pdf.getFile()).contains("Merkblatt Einkauf"));
        assertFalse(generatedPane.isShown());
        host.runUntil("general marked read", () -> markedRead("G-2"));
        tap(0, 3);
        // Child 3 of group 0 loads from the archive even with a jpg name, and its text holds the
        // purchase amount.
        host.runUntil("archive document", () -> pdf.getFile() != null && text(pdf.getFile()).contains("CHF 15'000"));

        started();
        tap(1, 2);
        Intent outside = started();
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertTrue(outside.getData().toString().endsWith("/G-3/Adressaenderung.html"));

        // without an app that opens it, the tap starts nothing
        shadowOf(main.getPackageManager()).clearIntentFilterForActivity(new android.content.ComponentName(AppHost.BROWSER, AppHost.BROWSER + ".Main"));
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        tap(1, 2);
        assertNull(started());
    }

    /** On the tablet a document turns read only when the server confirms it. */
    @Test
    @Config(qualifiers = TABLET)
    public void documentStaysUnreadWhenTheServerRefusesTheReadFlagOnTablet() {
        openDocuments(R.id.navigation_documents);
        // The id is changed after the list has loaded, so the server's data no longer matches the
        // document the app shows.
        annasDocument(0).addProperty("docuIntlId", "unknown-to-the-server");
        tap(0, 2);
        PDFView pdf = main.findViewById(R.id.document_pdfview);
        // The wait also needs the loaders to have stopped, so the read request has finished before
        // the test checks that it did nothing.
        host.runUntil("document shown", () -> pdf.getFile() != null
                && !LoaderManager.getInstance(main).hasRunningLoaders());
        assertFalse(markedRead("1001"));
        assertTrue(unread().contains("Vorsorgeausweis 2025"));
        // With no confirmation, the badge keeps its count of 3.
        assertEquals(Arrays.asList("Dokumente", "3"), badge(R.id.navigation_documents));
    }
}

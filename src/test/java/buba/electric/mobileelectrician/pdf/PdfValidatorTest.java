package buba.electric.mobileelectrician.pdf;

import static org.junit.Assert.assertFalse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/**
 * Under Robolectric PdfRenderer has no PDF engine, so only the refusals can run here: a file the
 * renderer cannot open and a missing file both make the book "not readable".
 */
@RunWith(RobolectricTestRunner.class)
public class PdfValidatorTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void refusesUnreadableAndMissingFiles() throws Exception {
        File text = folder.newFile("notes.pdf");
        Files.write(text.toPath(), "not a pdf".getBytes("UTF-8"));
        assertFalse(PdfValidator.openPdf(text.getAbsolutePath()));
        assertFalse(PdfValidator.openPdf(new File(folder.getRoot(), "missing.pdf").getAbsolutePath()));
    }
}

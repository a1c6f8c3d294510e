/*
 * Reports whether a file can be opened by the platform PDF renderer. It opens the file read-only,
 * builds a renderer on it, then closes both. It returns true only if opening and closing all
 * succeed. The descriptor and renderer are kept in static fields that every call shares.
 */
package buba.electric.mobileelectrician.pdf;

import android.annotation.TargetApi;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfValidator {

    private static ParcelFileDescriptor fileDescriptor;
    private static PdfRenderer renderer; //<------ Renderer class (API 21+)

    /* Close renderer and file descriptor */
    private static void closeRenderer() throws IOException {
        if(renderer != null){
            renderer.close();
        }
        // Runs only after a successful open, so the descriptor is set by then.
        fileDescriptor.close();
    }

    /* Close file descriptor, ignoring close errors */
    private static void closeDescriptorQuietly() {
        if(fileDescriptor != null){
            try {
                fileDescriptor.close();
            } catch (IOException ignored) {
            }
        }
    }

    @TargetApi(21)
    public static boolean openPdf(String fileName){
        boolean isValid = false;
        File file = new File(fileName);
        try {
            // Create parcel descriptor (API 21+)
            fileDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // Create PDF renderer (API 21+)
            renderer = new PdfRenderer(fileDescriptor);
        } catch (IOException e) {
            e.printStackTrace();
            // If the renderer failed after the descriptor opened, this releases the file before
            // reporting it invalid.
            closeDescriptorQuietly();
            return isValid;
        }
        catch (Exception e) {
            e.printStackTrace();
            closeDescriptorQuietly();
            return isValid;
        }
        // A failure while closing also leaves the result false.
        try {
            closeRenderer();
            isValid = true;
        } catch (IOException e) {
        }
        return isValid;
    }
}

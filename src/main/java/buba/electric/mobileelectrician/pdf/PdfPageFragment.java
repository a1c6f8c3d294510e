package buba.electric.mobileelectrician.pdf;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.Service;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.pdf.PdfRenderer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import buba.electric.mobileelectrician.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class PdfPageFragment extends Fragment {

    private String fileName;
    private int pageIndex;
    private int maxBitmapSize;
    private TouchImageView imageView;
    private boolean barVisible = true;
    private PdfRenderer pdfRenderer; //<------ Renderer class (API 21+)
    private PdfRenderer.Page currentPage;

    /**
     * Gives the height that keeps the aspect ratio when the width becomes maxWidth. For example,
     * width 612, height 792 and maxWidth 1080 give a scale of -76.47%, so the height is 792 +
     * 605.6, truncated to 1397.
     */
    private int scaleHeight(int maxWidth, int width, int height){
        float scale = ((float) width - maxWidth) / width * 100;
        return (int) (height - (height / 100f) * scale);
    }

    /* Fill the bitmap with white, copying it first if it is immutable */
    private Bitmap drawOnWhite(Bitmap bitmap) {
        // If bitmap is immutable
        if (!bitmap.isMutable()) {
            // Copy to a mutable version
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        // Create a paint to add filters on bitmap
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Create a temporary canvas to draw over
        Canvas canvas = new Canvas(bitmap);
        // Fill it with white color
        canvas.drawColor(Color.WHITE);
        // Draw the bitmap onto the canvas
        canvas.drawBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), paint);
        // Return modified bitmap
        return bitmap;
    }

    /**
     * The keys "page" and "file" must match the ones read back when the fragment is created.
     */
    public static PdfPageFragment newInstance(int page, String fileName) {
        PdfPageFragment pdfPageFragment = new PdfPageFragment();
        Bundle args = new Bundle();
        args.putInt("page", page);
        args.putString("file", fileName);
        pdfPageFragment.setArguments(args);
        return pdfPageFragment;
    }

    /* Close current page and renderer */
    private void closeRenderer() throws IOException {
        // The page is closed before the renderer because PdfRenderer refuses to close while a page
        // is open.
        if (null != currentPage) {
            currentPage.close();
        }
        if (null != pdfRenderer) {
            pdfRenderer.close();
        }
    }

    /**
     * Any exception here is ignored, so a tap never ends in a crash.
     */
    private void hideActionBar() {
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
        } catch (Exception e){
        }
    }

    private void showActionBar() {
        try {
            ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        } catch (Exception e){
        }
    }

    private int getMaxBitmapSize() {
        ActivityManager activityManager = (ActivityManager) getActivity().getSystemService(Service.ACTIVITY_SERVICE);
        // Memory class is in megabytes. At 16 or less the width is 640 px, otherwise 1080. An
        // ARGB_8888 bitmap takes 4 bytes per pixel, so 1080 x 1397 is about 6 MB.
        if (activityManager.getMemoryClass() <= 16){
            return 640;
        } else {
            return 1080;
        }
    }

    /**
     * True when write-storage permission is missing or external storage is not mounted; opening
     * and rendering are then skipped.
     */
    private boolean lacksStorageAccess() {
        boolean permissionGranted = (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED);
        if (!permissionGranted || !Environment.getExternalStorageState()
                .equals(Environment.MEDIA_MOUNTED)) {
            return true;
        }
        return false;
    }

    private void openRenderer() throws IOException {
        try {
            // the PDF file
            File file = new File(fileName);
            // This is the PdfRenderer we use to render the PDF.
            ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
            // The renderer takes ownership of the descriptor and closes it when the renderer is
            // closed. A missing file leaves pdfRenderer null, and other IOExceptions reach the
            // caller.
            try {
                pdfRenderer = new PdfRenderer(descriptor);
            } catch (IOException e) {
                descriptor.close();
                throw e;
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (lacksStorageAccess()) {
            return null;
        }
        ViewGroup rootView = (ViewGroup) inflater.inflate(
                R.layout.pdf_renderer, container, false);
        imageView = rootView.findViewById(R.id.image);
        // barVisible starts true, so the first tap hides the bar.
        imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (barVisible){
                    hideActionBar();
                } else {
                    showActionBar();
                }
                barVisible = !barVisible;
            }
        });
        // show page
        try {
            renderPage(pageIndex);
        } catch (OutOfMemoryError e){
            return null;
        }
        return rootView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // check storage access
        if (lacksStorageAccess()) {
            return;
        }
        // get params
        fileName = getArguments().getString("file");
        pageIndex = getArguments().getInt("page");
        // set max image Bitmap size
        maxBitmapSize = getMaxBitmapSize();
        // Create new pdf renderer
        try {
            openRenderer();
        } catch (IOException e1) {
            e1.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    public void renderPage(int index){
        // An index at or past the page count leaves the image unchanged. PdfRenderer allows only
        // one open page at a time, so the previous page is closed before the next one opens.
        if (pdfRenderer != null && pdfRenderer.getPageCount() > index) {
            // close the current page
            if (currentPage != null) currentPage.close();
            // Open new page with specified index
            currentPage = pdfRenderer.openPage(index);
            // Resize to maximum width keep ratio
            int newHeight = scaleHeight(maxBitmapSize, currentPage.getWidth(), currentPage.getHeight());
            // Create Bitmap of the scaled size
            Bitmap bitmap = Bitmap.createBitmap(maxBitmapSize, newHeight, Bitmap.Config.ARGB_8888);
            // Draw over white
            bitmap = drawOnWhite(bitmap);
            // Render page to bitmap
            currentPage.render(
                    // The bitmap we created above
                    bitmap,
                    // We don't want to render a part of the page
                    null,
                    // No transform, the page is fitted to the bitmap
                    null,
                    // Render for screen not for printing
                    PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY
            );
            // show rendered image
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Releases the page and the renderer, which in turn closes the file descriptor.
            closeRenderer();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

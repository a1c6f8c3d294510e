/*
 * A card view that displays one BookInfo: its title, a PDF or HTML icon chosen by its url field, a
 * size text, a progress bar and a load button. bind must run before any getter, since they all
 * read the stored item. bind tags the load button with the card itself, so a button's click
 * handler can recover the card and from it the book's name, URL and total size.
 */
package buba.electric.mobileelectrician.handbook;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import buba.electric.mobileelectrician.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

public class CardBook extends CardView {

    BookInfo item;
    Button loadButton;
    ProgressBar progressBar;

    public CardBook(Context context) {
        super(context);
    }

    public CardBook(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CardBook(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Same thresholds as elsewhere, e.g. 3 * 1024 * 1024 + 512 * 1024 bytes is over 1024 * 1024,
     * so it becomes 3.5 with unit "MB".
     */
    private String formatSize(double fileSize) {

        String[] measure = {"Bytes", "KB", "MB", "GB"};
        int i = 0;
        if (fileSize > 1024 * 1024 * 1024) {
            fileSize /= 1024 * 1024 * 1024;
            i = 3;
        } else if (fileSize > 1024 * 1024) {
            fileSize /= 1024 * 1024;
            i = 2;
        } else if (fileSize > 1024) {
            fileSize /= 1024;
            i = 1;
        }
        return formatNumber(fileSize).concat(" ").concat(measure[i]);
    }

    /**
     * Pattern "##.##" keeps at most two fraction digits and drops trailing zeros, e.g. 1.456 gives
     * "1.46" and 2.0 gives "2"; any comma is turned into a dot.
     */
    private String formatNumber(double number) {

        DecimalFormat symbols = (DecimalFormat) NumberFormat
                .getNumberInstance(new Locale("en", "UK"));
        symbols.applyPattern("##.##");

        return String.valueOf(symbols.format(number)).replace(",", ".");
    }

    public void bind(BookInfo item) {
        this.item = item;

        LinearLayout layout = (LinearLayout) getChildAt(0);
        TextView tvTitle = layout.findViewById(R.id.itemTitle);
        tvTitle.setText(this.item.getTitle());

        ImageView imageView = layout.findViewById(R.id.itemImage);
        // Only the exact value "pdf" gets the PDF icon; every other value is shown as HTML.
        if (this.item.getUrl().equals("pdf")) {
            imageView.setImageResource(R.drawable.img_pdf);
        } else {
            imageView.setImageResource(R.drawable.img_html);
        }

        TextView tvSize = layout.findViewById(R.id.itemSize);

        double fileSize = this.item.getSizeMb();

        // A size of zero or less leaves the size text empty instead of showing "0 Bytes".
        if (fileSize > 0) {
            tvSize.setText(formatSize(fileSize));
        } else {
            tvSize.setText("");
        }

        progressBar = layout.findViewById(R.id.p_progress);
        // A maximum of 100 means progress is set as a percentage.
        progressBar.setMax(100);
        loadButton = layout.findViewById(R.id.btLoad);

        // записываем связь между кнопкой и элементом списка, чтоб мы могли из
        // любой кнопки узнать, что надо загрузить
        loadButton.setTag(this);
    }

    /**
     * Total space needed is the download size plus the unpacked size.
     */
    public double getAllSize() {
        return item.getSizeMb() + item.getUnpackedSizeMb();
    }

    public String getName() {
        return item.getName();
    }

    public String getTitle() {
        return item.getTitle();
    }

    /**
     * For a PDF book named "abc", the result is the server base from the "handbook.server" system
     * property (or the built-in default) followed by
     * "/web/viewer.html?file=/handbook/pdf_file/abc/abc.pdf"; other books get the relative path
     * "abc/index.html".
     */
    public String getUrl() {
        if (item.getUrl().equals("pdf")) {
            return (System.getProperty("handbook.server", "http://www.handbook.example") + "/web/viewer.html?file=/handbook/pdf_file/")
                    .concat(item.getName().concat("/")).concat(item.getName()).concat(".pdf");
        } else {
            return item.getName().concat("/index.html");
        }
    }
}

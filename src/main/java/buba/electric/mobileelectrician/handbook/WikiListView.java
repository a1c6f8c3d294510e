/*
 * Lists Wikipedia links from the wiki_link_array resource. Tapping a row opens the FindGoogle
 * screen with that row's link, or shows a no-connection message when offline. The toolbar's up
 * arrow simply closes the screen.
 */
package buba.electric.mobileelectrician.handbook;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import buba.electric.mobileelectrician.MainBaseClass;
import buba.electric.mobileelectrician.R;
import buba.electric.mobileelectrician.general.NetworkUtils;
import buba.electric.mobileelectrician.search.FindGoogle;

public class WikiListView extends MainBaseClass {

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wiki_activity_list);
        Toolbar toolbar = (Toolbar) findViewById(R.id.wiki_list_toolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle("Wikipedia");
        }
        // words only feeds the adapter; the clicked link is read later from the row view's tag,
        // not from this array.
        final String[] words = getResources().getStringArray(R.array.wiki_link_array);
        LinkListAdapter adapter = new LinkListAdapter(this, R.layout.link_text, words);
        ListView lvMain = (ListView) findViewById(R.id.wiki_list);
        lvMain.setAdapter(adapter);
        lvMain.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The network is checked on each tap, not once at start, so the list stays
                // browsable offline and only opening a link needs a connection.
                if (!NetworkUtils.isOnline(WikiListView.this)) {
                    showMessage(getResources().getString(R.string.no_connect));
                } else {
                    Intent intent = new Intent(WikiListView.this, FindGoogle.class);
                    // FindGoogle receives who set to 1 together with wiki_link. The tag is turned
                    // into text with String.valueOf, so a row without a tag sends the text "null".
                    intent.putExtra("who", 1);
                    intent.putExtra("wiki_link", String.valueOf(view.getTag()));
                    startActivity(intent);
                }

            }
        });
    }

}
